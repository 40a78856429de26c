/*
 * Defines the command-line interface of the torrotro tool with argparse4j and turns an argument
 * array into a Namespace. `parse` builds one parser on its first call and keeps it in a static
 * field, then parses the arguments and handles failures. Each subcommand stores a RunModeOption
 * under "command", so the caller can tell which mode was chosen. Each option's dest is a
 * Config.Keys label, so parsed values land under the same names the configuration uses. On a parse
 * error it prints the logo and build info, and shows help plus a Graphviz check when no arguments
 * were given.
 */
package torrotro.configs;

import static net.sourceforge.argparse4j.impl.Arguments.fileType;
import static torrotro.configs.Config.Keys.*;
import static torrotro.configs.RunModeOption.*;

import java.nio.file.Path;

import net.sourceforge.argparse4j.ArgumentParsers;
import net.sourceforge.argparse4j.helper.HelpScreenException;
import net.sourceforge.argparse4j.impl.Arguments;
import net.sourceforge.argparse4j.impl.action.VersionArgumentAction;
import net.sourceforge.argparse4j.inf.ArgumentParser;
import net.sourceforge.argparse4j.inf.ArgumentParserException;
import net.sourceforge.argparse4j.inf.Namespace;
import net.sourceforge.argparse4j.inf.Subparser;
import net.sourceforge.argparse4j.inf.Subparsers;

import torrotro.Main;
import torrotro.app.AdaptiveOut;
import torrotro.app.ExitCode;
import torrotro.util.EnvironmentUtils;

public class ArgsParser {
    /**
     * Shared by every ArgsParser instance: built by the first `parse` call and reused by all later
     * calls, so options are registered only once per process.
     */
    private static ArgumentParser parser;

    /**
     * Returns the parsed Namespace on success. On a parse error with exitOnFail false, it reports
     * the error and falls through to return null, unless an earlier halt call has stopped the
     * process; callers must handle a null result.
     */
    public Namespace parse(String[] args, boolean exitOnFail) {
        if (parser == null) {
            // Building also captures the working directory as the default project path, so that
            // default reflects the directory current at the first `parse` call.
            parser = buildParser();
        }
        try {
            return parser.parseArgs(args);
        } catch (HelpScreenException ignored) {
            Main.halt(ExitCode.AllGood);
        } catch (ArgumentParserException e) {
            // The logo and build info are printed before any error text, so every failed
            // invocation starts with the same banner.
            var out = AdaptiveOut.get();
            out.printLogo();
            out.pushStage("VERSION");
            out.info(Main.getBuildInfo());
            out.popStage();
            // With an empty argument array, the full help text and a Graphviz availability line
            // are shown instead of argparse4j's error message, and halt is called with BadRequest
            // and a second argument of false.
            if (args.length == 0) {
                parser.printHelp();
                out.pushStage("SYSTEM");
                // The Graphviz check only reports availability here; the analyze subcommand's help
                // notes that its pdf format needs Graphviz.
                if (EnvironmentUtils.getGraphvizPath().isPresent()) {
                    out.info("Graphviz found successfully");
                } else {
                    out.info("Could not locate Graphviz. Full visualization capabilities will not be available.");
                }
                Main.halt(ExitCode.BadRequest, false);
            }
            // argparse4j prints the usage line and the error message here. The error is reported
            // even when exitOnFail is false; that flag only decides whether halt follows.
            parser.handleError(e);
            if (exitOnFail) {
                Main.halt(ExitCode.BadRequest);
            }
        }
        return null;
    }

    private ArgumentParser buildParser() {
        // The "@" prefix lets arguments be read from a file, for example "torrotro @args.txt run".
        ArgumentParser retVal = ArgumentParsers.newFor("torrotro").fromFilePrefix("@").build()
                .description("Torrotro's unified modeling/spec/QA platform");
        // This build-info string is what the --version action declared below prints, the same text
        // shown in the VERSION stage on errors.
        retVal.version(Main.getBuildInfo());

        // Every boolean flag follows this pattern: storeTrue gives true when the flag is present,
        // and the explicit null default leaves null rather than false when it is absent. An unused
        // flag therefore shows up in the Namespace as null.
        retVal.addArgument("--verbose").dest(VERBOSE.getLabel()).help("Print more data to stdout.").type(Boolean.class).action(Arguments.storeTrue()).setDefault((Object) null);
        retVal.addArgument("--batch-mode").dest(BATCH_MODE.getLabel()).help("Skip user interactions, for example do not open generated pdfs automatically.").type(Boolean.class).action(Arguments.storeTrue()).setDefault((Object) null);
        retVal.addArgument("--no-color").dest(Config.Keys.NO_COLOR.getLabel()).help("Force usage of plain-text console output.").type(Boolean.class).action(Arguments.storeTrue()).setDefault((Object) null);
        // Kept as a plain String, not a File, because the help describes the path as relative to
        // the project rather than to the working directory.
        retVal.addArgument("--config").dest(CONFIG.getLabel()).help("Configuration yaml path, relative to the project").type(String.class);
        retVal.addArgument("-p", "--profile").dest(Config.Keys.PROFILE.getLabel()).help("Profile name, defined in the configuration file").type(String.class);
        // With append, each occurrence adds one value to a list under the CUSTOM label: "-c a=1 -c
        // b=2" gives the list [a=1, b=2]. Because nargs is "?", a bare "-c" with no value is also
        // accepted and appends the argument's const value.
        retVal.addArgument("-c", "--custom").dest(Config.Keys.CUSTOM.getLabel()).action(Arguments.append()).nargs("?").help("custom values").type(String.class);
        retVal.addArgument("-v", "--version").action(new VersionArgumentAction());

        // Each subcommand below registers a setDefault("command", ...) with its RunModeOption,
        // which is the only way the resulting Namespace records which subcommand was chosen.
        Subparsers subs = retVal.addSubparsers().description("action to perform");

        Subparser runParser = subs.addParser("run").setDefault("command", Execute);
        addDest(runParser, "Run result location");
        addSource(runParser, "Name of source of runs. A file, :random, or :log.");
        addRandomSeed(runParser);
        runParser.addArgument("--dry").dest(DRY_RUN.getLabel()).help("Do not actuate external systems").type(Boolean.class).action(Arguments.storeTrue()).setDefault((Object) null);
        // One number identifies a run under both source kinds: a run id for :log, or a 1-based
        // position for files, so 1 selects the first run in a file.
        runParser.addArgument("--run-id").dest(RUN_ID.getLabel()).help("An ID of a specific run to execute from the run source. For :log it's the run id, for files it the 1-based index of the run.").type(Integer.class);
        runParser.addArgument("--action-delay").dest(SELENIUM_ACTION_DELAY.getLabel()).help("Default delay between Selenium actions, in milliseconds.").type(Integer.class);
        runParser.addArgument("--selenium-server").dest(SELENIUM_SERVER.getLabel()).help("URL of a selenium server for driving web UIs.");
        // The allowed values come from RunOptions' enum map under the same key, so argparse4j
        // rejects any browser name outside that collection before `parse` returns.
        runParser.addArgument("--selenium-browser").dest(SELENIUM_BROWSER.getLabel()).help("Type of web browser to use.").choices(RunOptions.getConfigEnumMap().get(SELENIUM_BROWSER)).type(String.class);
        runParser.addArgument("--tn5250").dest(TN5250.getLabel()).help("URL of a tn5250 Torrotro's terminal for driving AS400/IBM System I.");
        runParser.addArgument("--setup").dest(SETUP.getLabel()).help("A command to run before the tests start. Typically, used for bringing the test system up.").type(String.class);
        runParser.addArgument("--before-test").dest(BEFORE_TEST.getLabel()).help("A command to run before each test.").type(String.class);
        runParser.addArgument("--after-success").dest(AFTER_SUCCESS.getLabel()).help("A command to run after a successful test.").type(String.class);
        runParser.addArgument("--after-failure").dest(AFTER_FAILURE.getLabel()).help("A command to run after a test failed test. Typically, cleans up and resets the test system.").type(String.class);
        runParser.addArgument("--teardown").dest(TEARDOWN.getLabel()).help("A command to run after all tests are executed. Typically, cleans up and frees resources.").type(String.class);
        runParser.addArgument("--show-sessions").dest(SELENIUM_SHOW_SESSIONS.getLabel()).help("Show Selenium sessions. If this flag is not set we run in 'headless' mode.").type(Boolean.class).action(Arguments.storeTrue()).setDefault((Object) null);
        runParser.addArgument("--max-windows").dest(SELENIUM_MAX_WINDOWS.getLabel()).help("Maximize browser windows when opened.").type(Boolean.class).action(Arguments.storeTrue()).setDefault((Object) null);
        runParser.addArgument("--dev-mode").dest(DEV_MODE.getLabel()).help("Dev Mode. don't fail the test on automation error, will wait for your reaction and continue to the next step.").type(Boolean.class).action(Arguments.storeTrue()).setDefault((Object) null);
        runParser.addArgument("--junit-report").dest(JUNIT_REPORT.getLabel()).help("Create junit report").type(Boolean.class).action(Arguments.storeTrue()).setDefault((Object) null);
        // Shares the MAX_LENGTH dest with the sample subcommand's --max-length, so both modes feed
        // the same configuration key.
        runParser.addArgument("--max-length", "-m").dest(MAX_LENGTH.getLabel()).help("Maximal length of a test scenario. Only applies for the :random run soruce.").type(Integer.class);
        // The positional project path is added last on each subcommand that has one and defaults
        // to the working directory when omitted.
        addFileParam(runParser);

        Subparser analyzeParser = subs.addParser("analyze").setDefault("command", Analyze);
        // Option names such as -f are reused across subcommands with different dests. This works
        // because each subparser keeps its own option set, so the dest depends on which subcommand
        // was chosen.
        analyzeParser.addArgument("-f", "--format").dest(ANALYZE_FORMAT.getLabel()).help("Format of generated test space map. Note: the 'pdf' option requires Graphviz").choices("json", "gv", "pdf");
        analyzeParser.addArgument("--highlight").dest(HIGHLIGHT_FILE.getLabel()).help("Name of file containing test to be highlighted.").type(String.class);
        // Like the browser option, the layout values are checked against RunOptions' enum map
        // under the LAYOUT key.
        analyzeParser.addArgument("--layout").dest(LAYOUT.getLabel()).help("Horizontal or vertical graph").choices(RunOptions.getConfigEnumMap().get(LAYOUT)).type(String.class);
        analyzeParser.addArgument("--style").dest(STYLE.getLabel()).type(String.class).choices("raw", "styled", "full");
        addDest(analyzeParser, "Location for the generated analysis file");
        addRandomSeed(analyzeParser);
        addMaxDepth(analyzeParser);
        addFileParam(analyzeParser);

        Subparser verifyParser = subs.addParser("verify").setDefault("command", Verify);
        addDest(verifyParser, "Location for the generated verification report");
        addRandomSeed(verifyParser);
        addMaxDepth(verifyParser);
        // verify, report and gen-book all write their --offline flag to LOGS_OFFLINE, so
        // downstream code reads one key whatever the subcommand.
        verifyParser.addArgument("--offline").dest(LOGS_OFFLINE.getLabel()).help("Do not use static on-line resources (increases file size)").type(Boolean.class).action(Arguments.storeTrue()).setDefault((Object) null);
        addFileParam(verifyParser);

        Subparser genScriptsParser = subs.addParser("gen-scripts").setDefault("command", GenScripts);
        addDest(genScriptsParser, "Location for the generated scripts");
        genScriptsParser.addArgument("-x", "--suffix").dest(GEN_SCRIPTS_SUFFIX.getLabel()).help("Suffix for generated script files.").type(String.class);
        genScriptsParser.addArgument("--single-file").dest(SINGLE_FILE.getLabel()).help("Generate one file output for all the runs, instead of one file per each run.").type(Boolean.class).action(Arguments.storeTrue()).setDefault((Object) null);
        genScriptsParser.addArgument("--overwrite").dest(GEN_SCRIPTS_OVERWRITE.getLabel()).help("Overwrite existing output files, if exists.").type(Boolean.class).action(Arguments.storeTrue()).setDefault((Object) null);
        genScriptsParser.addArgument("--generator","-g").dest(GEN_SCRIPTS_GENERATOR_FUNCTION.getLabel()).help("Name of the function that generates the scripts.").type(String.class);
        genScriptsParser.addArgument("--generator-start").dest(GEN_SCRIPTS_SINGLE_FILE_START_GENERATOR.getLabel()).help("Name of the function that generates scripts file start (--single-file mode only).").type(String.class);
        genScriptsParser.addArgument("--generator-end").dest(GEN_SCRIPTS_SINGLE_FILE_END_GENERATOR.getLabel()).help("Name of the function that generates scripts file end (--single-file mode only).").type(String.class);
        genScriptsParser.addArgument("--generator-index").dest(GEN_SCRIPTS_INDEX_GENERATOR.getLabel()).help("Name of the function that generates index file.").type(String.class);
        addSource(genScriptsParser, "Name of file to read the test runs from.");
        addFileParam(genScriptsParser);

        Subparser reports = subs.addParser("report").setDefault("command", Report);
        addDest(reports, "Location for the generated reports.");
        reports.addArgument("-t", "--type").dest(REPORT_TYPE.getLabel()).help("type of report").choices(RunOptions.getConfigEnumMap().get(REPORT_TYPE)).type(String.class);
        reports.addArgument("-f", "--format").dest(REPORT_FORMAT.getLabel()).help("Report format, options are: \"html\", \"junit\"").choices("html", "junit").type(String.class);
        reports.addArgument("--charset").dest(CHARSET.getLabel()).help("The report's charset, see https://www.ietf.org/rfc/rfc2278.txt for the complete list").type(String.class);
        reports.addArgument("--suites").dest(REPORT_SUITE_QUERY.getLabel()).help("Suites for report, example: ':all', ':last', ':last-15', '1,4,6'").type(String.class);
        reports.addArgument("--offline").dest(LOGS_OFFLINE.getLabel()).help("Prevent logs from using on-line content (increases log size).").type(Boolean.class).action(Arguments.storeTrue()).setDefault((Object) null);
        addFileParam(reports);

        Subparser sampleParser = subs.addParser("sample").setDefault("command", Sample);
        sampleParser.addArgument("--algorithm", "-a").dest(SAMPLE_ALGORITHM.getLabel()).help("sample algorithm, could be full or random").choices("full", "random");
        sampleParser.addArgument("--size").dest(SAMPLE_SIZE.getLabel()).help("Number of random path to sample from the model, total sample file amount").type(Integer.class);
        sampleParser.addArgument("--p-wish").dest(WISH_PROB.getLabel()).help("Probability of choosing a wised-for event.").type(Double.class);
        sampleParser.addArgument("--p-object").dest(Config.Keys.OBJECT_PROB.getLabel()).help("Probability of respecting events that b-threads object for.").type(Double.class);
        // This flag and --overwrite write to different dests, so setting one leaves the other
        // null; any merging of the two must happen where the keys are read.
        sampleParser.addArgument("--delete-previous").dest(DELETE_PREVIOUS.getLabel()).help("*Deprecated*. Please use --overwrite").type(Boolean.class).action(Arguments.storeTrue()).setDefault((Object) null);
        sampleParser.addArgument("--overwrite").dest(SAMPLE_OVERWRITE.getLabel()).help("Delete the content of the file and starts over.").type(Boolean.class).action(Arguments.storeTrue()).setDefault((Object) null);
        sampleParser.addArgument("--not-growing-threshold").dest(NOT_GROWING_THRESHOLD.getLabel()).help("Number of non growing steps to allow before stopping the sampling process.").type(Integer.class);
        sampleParser.addArgument("--max-length", "-m").dest(MAX_LENGTH.getLabel()).help("Maximum length of each sample").type(Integer.class);
        addRandomSeed(sampleParser);
        addDest(sampleParser, "Name of the file to store the sampled scenarios in.");
        addFileParam(sampleParser);

        Subparser ensemblerParser = subs.addParser("ensemble").setDefault("command", Ensembler);
        // Here -a/--algorithm writes to OPTIMIZER, whereas the sample subcommand's -a writes to
        // SAMPLE_ALGORITHM.
        ensemblerParser.addArgument("-a", "--algorithm").dest(OPTIMIZER.getLabel()).help("optimizers type").choices("brute-force", "genetic", "goals");
        ensemblerParser.addArgument("--size").dest(SUITE_SIZE.getLabel()).help("Number of required tests in the generated test suite").type(Integer.class);
        ensemblerParser.addArgument("--iterations").dest(ITERATIONS.getLabel()).help("Number of iterations").type(Integer.class);
        ensemblerParser.addArgument("--ranking-function").dest(RANKING_FUNCTION.getLabel()).help("Ranking function name").type(String.class);
        ensemblerParser.addArgument("--p-crossover").dest(CROSSOVER_PROB.getLabel()).help("Probability of executing a crossover combinator (genetic optimizer).").type(Double.class);
        ensemblerParser.addArgument("--p-mutation").dest(MUTATION_PROB.getLabel()).help("Probability of executing a mutation mutator (genetic optimizer).").type(Double.class);
        ensemblerParser.addArgument("--num-of-generations").dest(NUM_OF_GENERATIONS.getLabel()).help("Number of generations to execute (genetic optimizer).").type(Integer.class);
        ensemblerParser.addArgument("--max-phenotype-age").dest(MAX_PHENOTYPE_AGE.getLabel()).help("Maximal phenotype age (genetic optimizer).").type(Integer.class);
        addRandomSeed(ensemblerParser);
        addSource(ensemblerParser, "Name of file to read sampled runs from.");
        addDest(ensemblerParser, "Name of file to store the generated ensemble in.");
        addFileParam(ensemblerParser);

        Subparser testBookParser = subs.addParser("gen-book").setDefault("command", GenTestBook);
        testBookParser.addArgument("-f", "--format").dest(TEST_BOOK_FORMAT.getLabel()).help("Format of generated test book.").choices("html", "qc-xls");
        testBookParser.addArgument("--generator","-g").dest(GEN_BOOK_GENERATOR.getLabel()).help("Name of book generator object.");
        testBookParser.addArgument("--offline").dest(LOGS_OFFLINE.getLabel()).help("Do not use static on-line resources (increases file size)").type(Boolean.class).action(Arguments.storeTrue()).setDefault((Object) null);
        addSource(testBookParser, "Name of file read the test runs from.");
        addDest(testBookParser, "Location for the generated test book.");
        addFileParam(testBookParser);

        Subparser genJsParser = subs.addParser("gen-js").setDefault("command", GenJs);
        // gen-js has only an output file and the project path; its help says output goes to
        // standard output when no file is given.
        addDest(genJsParser, "File for the assembled JavaScript source (default: standard output).");
        addFileParam(genJsParser);

        Subparser createParser = subs.addParser("create").setDefault("command", Create);
        // Unlike the shared project-path helper, this positional has no default, so running
        // "create" without a path leaves null under PROJECT_PATH rather than the working
        // directory.
        createParser.addArgument("project-path").dest(PROJECT_PATH.getLabel()).nargs("?").help("optional parameter, if missing create project in the working directory.").type(fileType()).required(false);
        return retVal;
    }

    /**
     * The helpers return the subparser for chaining. buildParser ignores the return value.
     */
    private Subparser addMaxDepth(Subparser sp) {
        // Stored under ANALYZE_MAX_DEPTH even when added to the verify subcommand, so analyze and
        // verify read their depth limit from the same key.
        sp.addArgument("--max-depth").dest(ANALYZE_MAX_DEPTH.getLabel()).help("Maximal number of steps for a script").type(Integer.class);
        return sp;
    }

    private Subparser addRandomSeed(Subparser sp) {
        sp.addArgument("--random-seed").dest(RANDOM_SEED.getLabel()).help("Seed number for random number generation").type(Integer.class);
        return sp;
    }

    private Subparser addDest(Subparser sp, String help) {
        // fileType converts the value into a java.io.File, so OUTPUT_FILE holds a File object
        // rather than the raw string.
        sp.addArgument("-o", "--output-file").dest(OUTPUT_FILE.getLabel()).help(help).type(fileType());
        return sp;
    }

    private Subparser addSource(Subparser sp, String help) {
        // Kept as a String because the value can name a file or a special source such as :random
        // or :log.
        sp.addArgument("-s", "--run-source").dest(SCENARIO_SOURCE.getLabel()).help(help).type(String.class);
        return sp;
    }

    private Subparser addFileParam(Subparser sp) {
        // The default is computed once, when the parser is built, from the user.dir property. If
        // the project path is omitted, PROJECT_PATH holds a File for the directory that was
        // current at that moment, and nargs "?" lets the argument be left out.
        sp.addArgument("project-path").dest(PROJECT_PATH.getLabel()).help("Path to project directory").type(fileType()).setDefault(Path.of(System.getProperty("user.dir")).toFile()).nargs("?");
        return sp;
    }
}
