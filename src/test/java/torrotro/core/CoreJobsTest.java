/*
 * Runs the tool's command line end to end and checks exit codes, printed output and written files
 * for starting with no arguments, help, bad configuration, option precedence, create, gen-js,
 * refused projects and seeded event selection. Each test builds a throwaway project under its own
 * temporary directory with TestProjects.project, then runs commands with TestProjects.run, or with
 * runWith when it must also supply environment variables and standard input text. assertExit
 * compares the numeric exit code and attaches the tool's output as the failure message, so a
 * failing assertion shows what was printed.
 */
package torrotro.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import torrotro.TestProjects;
import torrotro.TestProjects.Outcome;
import torrotro.app.ExitCode;
import torrotro.configs.RunOptions;

/** The start, configuration, create and gen-js jobs, run through Main as a user runs them. */
class CoreJobsTest {

    /**
     * Smallest accepted model: one b-thread that requests a single event named go, so runs have
     * something to select.
     */
    static final String MODEL = "bp.registerBThread('t', function () { bp.sync({request: bp.Event('go')}); });\n";

    /**
     * Instance field, so JUnit gives every test method a fresh directory and project names such as
     * p never collide between tests.
     */
    @TempDir
    Path tmp;

    /**
     * ExitCode is compared through getValue because Outcome reports the raw process code.
     */
    static void assertExit(ExitCode expected, Outcome o) {
        assertEquals(expected.getValue(), o.exitCode(), o.output());
    }

    @Test
    void startWithoutArgumentsShowsHelpAndGraphvizCheck() throws Exception {
        // No arguments, an empty environment and empty standard input. The tool must print usage
        // and refuse with BadRequest, and it may report Graphviz as either found or missing so the
        // test does not depend on the machine.
        Outcome o = TestProjects.runWith(tmp, Map.of(), "");
        assertExit(ExitCode.BadRequest, o);
        assertTrue(o.output().contains("usage: torrotro"), o.output());
        assertTrue(o.output().contains("[SYSTEM] Graphviz found successfully")
                || o.output().contains("[SYSTEM] Could not locate Graphviz"), o.output());
        assertFalse(o.output().contains("Terminating"), o.output());

        // Unlike the bare start, asking for help or the version ends with AllGood.
        Outcome help = TestProjects.run(tmp, "-h");
        assertExit(ExitCode.AllGood, help);
        assertTrue(help.output().contains("gen-js"), help.output());
        assertExit(ExitCode.AllGood, TestProjects.run(tmp, "--version"));
    }

    @Test
    void badConfigurationStopsWithModelIntegrity() throws Exception {
        Path p = TestProjects.project(tmp.resolve("p"), Map.of("spec/js/m.js", MODEL));
        TestProjects.write(p.resolve("config/provengo.yml"), "version: 1\nrun:\n  max: 3\n  bad: [1, 2\nother: x\n");
        Outcome syntax = TestProjects.run(tmp, "gen-js", "p");
        assertExit(ExitCode.ModelIntegrity, syntax);
        assertTrue(syntax.output().contains("At line 5 column 6:"), syntax.output());
        assertTrue(syntax.output().contains("Parse error context is line 4:"), syntax.output());

        // Valid YAML without a version key is still refused with ModelIntegrity, and no
        // termination banner is printed.
        TestProjects.write(p.resolve("config/provengo.yml"), "selenium:\n  browser: chrome\n");
        Outcome noVersion = TestProjects.run(tmp, "gen-js", "p");
        assertExit(ExitCode.ModelIntegrity, noVersion);
        assertTrue(noVersion.output().contains("Configuration format version number is missing"), noVersion.output());
        assertFalse(noVersion.output().contains("Terminating"), noVersion.output());
    }

    @Test
    void commandLineBeatsEnvironmentBeatsProfileBeatsFile() throws Exception {
        // The file sets all four run keys, and profile other inherits before-test from shared
        // through parent while overriding teardown itself.
        TestProjects.project(tmp.resolve("p"), Map.of("spec/js/m.js", MODEL,
                "config/provengo.yml", """
                        version: 1
                        run: {setup: file-setup, teardown: file-teardown, before-test: file-before, after-failure: file-after}
                        profiles:
                          shared: {run: {before-test: shared-before}}
                          other: {parent: shared, run: {teardown: profile-teardown}}
                        """));
        // Environment variable names are the prefix plus the key with the dot written as an
        // underscore, so run_setup stands for run.setup.
        String prefix = RunOptions.PROVENGO_ENV_PREFIX;
        // Each key is set at a different set of levels. setup comes from the file, the environment
        // and -c, so the command line wins. teardown comes from the file, the profile and the
        // environment, so the environment wins. before-test comes from the file and the inherited
        // profile, so the profile wins. after-failure is only in the file. The assertions read the
        // key-tab-value lines from the output.
        Outcome o = TestProjects.runWith(tmp, Map.of(prefix + "run_setup", "env-setup", prefix + "run_teardown", "env-teardown"), "",
                "--batch-mode", "--no-color", "--verbose", "-p", "other", "-c", "run.setup=cli-setup", "gen-js", "p");
        assertExit(ExitCode.AllGood, o);
        assertTrue(o.output().contains("run.setup\tcli-setup"), o.output());
        assertTrue(o.output().contains("run.teardown\tenv-teardown"), o.output());
        assertTrue(o.output().contains("run.before-test\tshared-before"), o.output());
        assertTrue(o.output().contains("run.after-failure\tfile-after"), o.output());
    }

    @Test
    void createInBatchModeMakesAProjectTheOtherCommandsAccept() throws Exception {
        // a bare -c (no value) is ignored
        assertExit(ExitCode.AllGood, TestProjects.run(tmp, "-c", "--verbose", "create", "demo"));
        // With no answers supplied, create uses its defaults: it writes a .gitignore and leaves
        // out AGENTS.md.
        assertTrue(Files.exists(tmp.resolve("demo/.gitignore")));
        assertFalse(Files.exists(tmp.resolve("demo/AGENTS.md")));

        // The created template must already define every hook that gen-js shows, including the
        // generator, ranking and book functions.
        Outcome js = TestProjects.run(tmp, "gen-js", "demo");
        assertExit(ExitCode.AllGood, js);
        for (String hook : new String[]{"function generateScript", "function rankingFunction", "function TEST_BOOK",
                "bp.registerBThread"}) {
            assertTrue(js.output().contains(hook), hook + " missing in\n" + js.output());
        }

        // Creating into an existing directory is refused with BadRequest and does not overwrite
        // anything.
        Outcome again = TestProjects.run(tmp, "create", "demo");
        assertExit(ExitCode.BadRequest, again);
        assertTrue(again.output().contains("already exist"), again.output());
    }

    @Test
    void createAsksItsQuestionsOnStandardInput() throws Exception {
        // Four lines of standard input answer create's questions in order. The first becomes the
        // README heading, and the remaining answers turn off .gitignore and mcp.json and turn on
        // the agent files.
        Outcome o = TestProjects.runWith(tmp, Map.of(), "My demo\nn\nno\ny\n", "--no-color", "create", "asked");
        assertExit(ExitCode.AllGood, o);
        Path p = tmp.resolve("asked");
        assertTrue(Files.readString(p.resolve("README.md")).startsWith("# My demo"));
        assertFalse(Files.exists(p.resolve(".gitignore")));
        assertFalse(Files.exists(p.resolve(".vscode/mcp.json")));
        assertTrue(Files.exists(p.resolve("AGENTS.md")));
        assertTrue(Files.exists(p.resolve(".github/prompts/constraints.md")));
    }

    @Test
    void genJsWritesTheAssembledSourceToTheOutputFile() throws Exception {
        TestProjects.project(tmp.resolve("p"), Map.of("spec/js/m.js", MODEL));
        // The -o path is relative and the file is read back under p, so it is resolved against the
        // project directory and its out folder is created.
        assertExit(ExitCode.AllGood, TestProjects.run(tmp, "gen-js", "-o", "out/all.js", "p"));
        String js = Files.readString(tmp.resolve("p/out/all.js"));
        // The assembled source labels each included file with a "// File: " header and keeps the
        // model text intact.
        assertTrue(js.contains("// File: ") && js.contains(MODEL.trim()), js);
    }

    @Test
    void projectWithoutSourcesOrWithBadLicenseIsRefused() throws Exception {
        // A project with no source files is refused by analyze with ModelIntegrity.
        TestProjects.project(tmp.resolve("p"), Map.of());
        Outcome empty = TestProjects.run(tmp, "analyze", "p");
        assertExit(ExitCode.ModelIntegrity, empty);
        assertTrue(empty.output().contains("No source files found in"), empty.output());

        // A malformed license.yml also stops the job with ModelIntegrity, and the error names the
        // file.
        TestProjects.project(tmp.resolve("q"), Map.of("spec/js/m.js", MODEL, "config/license.yml", "features: [x\n"));
        Outcome license = TestProjects.run(tmp, "gen-js", "q");
        assertExit(ExitCode.ModelIntegrity, license);
        assertTrue(license.output().contains("license.yml"), license.output());
    }

    @Test
    void higherPriorityWinsAndTheSeedRepeatsTheRun() throws Exception {
        // pick keeps four events open for eight steps, prio offers low and high with high at
        // eventPriority 500, and regexp asserts that the very first event's name starts with high.
        TestProjects.project(tmp.resolve("p"), Map.of("spec/js/m.js", """
                bp.registerBThread('pick', function () {
                    for (var i = 0; i < 8; i++) bp.sync({request: [bp.Event('a'), bp.Event('b'), bp.Event('c'), bp.Event('d')]});
                });
                bp.registerBThread('prio', function () {
                    bp.sync({request: [bp.Event('low'), bp.Event('high', {eventPriority: 500})]});
                });
                bp.registerBThread('regexp', function () {
                    var re = /^high/;
                    var e = bp.sync({waitFor: bp.all});
                    bp.ASSERT(re.test(String(e.name)), 'first event was ' + e.name);
                });
                """));
        // With seed 7 the first selection must be high, and low must never be selected, because
        // the priority outranks every other request.
        String first = selected(TestProjects.run(tmp, "run", "--random-seed", "7", "p"));
        assertTrue(first.startsWith("[high"), first);
        assertFalse(first.contains("[low"), first);
        // A second run with the same seed must print the same selections in the same order.
        assertEquals(first, selected(TestProjects.run(tmp, "run", "--random-seed", "7", "p")));
        // the regular expression is kept in the b-thread's state, which the analysis copies
        assertExit(ExitCode.AllGood, TestProjects.run(tmp, "analyze", "p"));
    }

    /**
     * Concatenates everything after "Selected: " on each matching line, using 10 as that marker's
     * length, separated by spaces. A line ending "Selected: [high]" contributes "[high] ", so two
     * runs compare as one string.
     */
    private static String selected(Outcome o) {
        assertExit(ExitCode.AllGood, o);
        StringBuilder sb = new StringBuilder();
        o.output().lines().filter(l -> l.contains("Selected: "))
                .forEach(l -> sb.append(l.substring(l.indexOf("Selected: ") + 10)).append(' '));
        return sb.toString();
    }
}
