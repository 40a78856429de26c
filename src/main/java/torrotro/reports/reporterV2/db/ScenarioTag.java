package torrotro.reports.reporterV2.db;

import org.json.JSONObject;

/**
 * Represents the association between a scenario and a tag as a persistent entity in the database.
 */
public class ScenarioTag implements DbEntry {

    /**
     * The unique identifier for this scenario-tag association within the database.
     */
    private int id;

    /**
     * Identifier of the scenario associated with the tag.
     */
    private int singleRunId;

    /**
     * Identifier of the tag associated with the scenario.
     */
    private int tagId;

    /**
     * Leaves all three identifiers at 0.
     */
    public ScenarioTag() {
    }

    public ScenarioTag(final int id, final int singleRunId, final int tagId) {
        this.id = id;
        this.singleRunId = singleRunId;
        this.tagId = tagId;
    }

    /**
     * @return The identifier of the scenario associated with the tag.
     */
    public int getSingleRunId() {
        return singleRunId;
    }

    /**
     * @return The identifier of the tag associated with the scenario.
     */
    public int getTagId() {
        return tagId;
    }

    /**
     * @return The unique identifier for this scenario-tag association.
     */
    @Override
    public int getId() {
        return id;
    }

    /**
     * Writes only the three identifiers, under the same names as the fields.
     */
    @Override
    public JSONObject toJson() {
        return new JSONObject()
                .put("id", id)
                .put("singleRunId", singleRunId)
                .put("tagId", tagId);
    }
}
