/*
 * Holds a script's headline, text, exit code and result, for a suite or for one of its runs. A
 * freshly built record carries the raw output bytes and zero ids. A record rebuilt from storage
 * carries ids but no output; its bytes are reached through the file at getPath. Neither output nor
 * path is part of the JSON row.
 */
package torrotro.reports.reporterV2.db;

import java.nio.file.Path;

import org.json.JSONObject;

import torrotro.reports.ExecutionResult;

/**
 * A script run during a suite (singleRunId null) or during one of its runs. The output is kept in
 * a file, at getPath().
 */
public class ScriptRecordEntry implements DbEntry {
    private int id;
    private int suiteRunId;
    private Integer singleRunId;
    private final String headline;
    private final String script;
    private final int exitCode;
    private final ExecutionResult.RESULT result;
    /**
     * Only the first constructor fills this; a rebuilt row passes null.
     */
    private byte[] output;
    private Path path;

    public ScriptRecordEntry(String headline, String script, int exitCode, ExecutionResult.RESULT result, byte[] output) {
        this.headline = headline;
        this.script = script;
        this.exitCode = exitCode;
        this.result = result;
        this.output = output;
    }

    /**
     * Rebuilds a stored row, turning the result text back into the enum with RESULT.getEnum.
     */
    public ScriptRecordEntry(int id, int suiteRunId, Integer singleRunId, String headline, String script, int exitCode, String result) {
        this(headline, script, exitCode, ExecutionResult.RESULT.getEnum(result), null);
        this.id = id;
        this.suiteRunId = suiteRunId;
        this.singleRunId = singleRunId;
    }

    @Override
    public int getId() {
        return id;
    }

    public int getSuiteRunId() {
        return suiteRunId;
    }

    public Integer getSingleRunId() {
        return singleRunId;
    }

    public String getHeadline() {
        return headline;
    }

    public String getScript() {
        return script;
    }

    public int getExitCode() {
        return exitCode;
    }

    public ExecutionResult.RESULT getResult() {
        return result;
    }

    /**
     * Returns the stored array itself, so changes made by the caller show through in this record.
     */
    public byte[] getOutput() {
        return output;
    }

    public Path getPath() {
        return path;
    }

    public void setPath(Path path) {
        this.path = path;
    }

    @Override
    public JSONObject toJson() {
        // A null singleRunId marks a suite-level script and is left out of the row, because
        // org.json drops keys put with null.
        return new JSONObject()
                .put("id", id)
                .put("suiteRunId", suiteRunId)
                .put("singleRunId", singleRunId)
                .put("headline", headline)
                .put("script", script)
                .put("exitCode", exitCode)
                .put("result", String.valueOf(result));
    }
}
