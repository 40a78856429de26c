/*
 * Checks, end to end, the rules a run follows. Each test writes a project under a fresh temporary
 * directory and runs the command line through TestProjects.run. It then reads the exit code, the
 * console output and rows of the run database through RunDb.rows. Most tests go through run(),
 * which puts the given JavaScript model at spec/js/main.js of project p. One test drives
 * SqliteStorageDriver directly to pin how records and durations attach to events, and one compares
 * ExecutionResult values.
 */
package torrotro.run;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import torrotro.TestProjects;
import torrotro.TestProjects.Outcome;
import torrotro.app.ExitCode;
import torrotro.configs.RunOptions;
import torrotro.reports.ExecutionResult;
import torrotro.reports.reporterV2.db.EventSelectionEntry;
import torrotro.reports.reporterV2.db.ExecutionRecordEntry;
import torrotro.reports.reporterV2.db.SingleRunEntry;
import torrotro.reports.reporterV2.db.SqliteStorageDriver;
import torrotro.reports.reporterV2.db.SuiteRunEntry;

/** The rules a run rests on: runtime values, skip after failure, priorities, limits, failures of the model. */
class RunRulesTest {

    /**
     * JUnit creates this directory anew for each test, so row ids in the queries start from an
     * empty database. The project lives in its subdirectory p, except in the duration test, which
     * opens the database on tmp itself.
     */
    @TempDir
    Path tmp;

    /**
     * Builds the argument list as "run", then the caller's options, then the project name last.
     * For example, run(model, "--max-length", "4") passes run, --max-length, 4, p. The array is
     * two longer than args to hold the verb and the project.
     */
    Outcome run(String model, String... args) throws Exception {
        // Only the model file is supplied here; the rest of the project comes from
        // TestProjects.project.
        TestProjects.project(tmp.resolve("p"), Map.of("spec/js/main.js", model));
        String[] all = new String[args.length + 2];
        all[0] = "run";
        System.arraycopy(args, 0, all, 1, args.length);
        all[all.length - 1] = "p";
        return TestProjects.run(tmp, all);
    }

    @Test
    void runtimeValuesAreSubstitutedAndAFailureSkipsTheRestOfTheTest() throws Exception {
        // RTV.store sets k to v, and the marker's @{k} becomes v. RTV.eq then compares v with w
        // and fails, so the last marker of the same b-thread must be skipped instead of run.
        Outcome o = run("""
                bp.registerBThread("t", function () {
                  RTV.store("k", "v");
                  Ctrl.marker("k=@{k}");
                  RTV.eq("@{k}", "w");
                  Ctrl.marker("after");
                });
                """);
        assertEquals(ExitCode.TestFailuresFound.getValue(), o.exitCode(), o.output());
        assertTrue(o.output().contains("**** k=v ****"), o.output());
        // Each row is the event name, then the actuator and result joined by a colon. The skipped
        // marker shows as ":SKIP", so its record holds an empty actuator name, not NULL: in
        // SQLite, a NULL joined with || makes the whole value NULL.
        assertEquals(List.of(
                        "RTV: k = v|RuntimeValuesActuator:OK",
                        "Ctrl.marker(k=v)|ControlActuator:OK",
                        "RTV: v == w|RuntimeValuesActuator:FAIL",
                        "Ctrl.marker(after)|:SKIP"),
                RunDb.rows(tmp.resolve("p"), "SELECT e.eventName, r.actuatorName || ':' || r.result FROM EventSelection e "
                        + "JOIN ExecutionRecord r ON r.eventSelectionId = e.id ORDER BY e.id"));
        // The second selected event is the first marker. Its stored bEvent JSON already carries
        // k=v, so substitution happens before the event is stored.
        assertTrue(RunDb.rows(tmp.resolve("p"), "SELECT bEvent FROM EventSelection WHERE id = ?", 2).get(0).contains("\"value\":\"k=v\""));
        // Exactly one run is recorded, and it is marked FAIL because one of its actuations failed.
        assertEquals(List.of("FAIL"), RunDb.rows(tmp.resolve("p"), "SELECT result FROM SingleRun"));
    }

    @Test
    void higherPriorityIsSelectedFirstAndMaxLengthStopsTheRun() throws Exception {
        // The first sync offers priorities 1, none and 500 and must pick high. The second offers 1
        // and none and must pick plain, so an event without a priority outranks one with priority
        // 1. The endless tick loop is cut by --max-length 4, giving high, plain, tick, tick.
        Outcome o = run("""
                bp.registerBThread("t", function () {
                  bp.sync({request: [bp.Event("low", {eventPriority: 1}), bp.Event("plain"), bp.Event("high", {eventPriority: 500})]});
                  bp.sync({request: [bp.Event("low", {eventPriority: 1}), bp.Event("plain")]});
                  while (true) bp.sync({request: bp.Event("tick")});
                });
                """, "--max-length", "4");
        // Stopping at the length limit counts as success, not as a failure.
        assertEquals(ExitCode.AllGood.getValue(), o.exitCode(), o.output());
        assertEquals(List.of("high", "plain", "tick", "tick"), RunDb.rows(tmp.resolve("p"), "SELECT eventName FROM EventSelection ORDER BY id"));
    }

    @Test
    void aSetOfObjectsInEventDataIsStoredAsJson() throws Exception {
        // The event data holds a JavaScript Set containing an object and an array.
        Outcome o = run("bp.registerBThread(\"t\", function () { bp.sync({request: bp.Event(\"s\", {items: new Set([{a: 1}, [2]])})}); });");
        assertEquals(ExitCode.AllGood.getValue(), o.exitCode(), o.output());
        String stored = RunDb.rows(tmp.resolve("p"), "SELECT bEvent FROM EventSelection").get(0);
        // The set is stored as a JSON array under data.items. The expected order puts [2] before
        // {"a":1}, the reverse of insertion order, and the test pins that stored order.
        assertEquals("[[2],{\"a\":1}]", new JSONObject(stored).getJSONObject("data").getJSONArray("items").toString(), stored);
    }

    @Test
    void aDurationUpdateKeepsLaterRecordsOnTheirEvent() throws Exception {
        // Opens the database for a project rooted at tmp without running any model, so the test
        // controls the exact order of calls.
        SqliteStorageDriver db = new SqliteStorageDriver(new RunOptions(new String[]{"run", tmp.toString()}, false));
        db.addSuite(new SuiteRunEntry("p", LocalDateTime.now(), ":random"));
        db.addRun(new SingleRunEntry(LocalDateTime.now()));
        // Two events are added. The records and duration updates below all go to b, the latest one
        // added, and a keeps its initial duration 0.
        db.addEvent(new EventSelectionEntry("a", "{}", 0));
        db.addEvent(new EventSelectionEntry("b", "{}", 0));
        // The order is record x, duration 5, record y, duration 7. The expected rows show that a
        // duration update does not move later records to another event, and that the last duration
        // wins.
        db.actuationPerformed(new ExecutionRecordEntry("x", ExecutionResult.RESULT.OK, ""));
        db.updateEventDuration(5);
        db.actuationPerformed(new ExecutionRecordEntry("y", ExecutionResult.RESULT.OK, ""));
        db.updateEventDuration(7);
        // The driver is closed before RunDb reads the same database file.
        db.close();
        // The LEFT JOIN keeps a, which has no record, and coalesce turns its missing actuator name
        // into an empty string, giving "a|0|".
        assertEquals(List.of("a|0|", "b|7|x", "b|7|y"), RunDb.rows(tmp, "SELECT e.eventName, e.duration, coalesce(r.actuatorName, '') "
                + "FROM EventSelection e LEFT JOIN ExecutionRecord r ON r.eventSelectionId = e.id ORDER BY e.id, r.id"));
    }

    @Test
    void failuresWithDifferentMessagesDiffer() {
        // Two failures with different messages must not be equal.
        assertNotEquals(ExecutionResult.fail("one"), ExecutionResult.fail("two"));
        // Set.of throws IllegalArgumentException on duplicate elements, so this line would also
        // fail if the two failures were equal.
        assertEquals(2, Set.of(ExecutionResult.fail("one"), ExecutionResult.fail("two")).size());
        // The two-argument form compares by value: two separate calls with 1 and 2 give equal
        // results.
        assertEquals(ExecutionResult.fail(1, 2), ExecutionResult.fail(1, 2));
    }

    @Test
    void aFailedModelAssertionFailsARandomRun() throws Exception {
        // The first event is selected, and then the model assertion fails with the given message.
        Outcome o = run("""
                bp.registerBThread("t", function () {
                  bp.sync({request: bp.Event("one")});
                  bp.ASSERT(false, "one must not happen");
                });
                """);
        // A failed model assertion ends with the test-failure exit code, not ModelIntegrity.
        assertEquals(ExitCode.TestFailuresFound.getValue(), o.exitCode(), o.output());
        // Without a title from the metadata function, the run is titled with its id.
        assertEquals(List.of("FAIL|one must not happen|1"), RunDb.rows(tmp.resolve("p"), "SELECT result, descriptionResult, title FROM SingleRun"));
    }

    @Test
    void aMetadataFunctionThatIsNoFunctionStopsWithModelIntegrity() throws Exception {
        // The scenario generator settings name meta as the metadata function.
        TestProjects.write(tmp.resolve("p/config/provengo.yml"), "version: 1\nscenario:\n  generator:\n    metadata: meta\n");
        // meta is the number 5, so the configured metadata function is not a function.
        TestProjects.write(tmp.resolve("p/spec/js/main.js"), "var meta = 5;\nbp.registerBThread('t', function () { bp.sync({request: bp.Event('x')}); });\n");
        // Calls TestProjects.run directly on the files written above, instead of going through
        // run().
        Outcome o = TestProjects.run(tmp, "run", "p");
        assertEquals(ExitCode.ModelIntegrity.getValue(), o.exitCode(), o.output());
        // The message quotes the name taken from the settings.
        assertTrue(o.output().contains("\"meta\" is not function"), o.output());
    }
}
