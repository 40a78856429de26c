/*
 * Holds one actuator's outcome for one selected event. A record built during a run leaves id and
 * eventSelectionId at 0, while one rebuilt from stored columns has both set. toJson gives the row
 * form, and the list of logged artifacts is attached separately and is not in the JSON.
 */
package torrotro.reports.reporterV2.db;

import java.util.List;

import org.json.JSONObject;

import torrotro.reports.ExecutionResult;

/**
 * What one actuator did with one selected event.
 */
public class ExecutionRecordEntry implements DbEntry {
    private int id;
    private int eventSelectionId;
    private final String actuatorName;
    private final ExecutionResult.RESULT result;
    private final String remarks;
    private final String executionProblemDescription;
    /**
     * Null until setArtifactsEntries is called.
     */
    private List<LoggedArtifactsEntry> artifactsEntries;

    public ExecutionRecordEntry(String actuatorName, ExecutionResult.RESULT result, String remarks) {
        this(actuatorName, result, remarks, null);
    }

    public ExecutionRecordEntry(String actuatorName, ExecutionResult.RESULT result, String remarks, String executionProblemDescription) {
        this.actuatorName = actuatorName;
        this.result = result;
        this.remarks = remarks;
        this.executionProblemDescription = executionProblemDescription;
    }

    /**
     * Rebuilds a stored row; the result text is turned back into the enum by RESULT.getEnum.
     */
    public ExecutionRecordEntry(int id, int eventSelectionId, String actuatorName, String result, String remarks, String problem) {
        this(actuatorName, ExecutionResult.RESULT.getEnum(result), remarks, problem);
        this.id = id;
        this.eventSelectionId = eventSelectionId;
    }

    @Override
    public int getId() {
        return id;
    }

    public String getActuatorName() {
        return actuatorName;
    }

    public ExecutionResult.RESULT getResult() {
        return result;
    }

    public String getRemarks() {
        return remarks;
    }

    public String getExecutionProblemDescription() {
        return executionProblemDescription;
    }

    public List<LoggedArtifactsEntry> getArtifactsEntries() {
        return artifactsEntries;
    }

    public void setArtifactsEntries(List<LoggedArtifactsEntry> artifactsEntries) {
        this.artifactsEntries = artifactsEntries;
    }

    @Override
    public JSONObject toJson() {
        // String.valueOf writes "null" for a missing result instead of failing; null remarks or
        // problem text leave their keys out, because org.json drops keys put with null.
        return new JSONObject()
                .put("id", id)
                .put("eventSelectionId", eventSelectionId)
                .put("actuatorName", actuatorName)
                .put("result", String.valueOf(result))
                .put("remarks", remarks)
                .put("executionProblemDescription", executionProblemDescription);
    }
}
