/*
 * Models one run inside a suite run: start time, duration, result, title, a tag trie, and the
 * run's events and script records. The constructors fit different moments: a full row with ids, an
 * end-of-run summary whose duration comes from start and end times, and a start-of-run record
 * holding only the start time. Interaction and check counts are found by flattening every event's
 * actuations and filtering them by the result categories in ExecutionResult.RESULT. toJson emits
 * ids, timing, title, tags and result, but not events, scripts or the result description.
 */
package torrotro.reports.reporterV2.db;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;

import torrotro.reports.ExecutionResult;
import torrotro.runsourceio.JsonTraceCodecUtils;
import torrotro.util.CollectionHelper;
import torrotro.util.DateTimeUtils;
import torrotro.util.TagTrie;

public class SingleRunEntry implements DbEntry {
    private int id;
    private int suiteRunId;
    private LocalDateTime startTime;
    private Duration duration;
    private ExecutionResult.RESULT result;
    private String descriptionResult;
    private List<ScriptRecordEntry> scriptsRecord;
    private List<EventSelectionEntry> events;
    private String title;
    /**
     * Starts as an empty trie so tag lookups work before any setTags call.
     */
    private TagTrie tags = new TagTrie();

    public SingleRunEntry(int id, int suiteRunId, LocalDateTime startTime, Duration duration, String result,
                          String descriptionResult, String title) {
        this.id = id;
        this.suiteRunId = suiteRunId;
        this.startTime = startTime;
        this.duration = duration;
        // A null stored result is read as TERMINATED.
        this.result = result != null ? ExecutionResult.RESULT.getEnum(result) : ExecutionResult.RESULT.TERMINATED;
        this.descriptionResult = descriptionResult;
        this.title = title;
    }

    public SingleRunEntry(LocalDateTime startTime, LocalDateTime endTime, ExecutionResult.RESULT result, String descriptionResult) {
        // The start time is used only to compute the duration; the startTime field itself stays
        // unset here.
        this.duration = calcDuration(startTime, endTime);
        this.result = result;
        this.descriptionResult = descriptionResult;
    }

    public SingleRunEntry(LocalDateTime startTime) {
        this.startTime = startTime;
    }

    @Override
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getSuiteRunId() {
        return suiteRunId;
    }

    public void setSuiteRunId(int suiteRunId) {
        this.suiteRunId = suiteRunId;
    }

    public LocalDateTime getStartTime() {
        return startTime;
    }

    public void setStartTime(LocalDateTime startTime) {
        this.startTime = startTime;
    }

    public Duration getDuration() {
        return duration;
    }

    public void setDuration(Duration duration) {
        this.duration = duration;
    }

    public ExecutionResult.RESULT getResult() {
        return result;
    }

    public void setResult(ExecutionResult.RESULT result) {
        this.result = result;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        // A null title is ignored, so an existing title is kept.
        if (title != null)
            this.title = title;
    }

    public Set<String> getTagValues(List<String> key) {
        return tags.get(key);
    }

    public TagTrie getTags() {
        return tags;
    }

    public void setTags(TagTrie someTags) {
        this.tags = someTags;
    }

    public List<String> getTopTags() {
        // The empty key selects the trie's top-level values.
        return CollectionHelper.toOrderedList(getTagValues(List.of()));
    }

    public void setTags(Map<List<String>, List<String>> tagIndex) {
        // Each value list becomes a TreeSet, which drops duplicates and sorts: ["b","a","b"] is
        // stored as {a, b}. Entries go into the current trie, whereas setTags(TagTrie) replaces
        // it.
        tagIndex.entrySet().forEach(e -> tags.setTag(e.getKey(), new TreeSet<>(e.getValue())));
    }

    public String getDescriptionResult() {
        return descriptionResult;
    }

    public int eventCount() {
        // Returns 0 while events have never been set.
        return events != null ? events.size() : 0;
    }

    public long sutInteractionCount() {
        // Counts actuations across all events whose result is in the INTERACTIONS category;
        // returns 0 when events are unset.
        return events == null ? 0 : events.stream()
                .flatMap(e -> e.getActuations().stream())
                .filter(a -> ExecutionResult.RESULT.INTERACTIONS.contains(a.getResult()))
                .count();
    }

    public long sutCheckCount() {
        return events == null ? 0 : events.stream()
                .flatMap(e -> e.getActuations().stream())
                .filter(a -> ExecutionResult.RESULT.CHECKS.contains(a.getResult()))
                .count();
    }

    private Duration calcDuration(LocalDateTime startTime, LocalDateTime endTime) {
        return Duration.between(startTime, endTime);
    }

    @Override
    public JSONObject toJson() {
        JSONObject obj = new JSONObject()
                .put("id", getId())
                .put("suiteRunId", getSuiteRunId())
                .put("startTime", DateTimeUtils.format(startTime))
                .put("title", title)
                .put("TagIndex",  JsonTraceCodecUtils.setMapToJson(tags.getEntryMap()))
                .put("duration", DateTimeUtils.format(getDuration()));

        // The result key is omitted when no result is set, for example for a run built from its
        // start time only.
        if (getResult() != null)
            obj.put("result", getResult().toString());
        return obj;
    }

    public List<EventSelectionEntry> getEvents() {
        // Never returns null: an unset list reads as an immutable empty list, so adding to it
        // throws.
        return events != null ? events : Collections.emptyList();
    }

    public void setEvents(List<EventSelectionEntry> events) {
        this.events = events;
    }

    public List<ScriptRecordEntry> getScriptsRecord() {
        return scriptsRecord != null ? scriptsRecord : Collections.emptyList();
    }

    public void setScriptsRecord(List<ScriptRecordEntry> scriptsRecord) {
        this.scriptsRecord = scriptsRecord;
    }
}
