/*
 * Checks the `report` command against stored suites. runSuite builds the project once and runs the
 * three tests of RunJobsTest.RUNS with setup and teardown scripts, so suite 1 exists before any
 * test starts. tmp and p are static and shared, so each test sees what earlier tests added to the
 * database. suitesIn runs a report for one suite query and reads back which suite folders it
 * wrote.
 */
package torrotro.run;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import torrotro.TestProjects;
import torrotro.TestProjects.Outcome;
import torrotro.app.ExitCode;

/** The report job from Main on stored runs: the HTML and JUnit formats, then the suite queries. */
class ReportJobsTest {

    @TempDir
    static Path tmp;
    static Path p;

    static void assertExit(ExitCode expected, Outcome o) {
        assertEquals(expected.getValue(), o.exitCode(), o.output());
    }

    /** Suite 1: three runs (FAIL, ERROR, SUCCESS) with setup and teardown scripts. */
    @BeforeAll
    static void runSuite() throws Exception {
        // Reuses the model and the run file of RunJobsTest, so both classes check the same three
        // runs.
        p = TestProjects.project(tmp.resolve("p"), Map.of("spec/js/main.js", RunJobsTest.MODEL, "runs.json", RunJobsTest.RUNS));
        // One failure and one error together give TestExecutionErrorsAndFailures.
        assertExit(ExitCode.TestExecutionErrorsAndFailures,
                TestProjects.run(tmp, "run", "-s", "runs.json", "--setup", "echo up", "--teardown", "echo down", "p"));
    }

    @Test
    void htmlReportHasAPagePerSuiteAndRun() throws Exception {
        Outcome o = TestProjects.run(tmp, "report", "-f", "html", "--suites", "1", "p");
        assertExit(ExitCode.AllGood, o);
        Path reports = p.resolve("products/reports");
        // The top page links each suite page by a relative path.
        assertTrue(Files.readString(reports.resolve("index.html")).contains("href=\"suites/suite-1/index.html\""));
        Path suite = reports.resolve("suites/suite-1");
        String suitePage = Files.readString(suite.resolve("index.html"));
        assertTrue(suitePage.contains("Runtime value check failed: 1 == 2"), suitePage);
        assertTrue(suitePage.contains("href=\"artifact/script-1.txt\""), suitePage);
        // script-1 holds the setup script's output, "up" from echo.
        assertEquals("up\n", Files.readString(suite.resolve("artifact/script-1.txt")));
        String runPage = Files.readString(suite.resolve("runs/run-2/index.html"));
        // Run 2 is the one with the rejected "jump" verb. Its page also shows the "area: auth" tag
        // that addMetadata set.
        assertTrue(runPage.contains("Unknown verb"), runPage);
        assertTrue(runPage.contains("area: auth"), runPage);

        // The suite sample is a run source that replays the same tests.
        Outcome replay = TestProjects.run(tmp, "run", "-s", "products/reports/suites/suite-1/suite-1-sample.json", "p");
        assertExit(ExitCode.TestExecutionErrorsAndFailures, replay);
        // The replay is stored as suite 2, and its selected events must equal suite 1's, in the
        // same order.
        assertEquals(RunDb.rows(p, "SELECT eventName FROM EventSelection e JOIN SingleRun r ON e.singleRunId = r.id WHERE r.suiteRunId = ? ORDER BY e.id", 1),
                RunDb.rows(p, "SELECT eventName FROM EventSelection e JOIN SingleRun r ON e.singleRunId = r.id WHERE r.suiteRunId = ? ORDER BY e.id", 2));
    }

    @Test
    void junitReportHasAFilePerSuite() throws Exception {
        assertExit(ExitCode.AllGood, TestProjects.run(tmp, "report", "-f", "junit", "--suites", "1", "-o", "junit-out", "p"));
        String xml = Files.readString(tmp.resolve("junit-out/junit/suite-1.xml"));
        // The counts match the three runs: one failure and one error.
        assertTrue(xml.contains("tests=\"3\" failures=\"1\" errors=\"1\""), xml);
        // Testcase names come from the titles that addMetadata sets, here for a run of one event.
        assertTrue(xml.contains("<testcase name=\"login of 1\""), xml);

        // A report type of GoNoGo is refused as a bad request.
        assertExit(ExitCode.BadRequest, TestProjects.run(tmp, "report", "-t", "GoNoGo", "p"));
    }

    @Test
    void suiteQueriesPickSuites() throws Exception {
        // Writes suites 7 to 9 straight into the database, with start times that rise with the id,
        // so they are the newest.
        try (var c = DriverManager.getConnection("jdbc:sqlite:" + RunDb.of(p));
             var st = c.prepareStatement("INSERT INTO SuiteRun (id, projectName, startTime, runSource) VALUES (?, ?, ?, ?)")) {
            for (int id : new int[] {7, 8, 9}) {
                st.setInt(1, id);
                st.setString(2, "p");
                st.setString(3, "2099-01-01 00:00:0" + id);
                st.setString(4, ":random");
                st.executeUpdate();
            }
        }
        // ":last-2" takes the two newest suites and ":last" takes only the newest. The list "1,
        // 8,x" keeps its numbers, tolerates the spaces and ignores "x". ":ALL" takes every suite,
        // whatever other tests added.
        assertEquals(List.of(8, 9), suitesIn("q1", ":last-2"));
        assertEquals(List.of(9), suitesIn("q2", ":last"));
        assertEquals(List.of(1, 8), suitesIn("q3", "1, 8,x"));
        assertEquals(RunDb.rows(p, "SELECT id FROM SuiteRun ORDER BY id").stream().map(Integer::valueOf).toList(), suitesIn("q4", ":ALL"));
    }

    static List<Integer> suitesIn(String out, String query) throws Exception {
        assertExit(ExitCode.AllGood, TestProjects.run(tmp, "report", "--suites", query, "-o", out, "p"));
        try (Stream<Path> s = Files.list(tmp.resolve(out).resolve("suites"))) {
            // Folder names are "suite-" followed by the id, so "suite-8" gives 8. Sorting makes
            // the result independent of the file system's listing order.
            return s.map(d -> Integer.parseInt(d.getFileName().toString().substring("suite-".length()))).sorted().toList();
        }
    }
}
