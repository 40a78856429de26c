/*
 * Accumulates a suite's totals. The caller sets run count and duration, adds one per result
 * through incResult, and records each run's event count. Both maps are TreeMaps, so their keys
 * come back sorted.
 */
package torrotro.reports.reporterV2.db;

import java.time.Duration;
import java.util.Map;
import java.util.TreeMap;

import torrotro.reports.ExecutionResult;

/**
 * Totals of a suite: run count, duration, runs per result and events per run.
 */
public class SuiteRunMetadata {
    private int id;
    private int runCount;
    /**
     * Starts at zero, so a suite whose duration is never set reads as zero length.
     */
    private Duration duration = Duration.ZERO;
    private final Map<String, Integer> resultCounts = new TreeMap<>();
    private final Map<Integer, Integer> eventCounts = new TreeMap<>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getRunCount() {
        return runCount;
    }

    public void setRunCount(int runCount) {
        this.runCount = runCount;
    }

    public Duration getDuration() {
        return duration;
    }

    public void setDuration(Duration duration) {
        this.duration = duration;
    }

    public void incResult(ExecutionResult.RESULT result) {
        // merge puts 1 for a result name seen the first time and adds 1 on each later call.
        resultCounts.merge(result.name(), 1, Integer::sum);
    }

    /** Runs per result name, e.g. {"FAIL"=1, "SUCCESS"=2}; results never seen are absent. */
    public Map<String, Integer> getResultCounts() {
        return resultCounts;
    }

    public int getResultCount(String resultName) {
        return resultCounts.getOrDefault(resultName, 0);
    }

    public void setEventCount(int runId, int count) {
        // Keyed by run id, so setting a run again replaces its count: runs 1→5 and 2→3, then 1→7,
        // total 10, not 15.
        eventCounts.put(runId, count);
    }

    public int getTotalEventCount() {
        // Sums the latest count of each run; gives 0 when no count was set.
        return eventCounts.values().stream().mapToInt(Integer::intValue).sum();
    }
}
