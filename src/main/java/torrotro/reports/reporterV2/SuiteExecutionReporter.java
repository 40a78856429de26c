/*
 * Defines the callbacks a test runner makes while running a suite, and lets subclasses choose
 * which ones to act on. Abstract methods cover suite, test, script and actuation events, while
 * setup, event selection, event completion, suite completion and close default to doing nothing.
 * testCompleted records whether any test ended in ERROR or FAIL before handing off to
 * testCompletedImpl. updateScenarioMetadata splits a Scenario into separate title and tag updates.
 */
package torrotro.reports.reporterV2;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgram;

import java.io.Closeable;
import java.time.LocalDateTime;

import org.mozilla.javascript.Scriptable;

import torrotro.bprogram.Actuator;
import torrotro.reports.ActuationSummary;
import torrotro.reports.ExecutionResult;
import torrotro.scenarios.Scenario;
import torrotro.util.TagTrie;

public abstract class SuiteExecutionReporter implements Closeable {
    /**
     * Sticky flags: once a completed test sets one to true, later results never reset it.
     */
    protected boolean hadErrors =false;
    protected boolean hadFailures = false;

    public abstract void suiteStarted(String projectName, LocalDateTime startTime, String runSource);

    public abstract void testStarted(LocalDateTime startTime, BProgram aBProg);

    public abstract void testStarted(LocalDateTime startTime, Scenario scenario, BProgram aBProg);

    public void setupActuator(){};

    public abstract void runScriptPerformed(String headline, String script, byte[] scriptOutput, int exitValue, ExecutionResult result);

    public abstract void suiteScriptPerformed(String headline, String script, byte[] scriptOutput, int exitValue, ExecutionResult result);

    public void eventSelected(BEvent bEvent, Scriptable scope){}

    public abstract void actuationPerformed(BEvent bEvent, ActuationSummary actuationSummary, Actuator actuator);

    public abstract void actuationSkipped(BEvent bEvent);

    public void eventCompleted(long duration){}

    /**
     * Subclasses implement testCompletedImpl, and callers must use this method so the flags stay
     * accurate; results FAIL then SUCCESS leave hadFailures true and hadErrors false.
     */
    public void testCompleted(LocalDateTime startTime, LocalDateTime endTime, ExecutionResult result){
        hadErrors = hadErrors || result.getType().equals(ExecutionResult.RESULT.ERROR);
        hadFailures = hadFailures || result.getType().equals(ExecutionResult.RESULT.FAIL);
        testCompletedImpl(startTime, endTime, result);
    };

    protected abstract void testCompletedImpl(LocalDateTime startTime, LocalDateTime endTime, ExecutionResult result);

    public void suiteCompleted(){}

    /**
     * Declares no IOException, so callers of close on this type need no checked-exception
     * handling.
     */
    @Override
    public void close(){}

    public boolean isHadErrors() {
        return hadErrors;
    }

    public boolean isHadFailures() {
        return hadFailures;
    }

    /**
     * Sets the title first, then the tags; the scenario must be non-null, since both getters are
     * called on it.
     */
    public void updateScenarioMetadata(Scenario scenario){
        updateScenarioTitle(scenario.getTitle());
        updateScenarioTags(scenario.getTags());
    }

    protected abstract void updateScenarioTitle(String title);

    protected abstract void updateScenarioTags(TagTrie tags);
}
