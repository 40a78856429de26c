/*
 * Fans every reporting callback out to a list of child reporters, so one caller can drive several
 * reporters as if they were one. Children are called in the order they were added, and each
 * callback reaches all children before returning; with no children every call does nothing.
 * Completion, title and tag updates go through the children's own entry points, so each child
 * keeps its own state.
 */
package torrotro.reports.reporterV2;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgram;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.mozilla.javascript.Scriptable;

import torrotro.bprogram.Actuator;
import torrotro.reports.ActuationSummary;
import torrotro.reports.ExecutionResult;
import torrotro.scenarios.Scenario;
import torrotro.util.TagTrie;

public class MultiReporter extends SuiteExecutionReporter {
    /**
     * Children in registration order; the list only grows and keeps duplicates, so a reporter
     * added twice receives every callback twice.
     */
    private final List<SuiteExecutionReporter> reporters = new ArrayList<>();

    public void addReporter(SuiteExecutionReporter suiteExecutionReporter){
        reporters.add(suiteExecutionReporter);
    }

    @Override
    public void suiteStarted(String projectName, LocalDateTime startTime, String runSource) {
        reporters.forEach(report->report.suiteStarted(projectName, startTime, runSource));
    }

    @Override
    public void testStarted(LocalDateTime startTime, BProgram aBProg) {
        reporters.forEach(report->report.testStarted(startTime, aBProg));
    }

    @Override
    public void testStarted(LocalDateTime startTime, Scenario scenario, BProgram aBProg) {
        reporters.forEach(report->report.testStarted(startTime, scenario, aBProg));
    }

    @Override
    public void runScriptPerformed(String headline, String script, byte[] scriptOutput, int exitValue, ExecutionResult result) {
        reporters.forEach(report->report.runScriptPerformed(headline, script, scriptOutput, exitValue, result));
    }

    @Override
    public void suiteScriptPerformed(String headline, String script, byte[] scriptOutput, int exitValue, ExecutionResult result) {
        reporters.forEach(report->report.suiteScriptPerformed(headline, script, scriptOutput, exitValue, result));
    }

    @Override
    public void setupActuator() {
        reporters.forEach(SuiteExecutionReporter::setupActuator);
    }

    @Override
    public void eventSelected(BEvent bEvent, Scriptable scope) {
        reporters.forEach(report->report.eventSelected(bEvent,scope));
    }

    @Override
    public void actuationPerformed(BEvent bEvent, ActuationSummary actuationSummary, Actuator actuator) {
        reporters.forEach(report->report.actuationPerformed(bEvent, actuationSummary, actuator));
    }

    @Override
    public void actuationSkipped(BEvent bEvent) {
        reporters.forEach(report->report.actuationSkipped(bEvent));
    }

    @Override
    public void eventCompleted(long duration) {
        reporters.forEach(report->report.eventCompleted(duration));
    }

    @Override
    public void testCompletedImpl(LocalDateTime startTime, LocalDateTime endTime, ExecutionResult result) {
        // Calls each child's public testCompleted rather than testCompletedImpl, so every child
        // updates its own error and failure flags; this reporter's flags were already set by the
        // base class before reaching here.
        reporters.forEach(report->report.testCompleted(startTime, endTime, result));
    }

    @Override
    public void suiteCompleted() {
        // Each child runs its own end-of-suite work in order, such as LogReporter's summary line
        // or the base class's empty default.
        reporters.forEach(SuiteExecutionReporter::suiteCompleted);
    }

    @Override
    public void updateScenarioTitle(String title) {
        // Reached from the inherited updateScenarioMetadata, which calls this and then
        // updateScenarioTags, so the children get the title and tags directly rather than the
        // Scenario.
        reporters.forEach(reporter->reporter.updateScenarioTitle(title));
    }

    @Override
    protected void updateScenarioTags(TagTrie tags) {
        reporters.forEach(reporter -> reporter.updateScenarioTags(tags));
    }

    @Override
    public void close() {
        for (SuiteExecutionReporter reporter:reporters) {
            // Closes children in registration order; a StorageReporter child closes its storage
            // driver here.
            reporter.close();
        }
    }
}
