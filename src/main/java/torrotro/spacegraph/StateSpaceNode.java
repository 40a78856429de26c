/*
 * A state space node that dispatches to a visitor by its kind: one snapshot or a list of them.
 */
package torrotro.spacegraph;

/**
 * A node of a program's state space graph.
 */
public interface StateSpaceNode {

    /**
     * Double dispatch over the kinds of node.
     */
    interface Visitor {
        void visit(BpssNode n);

        void visit(BpssListNode n);
    }

    void accept(Visitor v);
}
