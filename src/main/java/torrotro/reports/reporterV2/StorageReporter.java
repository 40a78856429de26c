/*
 * Persists a suite run through a SQLite-backed storage driver, turning each reporting callback
 * into an entry object handed to the driver. Suites, runs, scripts, selected events and actuation
 * results are written in callback order. Calls such as eventCompleted and the title and tag
 * updates pass no run or event id, which leaves the driver to decide which record they apply to.
 * testStarted must come before eventSelected in each run, since it builds the JSON codec for that
 * run's BProgram.
 */
package torrotro.reports.reporterV2;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgram;

import java.time.LocalDateTime;

import org.json.JSONObject;
import org.mozilla.javascript.Scriptable;

import torrotro.TorrotroException;
import torrotro.bprogram.Actuator;
import torrotro.configs.RunOptions;
import torrotro.reports.ActuationSummary;
import torrotro.reports.ExecutionResult;
import torrotro.reports.reporterV2.db.EventSelectionEntry;
import torrotro.reports.reporterV2.db.ExecutionRecordEntry;
import torrotro.reports.reporterV2.db.ScriptRecordEntry;
import torrotro.reports.reporterV2.db.SingleRunEntry;
import torrotro.reports.reporterV2.db.SqliteStorageDriver;
import torrotro.reports.reporterV2.db.StorageDriver;
import torrotro.reports.reporterV2.db.SuiteRunEntry;
import torrotro.runsourceio.JsonTraceCodec;
import torrotro.scenarios.Scenario;
import torrotro.util.TagTrie;

public class StorageReporter extends SuiteExecutionReporter {
    /**
     * Set once in the constructor; every callback writes through it.
     */
    private final StorageDriver storageDriver;
    /**
     * Replaced at each testStarted with a codec bound to that run's BProgram; null until the first
     * test starts.
     */
    private JsonTraceCodec jCodec;


    public StorageReporter(RunOptions someOptions) throws TorrotroException {
        // Opening the SQLite driver can fail, and that failure surfaces as TorrotroException from
        // this constructor.
        storageDriver = new SqliteStorageDriver(someOptions);
    }

    public void addListener(SuiteIdListener listener){
        storageDriver.addListener(listener);
    }

    @Override
    public void suiteStarted(String projectName, LocalDateTime startTime, String runSource) {
        SuiteRunEntry suite = new SuiteRunEntry(projectName, startTime, runSource);
        storageDriver.addSuite(suite);
    }

    @Override
    public void testStarted(LocalDateTime startTime, BProgram aBProg) {
        // Runs without a Scenario go through the three-argument form with null, so no title is set
        // on the entry.
        testStarted(startTime,null,aBProg);
    }

    @Override
    public void testStarted(LocalDateTime startTime, Scenario scenario, BProgram aBProg) {
        SingleRunEntry test = new SingleRunEntry(startTime);
        // Must happen before any eventSelected of this run, which serialises events with this
        // codec; calling eventSelected first fails on a null codec.
        jCodec = new JsonTraceCodec(aBProg);
        if (scenario!=null)
            test.setTitle(scenario.getTitle());

        storageDriver.addRun(test);
    }

    @Override
    public void runScriptPerformed(String headline, String script, byte[] scriptOutput, int exitValue, ExecutionResult result) {
        ScriptRecordEntry scriptRecordEntry = new ScriptRecordEntry(headline, script, exitValue, result.getType(), scriptOutput);
        storageDriver.addSingleRunScript(scriptRecordEntry);
    }

    @Override
    public void suiteScriptPerformed(String headline, String script, byte[] scriptOutput, int exitValue, ExecutionResult result) {
        ScriptRecordEntry scriptRecordEntry = new ScriptRecordEntry(headline, script, exitValue, result.getType(), scriptOutput);
        storageDriver.addSuiteScript(scriptRecordEntry);
    }

    @Override
    public void eventSelected(BEvent bEvent, Scriptable scope) {

        JSONObject json = jCodec.eventToJson(bEvent);
        // JSON Pointer lookup; a missing data object or hidden field yields null instead of an
        // exception.
        Object hidden = json.optQuery("/data/hidden");
        // Copies the flag to a top-level boolean: data.hidden true gives "hidden": true, an absent
        // field gives false, and a non-Boolean value at that path fails the cast.
        json.put("hidden", hidden!=null && (boolean) hidden);
        EventSelectionEntry event = new EventSelectionEntry(bEvent.getName(), json.toString(), 0);
        storageDriver.addEvent(event);
    }

    @Override
    public void actuationPerformed(BEvent bEvent, ActuationSummary actuationSummary, Actuator actuator) {

        String actuatorName = actuator.getClass().getSimpleName();
        ExecutionResult executionResult  = actuationSummary.getResult();
        ExecutionResult.RESULT result = executionResult.getType();
        String remarks = actuationSummary.getRemarks();

        ExecutionRecordEntry executionRecordEntry = new ExecutionRecordEntry(actuatorName, result, remarks, executionResult.getMessage());
        storageDriver.actuationPerformed(executionRecordEntry);
        // Each artifact of the summary is stored by its own driver call after the execution
        // record.
        if(!actuationSummary.getArtifacts().isEmpty())
            actuationSummary.getArtifacts().forEach(storageDriver::addLoggedArtifacts);
    }

    @Override
    public void actuationSkipped(BEvent bEvent) {
        ExecutionResult executionResult  = ExecutionResult.SKIPPED;
        ExecutionResult.RESULT result = executionResult.getType();
        // A skipped actuation still gets a record, with an empty actuator name, the SKIPPED type
        // and a fixed remark, but no message argument.
        ExecutionRecordEntry executionRecordEntry = new ExecutionRecordEntry("", result, "Skip actuation");
        storageDriver.actuationPerformed(executionRecordEntry);
    }

    @Override
    public void eventCompleted(long duration) {
        storageDriver.updateEventDuration(duration);
    }

    @Override
    public void testCompletedImpl(LocalDateTime startTime, LocalDateTime endTime, ExecutionResult result) {
        // A fresh entry carrying the end time, result type and message; the entry built in
        // testStarted is not reused.
        SingleRunEntry test = new SingleRunEntry(startTime, endTime, result.getType(), result.getMessage());
        storageDriver.endRun(test);
    }

    @Override
    public void updateScenarioTitle(String title) {
        // An unset title ("") stays NULL, so endRun titles the run with its id.
        if (title != null && !title.isEmpty())
            storageDriver.updateRunTitle(title);
    }

    @Override
    protected void updateScenarioTags(TagTrie tags) {
        storageDriver.updateRunTags(tags);
    }

    @Override
    public void close() {
        storageDriver.close();
    }

}
