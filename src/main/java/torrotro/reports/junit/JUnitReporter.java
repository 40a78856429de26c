/*
 * Collects one entry per finished test and writes them all to a JUnit XML file when the suite
 * completes. The storage driver pushes suite and run ids through updateSuiteId and updateRunId.
 * testStarted copies the current run id into a new builder, and the title comes from the scenario
 * then or from updateScenarioTitle later. testCompletedImpl adds times and result and appends the
 * run, and suiteCompleted hands every collected run, in completion order, to JUnitLogView. Script,
 * actuation and tag callbacks do nothing here.
 */
package torrotro.reports.junit;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgram;

import java.io.IOException;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import torrotro.Main;
import torrotro.bprogram.Actuator;
import torrotro.configs.Config;
import torrotro.configs.RunOptions;
import torrotro.reports.ActuationSummary;
import torrotro.reports.ExecutionResult;
import torrotro.reports.reporterV2.SuiteExecutionReporter;
import torrotro.reports.reporterV2.SuiteIdListener;
import torrotro.reports.reporterV2.db.SingleRunEntry;
import torrotro.scenarios.Scenario;
import torrotro.util.TagTrie;

/**
 * Writes the JUnit XML of a run when the suite completes: products/reports/junit/junit.xml, or the
 * run's --output. Suite and run ids come from the storage driver.
 */
public class JUnitReporter extends SuiteExecutionReporter implements SuiteIdListener {
    private final Path outputFile;
    /**
     * Finished runs only, in the order their tests completed.
     */
    private final List<SingleRunEntryBuilder> runs = new ArrayList<>();
    private String projectName = "";
    private int suiteId;
    private int runId;
    /**
     * The test in progress; null before the first test and between a completion and the next
     * start.
     */
    private SingleRunEntryBuilder current;

    public JUnitReporter(RunOptions options) {
        // The JUNIT_FILE setting is resolved under the project's JUnit location, and
        // getDestinationFilePath picks the final path from that default and the run's options.
        outputFile = options.getDestinationFilePath(options.getLocation(RunOptions.ProjectLocation.Junit)
                .resolve(options.get(Config.Keys.JUNIT_FILE, String.class)));
    }

    @Override
    public void updateSuiteId(int suiteId) {
        this.suiteId = suiteId;
    }

    /**
     * Must arrive before testStarted of the same run, because the builder copies runId when the
     * test starts.
     */
    @Override
    public void updateRunId(int runId) {
        this.runId = runId;
    }

    @Override
    public void suiteStarted(String projectName, LocalDateTime startTime, String runSource) {
        this.projectName = projectName;
    }

    @Override
    public void testStarted(LocalDateTime startTime, BProgram aBProg) {
        testStarted(startTime, null, aBProg);
    }

    @Override
    public void testStarted(LocalDateTime startTime, Scenario scenario, BProgram aBProg) {
        current = new SingleRunEntryBuilder(runId, startTime);
        // A test started without a scenario keeps a null title unless updateScenarioTitle supplies
        // one before completion.
        if (scenario != null) current.title = scenario.getTitle();
    }

    @Override
    public void runScriptPerformed(String headline, String script, byte[] scriptOutput, int exitValue, ExecutionResult result) {
    }

    @Override
    public void suiteScriptPerformed(String headline, String script, byte[] scriptOutput, int exitValue, ExecutionResult result) {
    }

    @Override
    public void actuationPerformed(BEvent bEvent, ActuationSummary actuationSummary, Actuator actuator) {
    }

    @Override
    public void actuationSkipped(BEvent bEvent) {
    }

    @Override
    protected void testCompletedImpl(LocalDateTime startTime, LocalDateTime endTime, ExecutionResult result) {
        // A completion with no matching start is ignored and adds nothing to the report.
        if (current == null) return;
        // The message is kept only for a result that is not OK, so passing runs carry null.
        current.entry = new SingleRunEntry(startTime, endTime, result.getType(),
                result.notOk() ? result.getMessage() : null);
        runs.add(current);
        // Cleared so that a later title update or a second completion cannot touch a run already
        // stored.
        current = null;
    }

    @Override
    protected void updateScenarioTitle(String title) {
        if (current != null) current.title = title;
    }

    @Override
    protected void updateScenarioTags(TagTrie tags) {
    }

    @Override
    public void suiteCompleted() {
        try {
            // Entries are built only here, so titles updated before each completion are included.
            // entry is always set, because a builder enters runs only after testCompletedImpl
            // filled it.
            JUnitLogView.writeSuite(outputFile, projectName, suiteId, runs.stream().map(SingleRunEntryBuilder::build).toList());
            Main.log.info("JUnit report written to " + outputFile.toAbsolutePath().normalize());
        } catch (IOException e) {
            // A write failure is logged and swallowed, so the suite ends normally without a
            // report.
            Main.log.error("Failed writing JUnit report " + outputFile + ": " + e.getMessage());
        }
    }

    /** A run as it is collected, turned into a SingleRunEntry once it ended. */
    private static class SingleRunEntryBuilder {
        final int id;
        final LocalDateTime start;
        String title;
        SingleRunEntry entry;

        SingleRunEntryBuilder(int id, LocalDateTime start) {
            this.id = id;
            this.start = start;
        }

        /**
         * Copies the collected id, title and start time onto the entry and returns that same entry
         * object.
         */
        SingleRunEntry build() {
            entry.setId(id);
            entry.setTitle(title);
            entry.setStartTime(start);
            return entry;
        }
    }
}
