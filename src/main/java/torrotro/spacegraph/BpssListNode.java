/*
 * A node for a list of snapshots. It equals another when both lists hold equal snapshots in the
 * same order.
 */
package torrotro.spacegraph;

import il.ac.bgu.cs.bp.bpjs.model.BProgramSyncSnapshot;

import java.util.List;

/**
 * A state space node standing for a sequence of program snapshots.
 */
public class BpssListNode implements StateSpaceNode {

    private final List<BProgramSyncSnapshot> bpssList;

    public BpssListNode(List<BProgramSyncSnapshot> bpssList) {
        // Copied so later changes to the caller's list cannot alter this node's hash or equality.
        this.bpssList = List.copyOf(bpssList);
    }

    public List<BProgramSyncSnapshot> getBpssList() {
        return bpssList;
    }

    @Override
    public void accept(Visitor v) {
        v.visit(this);
    }

    @Override
    public int hashCode() {
        return bpssList.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof BpssListNode other) && bpssList.equals(other.bpssList);
    }
}
