/*
 * Describes one artifact logged during an actuation, linked by id to an execution record and a
 * single run. The bytes live in a file whose location is set later through setPath, and the path
 * is not part of the JSON row.
 */
package torrotro.reports.reporterV2.db;

import java.nio.file.Path;

import org.json.JSONObject;

/**
 * An artifact logged by an actuation. Its content is in a file, at getPath().
 */
public class LoggedArtifactsEntry implements DbEntry {
    private int id;
    /**
     * Boxed so a link may be null; a null link is left out of the JSON, because org.json drops
     * keys put with null.
     */
    private final Integer executionRecordId;
    private final Integer singleRunId;
    private final String title;
    private final String mimeType;
    private Path path;

    /**
     * The id stays 0 until setId or the stored-row constructor gives it one.
     */
    public LoggedArtifactsEntry(Integer executionRecordId, Integer singleRunId, String title, String mimeType) {
        this.executionRecordId = executionRecordId;
        this.singleRunId = singleRunId;
        this.title = title;
        this.mimeType = mimeType;
    }

    /**
     * Rebuilds a stored row, where both links are present as plain ints.
     */
    public LoggedArtifactsEntry(int id, int executionRecordId, int singleRunId, String title, String mimeType) {
        this(executionRecordId, singleRunId, title, mimeType);
        this.id = id;
    }

    @Override
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public String getMimeType() {
        return mimeType;
    }

    public Path getPath() {
        return path;
    }

    public void setPath(Path path) {
        this.path = path;
    }

    @Override
    public JSONObject toJson() {
        return new JSONObject()
                .put("id", id)
                .put("executionRecordId", executionRecordId)
                .put("singleRunId", singleRunId)
                .put("title", title)
                .put("mimeType", mimeType);
    }
}
