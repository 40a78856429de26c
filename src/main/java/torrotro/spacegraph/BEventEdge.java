/*
 * A state space edge carrying exactly one event. filterEvents returns that event or nothing, and a
 * visitor receives it as a BEventEdge. Equality and hash use source, event and destination
 * together, which lets the state space store each such edge only once.
 */
package torrotro.spacegraph;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * An edge labelled by the single event selected at its source state. Equal when source, event and
 * destination are.
 */
public class BEventEdge implements StateSpaceEdge {

    private final StateSpaceNode source;
    private final BEvent bEvent;
    private final StateSpaceNode dest;

    public BEventEdge(StateSpaceNode source, BEvent bEvent, StateSpaceNode dest) {
        this.source = source;
        this.bEvent = bEvent;
        this.dest = dest;
    }

    public BEvent getBEvent() {
        return bEvent;
    }

    @Override
    public StateSpaceNode getSource() {
        return source;
    }

    @Override
    public StateSpaceNode getDest() {
        return dest;
    }

    @Override
    public Collection<BEvent> filterEvents(Predicate<BEvent> p) {
        // Yields a list of zero or one element.
        return p.test(bEvent) ? List.of(bEvent) : List.of();
    }

    @Override
    public void accept(Visitor v) {
        v.visit(this);
    }

    @Override
    public int hashCode() {
        return Objects.hash(source, bEvent, dest);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // A null obj fails the instanceof test, so equals returns false instead of throwing.
        return (obj instanceof BEventEdge other) && source.equals(other.source)
                && bEvent.equals(other.bEvent) && dest.equals(other.dest);
    }

    @Override
    public String toString() {
        return "[BEventEdge " + bEvent + "]";
    }
}
