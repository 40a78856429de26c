/*
 * The result of one actuation. A static factory for each outcome wraps the matching
 * ExecutionResult, and after construction the summary collects artifacts and optional remarks.
 */
package torrotro.reports;

import java.util.ArrayList;
import java.util.List;

/**
 * What an actuator reports about one event: its result, remarks and the artifacts it logged.
 */
public class ActuationSummary extends ExecutionSummary {
    private final List<LoggerArtifact> artifacts = new ArrayList<>();
    /**
     * Null until setRemarks is called.
     */
    private String remarks;

    public ActuationSummary(ExecutionResult result) {
        super(result);
    }

    /**
     * OK and SUCCESS are distinct results: the runtime-values actuator uses ok for actions and
     * success for passed checks.
     */
    public static ActuationSummary ok() {
        return new ActuationSummary(ExecutionResult.OK);
    }

    public static ActuationSummary success() {
        return new ActuationSummary(ExecutionResult.SUCCESS);
    }

    public static ActuationSummary fail(String message) {
        return new ActuationSummary(ExecutionResult.fail(message));
    }

    public static ActuationSummary fail(Object expected, Object actual) {
        return new ActuationSummary(ExecutionResult.fail(expected, actual));
    }

    public static ActuationSummary error(Exception exception) {
        return new ActuationSummary(ExecutionResult.error(exception));
    }

    public static ActuationSummary error(Exception exception, String message) {
        return new ActuationSummary(ExecutionResult.error(exception, message));
    }

    /**
     * A null artifact is ignored.
     */
    public ActuationSummary add(LoggerArtifact artifact) {
        // Returns this so calls can be chained, for example fail(msg).add(a).add(b).
        if (artifact != null) artifacts.add(artifact);
        return this;
    }

    public List<LoggerArtifact> getArtifacts() {
        // Returns the live list, so changes made by the caller show in the summary.
        return artifacts;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }
}
