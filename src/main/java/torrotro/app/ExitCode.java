/*
 * Maps each outcome to the integer the process exits with; getValue gives that integer, e.g. 3
 * when there are both errors and failures (1 | 2).
 */
package torrotro.app;

/**
 * The process exit codes. The test-result codes form a bit field (bit 1 for errors, bit 2 for failures);
 * the codes above {@link #TestExecutionErrorsAndFailures} are fatal.
 */
public enum ExitCode {
    AllGood(0),
    TestExecutionErrors(1),
    TestFailuresFound(2),
    TestExecutionErrorsAndFailures(3),
    BadRequest(4),
    ModelIntegrity(5),
    ExecutionError(6),
    IOError(7),
    JSError(8);

    private final int value;

    ExitCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
