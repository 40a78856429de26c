/*
 * Runs sample, ensemble, gen-scripts and gen-book end to end on one shared shopping model that has
 * eight complete scenarios and a b-thread that flags bob's logout. makeProjectAndSamples builds
 * the project once and writes the full sample to products/run-source/samples.json before any test,
 * and that file is only read afterwards. Each test names its own output files, because the
 * directory and project are shared by the whole class. traces reduces each written trace to
 * name-plus-data strings, so tests compare suites by content and assertDistinct can spot duplicate
 * scenarios.
 */
package torrotro.gen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONArray;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

import torrotro.TestProjects;
import torrotro.TestProjects.Outcome;
import torrotro.app.ExitCode;

/**
 * sample, ensemble, gen-scripts and gen-book from Main on a branching model: one test per
 * algorithm, command and format, each checking the rules its output rests on.
 */
class GenJobsTest {

    /** Eight complete scenarios: a user (alice/bob) adds 0-3 items, checks out, logs out. */
    static final String MODEL = """
            bp.registerBThread("user", function () {
                bp.sync({request: [bp.Event("Login", {user: "alice"}), bp.Event("Login", {user: "bob"})]});
                var n = 0;
                while (n < 3) {
                    var e = bp.sync({request: [bp.Event("AddItem", {n: n}), bp.Event("Checkout")]});
                    if (e.name == "Checkout") break;
                    n++;
                }
                if (n == 3) bp.sync({request: bp.Event("Checkout")});
                bp.sync({request: bp.Event("Logout")});
            });
            bp.registerBThread("bug", function () {
                bp.sync({waitFor: bp.Event("Login", {user: "bob"})});
                bp.sync({waitFor: bp.Event("Logout")});
                bp.ASSERT(false, "bob stays logged in");
            });
            """;

    /**
     * Meta-model hooks that the commands look up by name. rankingFunction counts AddItem events
     * across a suite. makeGoals gives one event goal and one predicate goal that is true for a
     * three-event trace. The generator hooks append one line per call, and BOOK fills each
     * test-book page.
     */
    static final String META = """
            function rankingFunction(suite) {   // items added in the suite: best are the 3-item scenarios
                var n = 0;
                for (var i = 0; i < suite.length; i++)
                    for (var j = 0; j < suite[i].length; j++) if (suite[i][j].name == "AddItem") n++;
                return n;
            }
            function makeGoals() {
                return [bp.Event("Login", {user: "bob"}), function (events) { return events.length == 3; }];
            }
            function generateScript(events, script) {
                for (var i = 0; i < events.size(); i++) script.append("step " + events.get(i).name);
            }
            function writeIndexFile(runs, script) { script.append("tests: " + runs.size()); }
            function singleFileStart(runs, script) { script.append("start"); }
            function singleFileEnd(runs, script) { script.append("end"); }
            var BOOK = {
                startScenario: function (page) { page.addMetadataLine("shopping"); },
                event: function (e, page) {
                    if (e.name == "Login") page.addTag("user", e.data.user);
                    page.addElement(new Packages.torrotro.testbooks.StepElement("Action", e.name, "done"));
                },
                endScenario: function (page) {
                    var t = new Packages.torrotro.testbooks.TableElement();
                    t.setTitle("Summary");
                    t.addRow(["steps", String(page.getBody().size())]);
                    page.addElement(t);
                }
            };
            """;

    /** Runs 1 and 2 (run 2 twice over); run 1 stores a runtime value that run 1's second event uses. */
    static final String RUNS = """
            [[{"name":"s","data":{"lib":"RTV","type":"store","name":"id","value":"A-17"}},{"name":"Confirm @{id}","data":null}],
             [{"name":"Login","data":{"user":"bob"}},{"name":"Logout","data":null}],
             [{"name":"Login","data":{"user":"bob"}},{"name":"Logout","data":null}]]
            """;

    @TempDir
    static Path tmp;
    static Path project;

    @BeforeAll
    static void makeProjectAndSamples() throws Exception {
        project = TestProjects.project(tmp.resolve("shop"), Map.of("spec/js/model.js", MODEL, "meta-spec/meta.js", META, "runs.json", RUNS));
        // The default output of the full sample is products/run-source/samples.json, which the
        // first test reads.
        assertExit(ExitCode.AllGood, TestProjects.run(tmp, "sample", "-a", "full", "shop"));
    }

    static void assertExit(ExitCode expected, Outcome o) {
        assertEquals(expected.getValue(), o.exitCode(), o.output());
    }

    /**
     * Each event becomes its name followed by its data as JSON, or its name alone when data is
     * null, for example Login{"user":"bob"} or Checkout.
     */
    static List<List<String>> traces(Path file) throws Exception {
        JSONArray arr = new JSONArray(Files.readString(file));
        List<List<String>> out = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            List<String> t = new ArrayList<>();
            for (int j = 0; j < arr.getJSONArray(i).length(); j++) {
                var e = arr.getJSONArray(i).getJSONObject(j);
                t.add(e.getString("name") + (e.isNull("data") ? "" : e.get("data").toString()));
            }
            out.add(t);
        }
        return out;
    }

    /**
     * Lists compare element by element, so a smaller set than list means a scenario was written
     * twice.
     */
    static void assertDistinct(List<List<String>> traces) {
        assertEquals(traces.size(), new HashSet<>(traces).size(), traces.toString());
    }

    @Test
    void fullSampleHoldsEveryCompleteScenarioOnce() throws Exception {
        // Two users times zero to three items gives 8 scenarios, and every complete one ends with
        // Logout.
        List<List<String>> t = traces(project.resolve("products/run-source/samples.json"));
        assertEquals(8, t.size(), t.toString());
        assertDistinct(t);
        assertTrue(t.stream().allMatch(s -> s.get(s.size() - 1).equals("Logout")), t.toString());

        // cut at --max-length: 2 users x (AddItem or Checkout) after Login
        assertExit(ExitCode.AllGood, TestProjects.run(tmp, "sample", "-a", "full", "--max-length", "2", "-o", "full2.json", "shop"));
        // Cut at two events, the choices are two logins times AddItem or Checkout, which gives 4
        // traces of length 2.
        t = traces(project.resolve("full2.json"));
        assertEquals(4, t.size(), t.toString());
        assertDistinct(t);
        assertTrue(t.stream().allMatch(s -> s.size() == 2), t.toString());
    }

    @Test
    void randomSampleKeepsTheLimitsAndAddsToTheFile() throws Exception {
        // Each of the three random traces respects the length cap of 3.
        assertExit(ExitCode.AllGood, TestProjects.run(tmp, "sample", "--size", "3", "--max-length", "3", "-o", "r.json", "shop"));
        List<List<String>> t = traces(project.resolve("r.json"));
        assertEquals(3, t.size(), t.toString());
        assertTrue(t.stream().allMatch(s -> s.size() <= 3), t.toString());

        // without --overwrite new traces join the old ones; the threshold ends sampling once all
        // 6 scenarios of at most 3 events are found
        assertExit(ExitCode.AllGood, TestProjects.run(tmp, "sample", "--size", "50", "--max-length", "3",
                "--not-growing-threshold", "40", "-o", "r.json", "shop"));
        // Per user, the three-event prefixes are Login-Checkout-Logout, Login-AddItem-Checkout and
        // Login-AddItem-AddItem. Two users times three gives 6.
        List<List<String>> more = traces(project.resolve("r.json"));
        assertEquals(6, more.size(), more.toString());
        assertDistinct(more);
        // The earlier three traces are still in the file, so the new run appended to it rather
        // than replacing it.
        assertTrue(more.containsAll(t));

        // --overwrite replaces the file, so only the single new trace remains.
        assertExit(ExitCode.AllGood, TestProjects.run(tmp, "sample", "--size", "1", "--overwrite", "-o", "r.json", "shop"));
        assertEquals(1, traces(project.resolve("r.json")).size());
    }

    @Test
    void xesSampleIsAnEventLog() throws Exception {
        assertExit(ExitCode.AllGood, TestProjects.run(tmp, "sample", "--size", "2", "-o", "s.xes", "shop"));
        // The root element must be log and there must be one trace element per sampled scenario.
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(project.resolve("s.xes").toFile());
        assertEquals("log", doc.getDocumentElement().getTagName());
        assertEquals(2, doc.getElementsByTagName("trace").getLength());
        String xml = Files.readString(project.resolve("s.xes"));
        // The event name is written under the concept:name key, and each data field becomes a
        // string attribute keyed by its field name, whichever user was drawn.
        assertTrue(xml.contains("<string key=\"concept:name\" value=\"Login\"/>"), xml);
        assertTrue(xml.matches("(?s).*<string key=\"user\" value=\"(alice|bob)\"/>.*"), xml);

        // appending to XES is refused
        assertExit(ExitCode.BadRequest, TestProjects.run(tmp, "sample", "-o", "s.xes", "shop"));
    }

    @Test
    void bruteForceAndGeneticPickTheBestRankedSuiteRepeatably() throws Exception {
        // Ranking counts AddItem events, so a suite of two distinct scenarios scores at most 3 + 3
        // = 6. Only the two three-item scenarios, one per user, reach that score.
        List<String> best = List.of("[Login{\"user\":\"alice\"}, AddItem{\"n\":0}, AddItem{\"n\":1}, AddItem{\"n\":2}, Checkout, Logout]",
                "[Login{\"user\":\"bob\"}, AddItem{\"n\":0}, AddItem{\"n\":1}, AddItem{\"n\":2}, Checkout, Logout]");
        // Each algorithm gets its own budget flag and value, passed on as the second and third
        // array elements.
        for (String[] alg : List.of(new String[]{"brute-force", "--iterations", "300"}, new String[]{"genetic", "--num-of-generations", "40"})) {
            String out = alg[0] + ".json";
            Outcome o = TestProjects.run(tmp, "ensemble", "-a", alg[0], alg[1], alg[2], "--size", "2", "--random-seed", "5", "-o", out, "shop");
            assertExit(ExitCode.AllGood, o);
            // Both algorithms must reach rank 6.000 with the seeded budget.
            assertTrue(o.output().contains("generated an ensemble of size 2 with rank 6.000"), o.output());
            // Sorted, so the order in which the suite was written does not matter.
            List<String> suite = traces(project.resolve(out)).stream().map(Object::toString).sorted().toList();
            assertEquals(best, suite);
        }
        // the seed repeats a suite that is not the single best one
        List<String> first = null;
        // With a single iteration the result is whatever seed 11 first draws, and running twice
        // must reproduce it exactly.
        for (int i = 0; i < 2; i++) {
            assertExit(ExitCode.AllGood, TestProjects.run(tmp, "ensemble", "-a", "brute-force", "--iterations", "1",
                    "--size", "3", "--random-seed", "11", "-o", "seeded.json", "shop"));
            List<String> s = traces(project.resolve("seeded.json")).stream().map(Object::toString).sorted().toList();
            if (first != null) assertEquals(first, s);
            first = s;
        }
    }

    @Test
    void goalsCoverEveryGoalWithFewScenarios() throws Exception {
        // Ranking is turned off, so only goal coverage drives the choice.
        Outcome o = TestProjects.run(tmp, "ensemble", "-a", "goals", "--size", "3", "--ranking-function", "none", "-o", "goals.json", "shop");
        assertExit(ExitCode.AllGood, o);
        // The first goal is bob's login event and the second is any three-event trace.
        List<List<String>> suite = traces(project.resolve("goals.json"));
        // bob's shortest scenario covers both goals alone
        assertEquals(List.of(List.of("Login{\"user\":\"bob\"}", "Checkout", "Logout")), suite);
        // One scenario is enough even though the size limit allows 3.
        assertTrue(o.output().contains("covered 2 of 2 goals with 1 scenarios"), o.output());

        // A goals function name set through -c that does not exist fails with ExecutionError,
        // whereas a missing ranking function gives BadRequest.
        o = TestProjects.run(tmp, "-c", "ensemble.goals.function=nope", "ensemble", "-a", "goals", "-o", "goals.json", "shop");
        assertExit(ExitCode.ExecutionError, o);
        assertTrue(o.output().contains("Could not find goals function called: nope"), o.output());
    }

    @Test
    void aMissingRankingFunctionIsReported() throws Exception {
        // The failure is reported as a plain message, not an exception, and no output file is left
        // behind.
        Outcome o = TestProjects.run(tmp, "ensemble", "-a", "brute-force", "--ranking-function", "nope", "-o", "x.json", "shop");
        assertExit(ExitCode.BadRequest, o);
        assertTrue(o.output().contains("Could not find Ranking Function called: nope"), o.output());
        assertFalse(o.output().contains("Exception"), o.output());
        assertFalse(Files.exists(project.resolve("x.json")));
    }

    @Test
    void genScriptsWritesAScriptPerScenarioWithRuntimeValuesAndAnIndex() throws Exception {
        // Scripts go to products/test-scripts/runs, a directory named after the source file, one
        // per run plus an index, each appended text ending in a newline.
        assertExit(ExitCode.AllGood, TestProjects.run(tmp, "gen-scripts", "-s", "runs.json", "-x", "txt", "shop"));
        Path dir = project.resolve("products/test-scripts/runs");
        // Run 1's store event saves id as A-17, so "Confirm @{id}" is written out with the stored
        // value.
        assertEquals("step s\nstep Confirm A-17\n", Files.readString(dir.resolve("test_1.txt")));
        assertEquals("step Login\nstep Logout\n", Files.readString(dir.resolve("test_3.txt")));
        // The index counts all 3 runs, the duplicate included.
        assertEquals("tests: 3\n", Files.readString(dir.resolve("index.txt")));

        // Running again without --overwrite is refused because the scripts already exist.
        assertExit(ExitCode.BadRequest, TestProjects.run(tmp, "gen-scripts", "-s", "runs.json", "-x", "txt", "shop"));
        // In single-file mode every run's steps go into one file between the start and end texts.
        // The end text is written although only the start function was named on the command line.
        assertExit(ExitCode.AllGood, TestProjects.run(tmp, "gen-scripts", "-s", "runs.json", "--single-file",
                "--generator-start", "singleFileStart", "-o", "all.txt", "--overwrite", "shop"));
        assertEquals("start\nstep s\nstep Confirm A-17\nstep Login\nstep Logout\nstep Login\nstep Logout\nend\n",
                Files.readString(project.resolve("all.txt")));

        // An unknown generator function name is a ModelIntegrity error.
        assertExit(ExitCode.ModelIntegrity, TestProjects.run(tmp, "gen-scripts", "-s", "runs.json", "-g", "nope", "shop"));
    }

    @Test
    void genBookWritesHtmlPagesAndAQcWorkbook() throws Exception {
        // BOOK's hooks fill one HTML page per run, numbered like the runs.
        Outcome o = TestProjects.run(tmp, "gen-book", "-s", "runs.json", "-g", "BOOK", "--offline", "shop");
        assertExit(ExitCode.AllGood, o);
        Path html = project.resolve("products/test-book/runs/html");
        String index = Files.readString(html.resolve("index.html"));
        // The index links each page and offers the tag user=bob as a filter value.
        assertTrue(index.contains("href=\"test-3.html\""), index);
        assertTrue(index.contains("value=\"user=bob\""), index);
        // Run 2 logs bob in and then out, so the bug b-thread's assertion shows up as a violation
        // on that page, after the metadata, tag table and step entries.
        String page2 = Files.readString(html.resolve("test-2.html"));
        assertTrue(page2.contains("<p>shopping</p>"), page2);
        assertTrue(page2.contains("<tr><th>user</th><td>bob</td></tr>"), page2);           // tag header table
        assertTrue(page2.contains("Action</span> Login<div class=\"remarks\">done</div>"), page2);
        assertTrue(page2.contains("Violation: bob stays logged in"), page2);
        String page1 = Files.readString(html.resolve("test-1.html"));
        // endScenario counts two step elements in the body before it adds the table, so the
        // summary row reads steps=2. Run 1 has no bob login and no violation.
        assertTrue(page1.contains("<caption>Summary</caption>") && page1.contains("<tr><th>steps</th><td>2</td></tr>"), page1);
        assertFalse(page1.contains("Violation"), page1);

        // The qc-xls format writes a workbook to products/test-scripts/runs.xlsx, and each row of
        // its tests sheet is flattened to its cells joined with |.
        assertExit(ExitCode.AllGood, TestProjects.run(tmp, "gen-book", "-s", "runs.json", "-g", "BOOK", "-f", "qc-xls", "shop"));
        List<String> rows = new ArrayList<>();
        try (InputStream in = Files.newInputStream(project.resolve("products/test-scripts/runs.xlsx"));
             XSSFWorkbook wb = new XSSFWorkbook(in)) {
            for (Row r : wb.getSheet("tests")) {
                List<String> cells = new ArrayList<>();
                r.forEach(c -> cells.add(c.getStringCellValue()));
                rows.add(String.join("|", cells));
            }
        }
        // The first step row of a test also carries the metadata and tags as its description.
        // Later rows hold tables as "title: key=value;" and the violation, each with an empty last
        // cell.
        assertTrue(rows.contains("Manual|shop|Test 2|shopping\n: user=bob;|Step 1|Action: Login|done"), rows.toString());
        assertTrue(rows.contains("Manual|shop|Test 1|Step 3|Summary: steps=2;|"), rows.toString());
        assertTrue(rows.contains("Manual|shop|Test 2|Step 3|Violation: bob stays logged in|") , rows.toString());

        // An unknown book object name is a ModelIntegrity error.
        assertExit(ExitCode.ModelIntegrity, TestProjects.run(tmp, "gen-book", "-s", "runs.json", "-g", "NOPE", "shop"));
    }
}
