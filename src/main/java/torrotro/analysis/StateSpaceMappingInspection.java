/*
 * Builds a state-space graph as a side effect of DFS verification. Each inspected trace adds
 * either the start node or one edge. Inspection always passes, so the walk continues. Read the
 * graph from getSpace once verification ends.
 */
package torrotro.analysis;

import il.ac.bgu.cs.bp.bpjs.analysis.ExecutionTrace;
import il.ac.bgu.cs.bp.bpjs.analysis.ExecutionTraceInspection;
import il.ac.bgu.cs.bp.bpjs.analysis.violations.Violation;

import java.util.List;
import java.util.Optional;

import torrotro.spacegraph.BProgramStateSpace;

/**
 * Records the state space while the DFS verifier walks it. The verifier shows each (state, event)
 * pair exactly once: as a new state at the end of the trace, as an edge into a visited state, or
 * as a cycle back into the trace. Never reports a violation, so the walk is never cut short.
 */
public class StateSpaceMappingInspection implements ExecutionTraceInspection {

    /**
     * Filled in across calls to inspectTrace; one instance holds the graph of one verification
     * run.
     */
    private final BProgramStateSpace space = new BProgramStateSpace();

    public BProgramStateSpace getSpace() {
        return space;
    }

    @Override
    public String title() {
        return "State space mapping";
    }

    @Override
    public Optional<Violation> inspectTrace(ExecutionTrace t) {
        List<ExecutionTrace.Entry> nodes = t.getNodes();
        int n = nodes.size();
        if (t.isCyclic()) {
            // The last entry holds the event that leads back into the trace; getLastEvent() is
            // empty for a trace of one state, i.e. a self-loop at the start.
            ExecutionTrace.Entry last = nodes.get(n - 1);
            space.addEdge(space.nodeFor(last.getState()), last.getEvent().get(),
                    space.nodeFor(nodes.get(t.getCycleToIndex()).getState()));
        } else if (n == 1) {
            // Only the first one-state trace sets the start node; later ones leave it as it is.
            if (space.getStartNode() == null) {
                space.setStartNode(space.nodeFor(nodes.get(0).getState()));
            }
        } else {
            // Each entry holds the event taken out of its state: for s0 -e1-> s1 -e2-> s2, the new
            // edge is s1 -e2-> s2.
            ExecutionTrace.Entry prev = nodes.get(n - 2);
            space.addEdge(space.nodeFor(prev.getState()), prev.getEvent().get(),
                    space.nodeFor(nodes.get(n - 1).getState()));
        }
        return Optional.empty();
    }
}
