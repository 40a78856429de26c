/*
 * Describes one suite execution: project name, start time, run source and the scripts run with it.
 * A new suite has id 0 until it is stored, and a stored one is rebuilt with its id. toJson formats
 * the start time with DateTimeUtils and leaves the script records out.
 */
package torrotro.reports.reporterV2.db;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

import torrotro.util.DateTimeUtils;

/**
 * One execution of the run command: a suite of tests from one run source.
 */
public class SuiteRunEntry implements DbEntry {
    private int id;
    private final String projectName;
    private final LocalDateTime startTime;
    private final String runSource;
    private List<ScriptRecordEntry> scriptsRecord;

    public SuiteRunEntry(String projectName, LocalDateTime startTime, String runSource) {
        // A new suite starts with id 0; only the stored-row constructor gives it a real id.
        this(0, projectName, startTime, runSource);
    }

    public SuiteRunEntry(int id, String projectName, LocalDateTime startTime, String runSource) {
        this.id = id;
        this.projectName = projectName;
        this.startTime = startTime;
        this.runSource = runSource;
    }

    @Override
    public int getId() {
        return id;
    }

    public String getProjectName() {
        return projectName;
    }

    public LocalDateTime getStartTime() {
        return startTime;
    }

    public String getRunSource() {
        return runSource;
    }

    public List<ScriptRecordEntry> getScriptsRecord() {
        // Never returns null: an unset list reads as empty, so callers can iterate without a
        // check.
        return scriptsRecord != null ? scriptsRecord : Collections.emptyList();
    }

    public void setScriptsRecord(List<ScriptRecordEntry> scriptsRecord) {
        this.scriptsRecord = scriptsRecord;
    }

    @Override
    public JSONObject toJson() {
        return new JSONObject()
                .put("id", id)
                .put("projectName", projectName)
                .put("startTime", DateTimeUtils.format(startTime))
                .put("runSource", runSource);
    }
}
