/*
 * Writes a readable account of a suite run to Main.log and tallies test outcomes. Most callbacks
 * log one line at fine level, while selected events, scenario titles and tag lists are logged at
 * info level. testCompletedImpl counts each test's result type in a static map. suiteCompleted
 * reads that map to log either the single result or a count for each type.
 */
package torrotro.reports.reporterV2;

import il.ac.bgu.cs.bp.bpjs.internal.Pair;
import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgram;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.mozilla.javascript.Scriptable;

import torrotro.Main;
import torrotro.bprogram.Actuator;
import torrotro.reports.ActuationSummary;
import torrotro.reports.ExecutionResult;
import torrotro.scenarios.Scenario;
import torrotro.util.TagTrie;

public class LogReporter extends SuiteExecutionReporter {

    /**
     * Static, so tallies from every LogReporter instance land in one map; keys are result types
     * and values are how many tests ended with that type.
     */
    public static final Map<ExecutionResult.RESULT,Integer> allResults = new HashMap<>();

    /**
     * Adds one to the result's count, treating an absent key as zero, so the first FAIL stores 1
     * and the next stores 2.
     */
    public static void increaseResult(ExecutionResult.RESULT result){
        int resultCounter = allResults.getOrDefault(result,0)+1;
        allResults.put(result,resultCounter);
    }

    public static int getResultCount(ExecutionResult.RESULT result){
        return allResults.getOrDefault(result,0);
    }

    @Override
    public void suiteStarted(String projectName, LocalDateTime startTime, String runSource) {
        Main.log.fine("Suite Started");
    }

    @Override
    public void testStarted(LocalDateTime startTime, BProgram aBProg) {
        Main.log.fine("Scenario Started");
    }

    @Override
    public void testStarted(LocalDateTime startTime, Scenario scenario, BProgram aBProg) {
        Main.log.fine("\""+scenario.getTitle()+"\"" + " Scenario Started");
    }

    @Override
    public void runScriptPerformed(String headline, String script, byte[] scriptOutput, int exitValue, ExecutionResult result) {
        Main.log.fine("Run script \""+script+"\": "+result.getType());
    }

    @Override
    public void suiteScriptPerformed(String headline, String script, byte[] scriptOutput, int exitValue, ExecutionResult result) {
        Main.log.fine("Suite script \""+script+"\": "+result.getType());
    }

    @Override
    public void eventSelected(BEvent bEvent, Scriptable scope) {
        Main.log.info("Selected: "+ Main.log.event(bEvent));
    }

    @Override
    public void actuationPerformed(BEvent bEvent, ActuationSummary actuationSummary, Actuator actuator) {
        ExecutionResult result  = actuationSummary.getResult();
        Main.log.fine("Actuator "+ actuator.getClass().getSimpleName()+": "+result);
    }

    @Override
    public void actuationSkipped(BEvent bEvent) {
        Main.log.fine("Skipped BEvent actuation");
    }

    @Override
    public void eventCompleted(long duration) {
        Main.log.fine("Event handling completed");
    }

    @Override
    public void testCompletedImpl(LocalDateTime startTime, LocalDateTime endTime, ExecutionResult result) {
        Main.log.fine("Test Completed");
        // Reached through the base class testCompleted after the error and failure flags are
        // updated, so each completed test adds exactly one tally here.
        increaseResult(result.getType());
    }

    @Override
    public void suiteCompleted() {
        Main.log.fine("Suite Completed");

        StringBuilder allResultString = new StringBuilder();
        // A single run is detected from the tallies: one test ending in OK leaves {OK=1}, so the
        // logged line is the "Test Result: " prefix followed by that one key.
        if (singleRun()){
            allResultString.append("Test Result: ");
            allResultString.append(allResults.keySet().toArray()[0]);
        } else {
            allResultString.append("Tests Result: ");
            // For several tests, four result types are listed in a fixed order, with zero for any
            // type never recorded; two SUCCESS and one FAIL give counts 2, 0, 1, 0.
            allResultString.append(ExecutionResult.RESULT.SUCCESS).append(": ").append(getResultCount(ExecutionResult.RESULT.SUCCESS)).append(", ");
            allResultString.append(ExecutionResult.RESULT.OK).append(": ").append(getResultCount(ExecutionResult.RESULT.OK)).append(", ");
            allResultString.append(ExecutionResult.RESULT.FAIL).append(": ").append(getResultCount(ExecutionResult.RESULT.FAIL)).append(", ");
            allResultString.append(ExecutionResult.RESULT.ERROR).append(": ").append(getResultCount(ExecutionResult.RESULT.ERROR));
        }
        // With no completed tests the map is empty, so singleRun is false and the summary built in
        // the else branch is never logged.
        if(!allResults.isEmpty())
            Main.log.info(allResultString.toString());
    }

    @Override
    protected void updateScenarioTitle(String title) {
        Main.log.info("Scenario title: "+title);
    }

    @Override
    protected void updateScenarioTags(TagTrie tags) {
        Main.log.info("Scenario Tags:");
        // Each tag entry becomes one line: the key's parts are joined by "/" and its values are
        // sorted and joined by ", ", so key [env, os] with values {linux, arm} logs " -
        // env/os\tarm, linux".
        tags.getEntryMap().entrySet().stream()
                .map(ent -> Pair.of(
                        ent.getKey().stream().collect(Collectors.joining("/")),
                        ent.getValue().stream().sorted().collect(Collectors.joining(", ")))
                    )
                .forEach( p->Main.log.info(String.format(" - %s\t%s", p.getLeft(), p.getRight())));
    }

    private boolean singleRun(){
        // True only when the map holds exactly one result type and that type's count is 1, meaning
        // one test completed; two tests with the same result give a count of 2 and fall to the
        // summary branch.
        return (allResults.size()==1 && allResults.containsValue(1));
    }
}
