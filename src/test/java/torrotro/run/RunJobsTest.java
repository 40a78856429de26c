/*
 * Runs the `run` command on a small project and checks its exit codes, its output and the rows it
 * leaves in the runs database, read through RunDb. MODEL has one b-thread that requests "open app"
 * and then sends two Ctrl events. Its addMetadata gives each run a title that counts its events,
 * plus an "area" tag. RUNS lists three fixed tests. Each test builds a fresh project in its own
 * tmp, so the ids it checks start from 1.
 */
package torrotro.run;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import torrotro.TestProjects;
import torrotro.TestProjects.Outcome;
import torrotro.app.ExitCode;

/** The run job from Main, one test per run source, then --dry and --junit-report with scripts. */
class RunJobsTest {

    /**
     * The summon line brings in the runtime-values library, which the model itself never calls.
     */
    static final String MODEL = """
            //@provengo summon rtv
            bp.registerBThread("login", function () {
              bp.sync({request: bp.Event("open app")});
              Ctrl.marker("opened");
              Ctrl.sleep(20);
            });
            function addMetadata(s) { s.setTitle("login of " + s.getEvents().size()); s.addTag("area", "auth"); }
            """;

    /** Test 1 fails a check (the rest of it is skipped unresolved), test 2 has an event the control actuator rejects, test 3 passes. */
    static final String RUNS = """
            [[{"name":"check","data":{"lib":"RTV","type":"Eq","v1":1,"v2":2}},{"name":"m","data":{"lib":"Ctrl","verb":"marker","value":"@{k}"}}],
             [{"name":"bad","data":{"lib":"Ctrl","verb":"jump"}}],
             [{"name":"s","data":{"lib":"RTV","type":"store","name":"k","value":"v"}},{"name":"m2","data":{"lib":"Ctrl","verb":"marker","value":"k=@{k}"}}]]
            """;

    @TempDir
    Path tmp;

    static void assertExit(ExitCode expected, Outcome o) {
        assertEquals(expected.getValue(), o.exitCode(), o.output());
    }

    Path project() throws Exception {
        return TestProjects.project(tmp.resolve("p"), Map.of("spec/js/main.js", MODEL, "runs.json", RUNS));
    }

    @Test
    void randomRunActuatesAndStoresTheScenario() throws Exception {
        Path p = project();
        Outcome o = TestProjects.run(tmp, "run", "p");
        assertExit(ExitCode.AllGood, o);
        assertTrue(o.output().contains("**** opened ****"), o.output());
        assertEquals(List.of("p|:random"), RunDb.rows(p, "SELECT projectName, runSource FROM SuiteRun"));
        // Three events were selected, so the title is "login of 3".
        assertEquals(List.of("SUCCESS|login of 3"), RunDb.rows(p, "SELECT result, title FROM SingleRun"));
        // "open app" has no execution record, so the left join yields an empty actuator part. Both
        // Ctrl events were handled by ControlActuator with the result OK.
        assertEquals(List.of("open app|", "Ctrl.marker(opened)|ControlActuator:OK", "Ctrl.sleep(20)|ControlActuator:OK"),
                RunDb.rows(p, "SELECT e.eventName, coalesce(r.actuatorName || ':' || r.result, '') FROM EventSelection e "
                        + "LEFT JOIN ExecutionRecord r ON r.eventSelectionId = e.id ORDER BY e.id"));
        // The tag name is stored as JSON array text, hence ["area"].
        assertEquals(List.of("[\"area\"]|auth"), RunDb.rows(p, "SELECT t.tagName, t.tagValue FROM tags t JOIN scenarioTags s ON s.tagId = t.id"));
    }

    @Test
    void fileRunPicksTheRunId() throws Exception {
        Path p = project();
        // --run-id is 1-based, so 3 picks the third test, which stores k and then marks "k=@{k}".
        assertExit(ExitCode.AllGood, TestProjects.run(tmp, "run", "-s", "runs.json", "--run-id", "3", "p"));
        assertEquals(List.of("SUCCESS"), RunDb.rows(p, "SELECT result FROM SingleRun"));
        assertEquals(List.of("s", "m2"), RunDb.rows(p, "SELECT eventName FROM EventSelection ORDER BY id"));

        Outcome outOfRange = TestProjects.run(tmp, "run", "-s", "runs.json", "--run-id", "4", "p");
        // There are three tests, so id 4 is out of range and gives an execution error.
        assertExit(ExitCode.ExecutionError, outOfRange);
        assertTrue(outOfRange.output().contains("Illegal test Id number: 4"), outOfRange.output());
        // A missing run file is a bad request, not an execution error.
        assertExit(ExitCode.BadRequest, TestProjects.run(tmp, "run", "-s", "missing.json", "p"));
    }

    @Test
    void logRunReplaysAStoredRun() throws Exception {
        Path p = project();
        assertExit(ExitCode.AllGood, TestProjects.run(tmp, "run", "p"));
        // ":log" takes its events from the stored run named by --run-id, here the random run 1.
        Outcome o = TestProjects.run(tmp, "run", "-s", ":log", "--run-id", "1", "p");
        assertExit(ExitCode.AllGood, o);
        assertTrue(o.output().contains("**** opened ****"), o.output());
        assertEquals(List.of(":random", ":log"), RunDb.rows(p, "SELECT runSource FROM SuiteRun ORDER BY id"));
        // The replayed run 2 must repeat both the names and the serialized events of run 1.
        assertEquals(RunDb.rows(p, "SELECT eventName, bEvent FROM EventSelection WHERE singleRunId = ? ORDER BY id", 1),
                RunDb.rows(p, "SELECT eventName, bEvent FROM EventSelection WHERE singleRunId = ? ORDER BY id", 2));

        // ":log" without a run id is a bad request, and an id with no stored run is an execution
        // error.
        assertExit(ExitCode.BadRequest, TestProjects.run(tmp, "run", "-s", ":log", "p"));
        assertExit(ExitCode.ExecutionError, TestProjects.run(tmp, "run", "-s", ":log", "--run-id", "9", "p"));
    }

    @Test
    void dryRunActuatesNothingAndWritesNothing() throws Exception {
        Path p = TestProjects.project(tmp.resolve("p"), Map.of("spec/js/main.js", """
                bp.registerBThread("t", function () { RTV.store("k", 1); Ctrl.marker("k is @{k}"); });
                """));
        // A dry run with a setup script and a JUnit report; none of them may leave a trace.
        Outcome o = TestProjects.run(tmp, "run", "--dry", "--junit-report", "--setup", "touch setup-ran", "p");
        assertExit(ExitCode.AllGood, o);
        // "@{k}" stays unsubstituted because the store event was never actuated.
        assertTrue(o.output().contains("Selected: [Ctrl.marker(k is @{k})"), o.output());
        // No "****" marker line means no Ctrl event ran.
        assertFalse(o.output().contains("****"), o.output());
        assertFalse(Files.exists(RunDb.of(p)));
        assertFalse(Files.exists(p.resolve("setup-ran")));
        assertFalse(Files.exists(p.resolve("products/reports/junit")));
    }

    @Test
    void junitReportScriptsAndExitCode() throws Exception {
        Path p = project();
        // Each script echoes its own word, so its artifact shows which script ran.
        Outcome o = TestProjects.run(tmp, "run", "-s", "runs.json", "--junit-report",
                "--setup", "echo up", "--before-test", "echo before", "--after-success", "echo fine",
                "--after-failure", "echo broke", "--teardown", "echo down", "p");
        assertExit(ExitCode.TestExecutionErrorsAndFailures, o);
        String xml = Files.readString(p.resolve("products/reports/junit/junit.xml"));
        assertTrue(xml.contains("tests=\"3\" failures=\"1\" errors=\"1\" skipped=\"0\""), xml);
        assertTrue(xml.contains("<failure message=\"Runtime value check failed: 1 == 2\"/>"), xml);
        // The apostrophes may be written escaped or as they are, so either form passes.
        assertTrue(xml.contains("<error message=\"Ctrl: Unknown verb &#39;jump&#39;\"/>")
                || xml.contains("<error message=\"Ctrl: Unknown verb 'jump'\"/>"), xml);

        // Setup and teardown have no run id. Each test gets a before script and then the after
        // script that matches its result, which gives eight records in this order.
        assertEquals(List.of("null|Setup|SUCCESS", "1|Before Test|SUCCESS", "1|After Failure|SUCCESS",
                        "2|Before Test|SUCCESS", "2|After Failure|SUCCESS", "3|Before Test|SUCCESS",
                        "3|After Success|SUCCESS", "null|Teardown|SUCCESS"),
                RunDb.rows(p, "SELECT singleRunId, headline, result FROM ScriptRecord ORDER BY id"));
        // Artifacts are stored under suite 1 and run 2, named by script record id. Record 5 is run
        // 2's After Failure, so it holds "broke".
        assertEquals("broke\n", Files.readString(p.resolve("products/internal/artifacts/1/2/script-5.txt")));
        // Record 8, the teardown, belongs to the suite alone and sits directly in the suite's
        // folder.
        assertEquals("down\n", Files.readString(p.resolve("products/internal/artifacts/1/script-8.txt")));

        // This starts a new suite 2 whose setup exits with code 3.
        Outcome failingSetup = TestProjects.run(tmp, "run", "--setup", "exit 3", "p");
        assertExit(ExitCode.ExecutionError, failingSetup);
        // The failed setup is recorded with its exit code 3, and it is the only script record of
        // suite 2.
        assertEquals(List.of("3|FAIL"), RunDb.rows(p, "SELECT exitCode, result FROM ScriptRecord WHERE suiteRunId = ?", 2));
    }
}
