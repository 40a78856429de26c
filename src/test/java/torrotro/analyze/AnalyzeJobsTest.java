/*
 * Runs analyze and verify end to end through TestProjects and checks the files they leave in the
 * project. These are the JSON and DOT state spaces, the PDF, and the HTML verification report.
 * After Login the model offers three branches: Search continues to Logout and Done, "Browse &
 * <Buy>" fails an assertion, and Stuck lets the deadlock thread block Logout. That event name
 * carries characters each output must escape.
 */
package torrotro.analyze;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import torrotro.TestProjects;
import torrotro.TestProjects.Outcome;
import torrotro.util.EnvironmentUtils;

/** analyze and verify, run through Main as a user runs them. */
class AnalyzeJobsTest {

    /** Login, then Search, "Browse & <Buy>" (fails an assertion) or Stuck (deadlock); Logout; Done. */
    static final String MODEL = """
            bp.registerBThread("start", function () {
              bp.sync({request: bp.Event("Login")});
              bp.sync({request: [bp.Event("Search"), bp.Event("Browse & <Buy>"), bp.Event("Stuck")]});
              bp.sync({request: bp.Event("Logout")});
            });
            bp.registerBThread("assert", function () {
              bp.sync({waitFor: bp.Event("Browse & <Buy>")});
              bp.ASSERT(false, "Browsing must not happen");
            });
            bp.registerBThread("deadlock", function () {
              bp.sync({waitFor: bp.Event("Stuck")});
              bp.sync({block: bp.Event("Logout")});
            });
            bp.registerBThread("data", function () {
              bp.sync({waitFor: bp.Event("Logout")});
              bp.sync({request: bp.Event("Done", {user: "alice", items: 3})});
            });
            """;

    @TempDir
    Path dir;

    /**
     * Every project gets the model plus data/hl.json, a single run of Login then Search that the
     * highlight test uses.
     */
    Path project(String model) throws Exception {
        return TestProjects.project(dir.resolve("p"), Map.of("spec/js/model.js", model,
                "data/hl.json", "[[{\"name\":\"Login\"},{\"name\":\"Search\"}]]"));
    }

    static Path runSource(Path p, String file) {
        return p.resolve("products/run-source").resolve(file);
    }

    @Test
    void analyzeJsonListsEveryNodeAndEdge() throws Exception {
        Path p = project(MODEL);
        // The working directory is the temp folder, not the project, so the project path is passed
        // last.
        Outcome o = TestProjects.run(dir, "analyze", "-f", "json", p.toString());
        assertEquals(0, o.exitCode(), o.output());
        JSONObject space = new JSONObject(Files.readString(runSource(p, "testSpace.json")));
        // Node ids are strings with an n prefix, and the start must be n0.
        assertEquals("n0", space.getString("start"));
        JSONArray nodes = space.getJSONArray("nodes");
        assertEquals(9, nodes.length());
        assertEquals(8, space.getJSONArray("edges").length());
        // Exactly three nodes must be marked not valid; toList turns each node into a map so its
        // valid flag can be read.
        assertEquals(3, nodes.toList().stream().filter(n -> !(Boolean) ((Map<?, ?>) n).get("valid")).count());
        // Nothing blocks at the start, so the first statement of node 0 reports "{none}" as its
        // block set.
        assertEquals("{none}", nodes.getJSONObject(0).getJSONArray("statements").getJSONObject(0).getString("block"));
    }

    @Test
    void maxDepthCountsEvents() throws Exception {
        Path p = project(MODEL);
        // Each run overwrites testSpace.json, so every assertion reads the latest space.
        Outcome o = TestProjects.run(dir, "analyze", "--max-depth", "3", p.toString());
        assertEquals(0, o.exitCode(), o.output());
        JSONObject space = new JSONObject(Files.readString(runSource(p, "testSpace.json")));
        assertEquals(7, space.getJSONArray("nodes").length()); // everything within 3 events; Done is the 4th

        // A number given with -c is read as a number, as it would be from the configuration file.
        o = TestProjects.run(dir, "-c", "analyze.max-depth=1", "analyze", p.toString());
        assertEquals(0, o.exitCode(), o.output());
        space = new JSONObject(Files.readString(runSource(p, "testSpace.json")));
        // With depth 1, only the start and the node after Login remain: 2 nodes.
        assertEquals(2, space.getJSONArray("nodes").length());
    }

    @Test
    void analyzeGvWritesValidDotToTheGivenFile() throws Exception {
        Path p = project(MODEL);
        Outcome o = TestProjects.run(dir, "analyze", "-f", "gv", "--style", "raw", "--layout", "horizontal",
                "-o", "space.gv", p.toString());
        assertEquals(0, o.exitCode(), o.output());
        String dot = Files.readString(p.resolve("space.gv"));
        // The horizontal layout must appear as the graph attribute rankdir="LR".
        assertTrue(dot.contains("rankdir=\"LR\""), dot);
        // The event name is an HTML-like label, unquoted, with &, < and > turned into entities;
        // GvObject.value leaves it raw because it is wrapped in angle brackets.
        assertTrue(dot.contains("label=<Browse &amp; &lt;Buy&gt;>"), dot);
        // The rest runs only where Graphviz is installed; assumeTrue skips rather than fails.
        assumeTrue(EnvironmentUtils.getGraphvizPath().isPresent());
        // Rendering to SVG and discarding the result checks that dot accepts the file; any error
        // messages appear in the assertion.
        Process check = new ProcessBuilder("dot", "-Tsvg", "-o", "/dev/null", p.resolve("space.gv").toString())
                .redirectErrorStream(true).start();
        assertEquals(0, check.waitFor(), new String(check.getInputStream().readAllBytes()));
    }

    @Test
    void styledLabelsEscapeTheLoggedText() throws Exception {
        // The model summons rtv and logs text containing < and &.
        Path p = project("//@provengo summon rtv\nbp.registerBThread(\"t\", function () { RTV.log(\"a < b & c\", \"warn\"); });");
        assertEquals(0, TestProjects.run(dir, "analyze", "-f", "gv", p.toString()).exitCode());
        String dot = Files.readString(runSource(p, "testSpace.gv"));
        // The styled label puts the text in a table cell, entity-escaped, so the HTML-like label
        // still parses.
        assertTrue(dot.contains("<TD >a &lt; b &amp; c</TD>"), dot);
        assumeTrue(EnvironmentUtils.getGraphvizPath().isPresent());
        Process check = new ProcessBuilder("dot", "-Tsvg", "-o", "/dev/null", runSource(p, "testSpace.gv").toString())
                .redirectErrorStream(true).start();
        assertEquals(0, check.waitFor(), new String(check.getInputStream().readAllBytes()));
    }

    @Test
    void analyzePdfIsWatermarked() throws Exception {
        // PDF output needs Graphviz, so the whole test is skipped without it.
        assumeTrue(EnvironmentUtils.getGraphvizPath().isPresent());
        Path p = project(MODEL);
        Outcome o = TestProjects.run(dir, "analyze", "-f", "pdf", "--style", "full", p.toString());
        assertEquals(0, o.exitCode(), o.output());
        try (PDDocument pdf = Loader.loadPDF(runSource(p, "testSpace.pdf").toFile())) {
            assertEquals(1, pdf.getNumberOfPages());
            assertEquals("Examplesoft", pdf.getDocumentInformation().getCreator());
        }
    }

    @Test
    void highlightDarkensTheRunsEdges() throws Exception {
        Path p = project(MODEL);
        Outcome o = TestProjects.run(dir, "analyze", "-f", "gv", "--highlight", "data/hl.json", p.toString());
        assertEquals(0, o.exitCode(), o.output());
        String dot = Files.readString(runSource(p, "testSpace.gv"));
        assertTrue(dot.contains("Highlighted: hl.json"), dot);
        // Edges on the highlighted run are width 2 and #000000. The exact match also fixes the
        // attribute order, which follows the order of setting because GvObject keeps insertion
        // order.
        assertTrue(dot.contains("[label=<Search>, penwidth=\"2\", color=\"#000000\"]"), dot);
        // Edges off the run, such as Logout, set color before penwidth. The whole-number width is
        // written without a fraction and then quoted.
        assertTrue(dot.contains("[label=<Logout>, color=\"#A9A9A9\", penwidth=\"1\"]"), dot);
    }

    @Test
    void verifyReportsEachViolationWithItsTrace() throws Exception {
        Path p = project(MODEL);
        Outcome o = TestProjects.run(dir, "verify", p.toString());
        // Violations make verify exit non-zero but still write the report.
        assertEquals(2, o.exitCode(), o.output()); // TestFailuresFound
        String html = Files.readString(p.resolve("products/reports/VerificationReport.html"));
        assertTrue(html.contains("Browsing must not happen"), html);
        // The deadlock gets its own category class, and both violating events appear HTML-escaped
        // in the trace table.
        assertTrue(html.contains("class=\"category deadlock\""), html);
        assertTrue(html.contains("<td>Stuck</td>") && html.contains("<td>Browse &amp; &lt;Buy&gt;</td>"), html);
    }

    @Test
    void verifyWithoutViolationsWritesNothing() throws Exception {
        Path p = project("bp.registerBThread(\"a\", function () { bp.sync({request: bp.Event(\"A\")}); });");
        Outcome o = TestProjects.run(dir, "verify", p.toString());
        // A clean model exits 0, says so on the console, and writes no report file.
        assertEquals(0, o.exitCode(), o.output());
        assertTrue(o.output().contains("No violations found."), o.output());
        assertFalse(Files.exists(p.resolve("products/reports/VerificationReport.html")));
    }
}
