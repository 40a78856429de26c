/*
 * Holds one selected event of a single run as stored: its ids, name, serialized event JSON, a
 * duration in milliseconds and any actuation records attached later. The JSON's "data" member is
 * parsed on first use and cached, and getLib reads from that cache. toJson writes the ids, the
 * name and the raw JSON text, and leaves out duration and actuations.
 */
package torrotro.reports.reporterV2.db;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.json.JSONObject;

import torrotro.Main;
import torrotro.reports.ExecutionResult;

public class EventSelectionEntry implements DbEntry {
    private int id;
    private int singleRunId;
    private String eventName;
    private String eventDataJson;
    private long duration;
    /**
     * Cache for the parsed "data" member; volatile so a value stored by one thread is seen by
     * others.
     */
    private volatile JSONObject eventData = null;
    private List<ExecutionRecordEntry> actuations;

    public EventSelectionEntry(final int id, final int singleRunId, final String eventName, final String bEvent, final long duration) {
        this.id = id;
        this.singleRunId = singleRunId;
        this.eventName = eventName;
        this.eventDataJson = bEvent;
        this.duration = duration;
    }

    /**
     * Leaves id and singleRunId at 0 until their setters are called.
     */
    public EventSelectionEntry(final String eventName, final String bEvent, final long duration) {
        this.eventName = eventName;
        this.eventDataJson = bEvent;
        this.duration = duration;
    }

    @Override
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getSingleRunId() {
        return singleRunId;
    }

    public void setSingleRunId(int singleRunId) {
        this.singleRunId = singleRunId;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public String getEventDataJson() {
        return eventDataJson;
    }

    public void setEventDataJson(String someJson) {
        this.eventDataJson = someJson;
    }

    public JSONObject getData() {
        if (eventData != null) {
            return eventData;
        }
        if (eventDataJson == null) {
            return null;
        }
        // The JSON library throws its own exception if the text is malformed or "data" is absent
        // or not an object; concurrent first calls may each parse, and the last write stays.
        eventData = new JSONObject(getEventDataJson()).getJSONObject("data");
        return eventData;
    }

    public Optional<String> getLib() {
        try {
            JSONObject data = getData();
            if (data == null || !data.has("lib")) {
                return Optional.empty();
            }
            return Optional.ofNullable(data.getString("lib"));
        } catch (Exception e) {
            Main.log.warn("Error getting library field for event: " + e.getMessage());
            return Optional.empty();
        }
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getPrettyDuration() {
        long seconds = TimeUnit.MILLISECONDS.toSeconds(getDuration());
        // Splits the duration into whole seconds and leftover millis: 12345 ms gives 12 and 345,
        // printed as "12.345"; 7 ms gives "0.007".
        long millis = getDuration() - TimeUnit.SECONDS.toMillis(seconds);
        return String.format("%01d.%03d", seconds, millis);
    }

    @Override
    public JSONObject toJson() {
        return new JSONObject()
                .put("id", getId())
                .put("singleRunId", getSingleRunId())
                .put("eventName", getEventName())
                .put("bEvent", getEventDataJson());
    }

    public List<ExecutionRecordEntry> getActuations() {
        return actuations;
    }

    public void setActuations(List<ExecutionRecordEntry> actuations) {
        this.actuations = actuations;
    }

    public boolean hasActuations() {
        return actuations != null && !actuations.isEmpty();
    }

    public List<ExecutionResult.RESULT> listResults() {
        // Results follow actuation order; with no actuations an empty immutable list is returned.
        return hasActuations() ?
                actuations.stream().map(a -> a.getResult()).collect(Collectors.toList()) :
                List.of();
    }
}
