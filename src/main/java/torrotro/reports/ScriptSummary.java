/*
 * The outcome of one configured script: its headline, script text, captured output and exit code.
 * The fields are final, and only the inherited result can be replaced.
 */
package torrotro.reports;

/**
 * The outcome of a configured script (setup, teardown, before/after test).
 */
public class ScriptSummary extends ExecutionSummary {
    private final String headline;
    private final String script;
    private final byte[] scriptOutput;
    private final int exitCode;

    /**
     * The exit code and the result are given separately; this class does not derive one from the
     * other.
     */
    public ScriptSummary(String headline, String script, byte[] scriptOutput, int exitCode, ExecutionResult result) {
        super(result);
        this.headline = headline;
        this.script = script;
        this.scriptOutput = scriptOutput;
        this.exitCode = exitCode;
    }

    public String getHeadline() {
        return headline;
    }

    public String getScript() {
        return script;
    }

    public byte[] getScriptOutput() {
        return scriptOutput;
    }

    public int getExitCode() {
        return exitCode;
    }
}
