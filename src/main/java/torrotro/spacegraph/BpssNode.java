/*
 * Wraps one snapshot and computes its hash once, at construction. Equality compares the cached
 * hashes first and the snapshots only when those match.
 */
package torrotro.spacegraph;

import il.ac.bgu.cs.bp.bpjs.model.BProgramSyncSnapshot;

/**
 * A state space node standing for a single program snapshot. Two nodes are equal when their
 * snapshots are.
 */
public class BpssNode implements StateSpaceNode {

    private final BProgramSyncSnapshot bpss;
    private final int hash;

    public BpssNode(BProgramSyncSnapshot bpss) {
        this.bpss = bpss;
        this.hash = bpss.hashCode();
    }

    public BProgramSyncSnapshot getBpss() {
        return bpss;
    }

    @Override
    public void accept(Visitor v) {
        v.visit(this);
    }

    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // Unequal hashes settle the result without comparing snapshots; equal hashes still need
        // the full comparison.
        return (obj instanceof BpssNode other) && hash == other.hash && bpss.equals(other.bpss);
    }

    @Override
    public String toString() {
        return "[BpssNode " + bpss + "]";
    }
}
