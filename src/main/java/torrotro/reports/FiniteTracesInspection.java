/*
 * A verifier inspection that never reports a violation. It calls finiteTraceFound for each trace
 * that ends in a state with no selectable event, is not cyclic, and took fewer events than
 * maxLength. Subclasses decide what to do with such traces.
 */
package torrotro.reports;

import il.ac.bgu.cs.bp.bpjs.analysis.ExecutionTrace;
import il.ac.bgu.cs.bp.bpjs.analysis.ExecutionTraceInspection;
import il.ac.bgu.cs.bp.bpjs.analysis.violations.Violation;

import java.util.Optional;

/**
 * An inspection that finds no violations, but reports each complete trace: one that is not
 * cyclic, has no selectable event left, and is shorter than the maximal length (traces cut at that
 * length are reported by the verifier's progress listener).
 */
public abstract class FiniteTracesInspection implements ExecutionTraceInspection {

    private final String title;
    private final int maxLength;

    public FiniteTracesInspection(String title, int maxLength) {
        this.title = title;
        this.maxLength = maxLength;
    }

    @Override
    public String title() {
        return title;
    }

    @Override
    public Optional<Violation> inspectTrace(ExecutionTrace t) {
        // getStateCount() - 1 is the number of events taken. For example, with maxLength 5, a
        // trace of 5 states (4 events) qualifies, but one of 6 states does not.
        if (!t.isCyclic() && t.getStateCount() - 1 < maxLength
                && t.getBProgram().getEventSelectionStrategy().selectableEvents(t.getLastState()).isEmpty()) {
            finiteTraceFound(t);
        }
        // Always empty, so verification never stops on this inspection.
        return Optional.empty();
    }

    protected abstract void finiteTraceFound(ExecutionTrace t);
}
