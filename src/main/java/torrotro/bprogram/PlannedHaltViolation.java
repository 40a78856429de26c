/*
 * A violation raised when the model halts itself deliberately; it keeps the halt reason and puts
 * it after a fixed prefix in its description.
 */
package torrotro.bprogram;

import il.ac.bgu.cs.bp.bpjs.analysis.ExecutionTrace;
import il.ac.bgu.cs.bp.bpjs.analysis.violations.Violation;

/**
 * A run that the model stopped on purpose. Verification does not count it as a violation.
 */
public class PlannedHaltViolation extends Violation {

    private final String reason;

    public PlannedHaltViolation(ExecutionTrace trace, String reason) {
        super(trace);
        this.reason = reason;
    }

    @Override
    public String decsribe() {
        return "Planned halt: " + reason;
    }
}
