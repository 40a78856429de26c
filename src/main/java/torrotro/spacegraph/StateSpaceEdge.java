/*
 * A directed edge between two state space nodes, which exposes its events through a predicate
 * filter and dispatches to a visitor by its concrete kind; BEventEdge is the only kind the visitor
 * lists.
 */
package torrotro.spacegraph;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.util.Collection;
import java.util.function.Predicate;

/**
 * A directed edge of a program's state space graph.
 */
public interface StateSpaceEdge {

    @FunctionalInterface
    interface Visitor {
        void visit(BEventEdge e);
    }

    StateSpaceNode getSource();

    StateSpaceNode getDest();

    /**
     * @return the events of this edge that pass {@code p}.
     */
    Collection<BEvent> filterEvents(Predicate<BEvent> p);

    void accept(Visitor v);
}
