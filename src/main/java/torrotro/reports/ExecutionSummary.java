/*
 * Base for actuation and script summaries: it holds one replaceable ExecutionResult and delegates
 * notOk to it.
 */
package torrotro.reports;

/**
 * The outcome of something the run executed: an actuation or a script.
 */
public abstract class ExecutionSummary {
    private ExecutionResult result;

    protected ExecutionSummary(ExecutionResult result) {
        this.result = result;
    }

    public ExecutionResult getResult() {
        return result;
    }

    public void setResult(ExecutionResult result) {
        this.result = result;
    }

    public boolean notOk() {
        // Delegates entirely to the current result.
        return result.notOk();
    }
}
