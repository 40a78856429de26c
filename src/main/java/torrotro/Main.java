/*
 * Runs the command-line tool. It parses run options, installs a default handler for uncaught
 * exceptions and loads the license and watermark, then sets up logging, the random seed and BP
 * support. It then picks a run mode from the COMMAND option and calls its go method. Failures end
 * in halt, which maps them to an ExitCode and exits the JVM unless noExitOnHalt is set. The
 * options, license, signature, verbose flag and log are static state read by every method, so main
 * must run first. setupBProgram builds a b-program and halts with ModelIntegrity if the build
 * fails. DfsProgressPrinter reports DFS verifier progress to the log.
 */
package torrotro;

import il.ac.bgu.cs.bp.bpjs.analysis.DfsBProgramVerifier;
import il.ac.bgu.cs.bp.bpjs.analysis.ExecutionTrace;
import il.ac.bgu.cs.bp.bpjs.analysis.violations.Violation;
import il.ac.bgu.cs.bp.bpjs.execution.jsproxy.BpLog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.Random;
import java.util.stream.Collectors;

import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.EvaluatorException;

import torrotro.app.AdaptiveOut;
import torrotro.app.ExitCode;
import torrotro.app.ProvengoBpLogger;
import torrotro.bprogram.BpHelper;
import torrotro.bprogram.MissingSourceFilesException;
import torrotro.bprogram.PlannedHaltViolation;
import torrotro.bprogram.TorrotroBProgram;
import torrotro.bprogram.TorrotroBProgramBuilder;
import torrotro.bprogram.TorrotroPrioritizedEss;
import torrotro.configs.BadConfigurationException;
import torrotro.configs.Config;
import torrotro.configs.RunModeOption;
import torrotro.configs.RunOptions;
import torrotro.license.License;
import torrotro.license.LicenseLoader;
import torrotro.runmodes.AnalysisMode;
import torrotro.runmodes.CreateMode;
import torrotro.runmodes.EnsembleMode;
import torrotro.runmodes.GenBookMode;
import torrotro.runmodes.GenJsMode;
import torrotro.runmodes.GenScriptsMode;
import torrotro.runmodes.ReportMode;
import torrotro.runmodes.RunMode;
import torrotro.runmodes.SampleMode;
import torrotro.runmodes.TestExecutionMode;
import torrotro.runmodes.VerificationMode;
import torrotro.util.JsUtils;
import torrotro.watermark.Watermark;

public class Main {

    public static final String APP_NAME = "provengo";

    /**
     * The run uses one shared generator, so setRandomSeed can reseed it and make a run with the
     * same seed repeat its random choices.
     */
    public static final Random RANDOM_GENERATOR = new Random();

    /**
     * Starts as plain output so that errors raised before the options are parsed can still be
     * logged. main replaces it with AdaptiveOut.get(options).
     */
    public static AdaptiveOut log = new AdaptiveOut.PlainOut();

    /**
     * Set to true to prevent JVM halt on {@code halt()} calls.
     */
    public static boolean noExitOnHalt = false;
    private static License license;

    private static Watermark signature;
    private static boolean verbose;

    public static License getLicense(){
        return license;
    }

    public static Watermark getSignature() {
        return signature;
    }

    /**
     * A seed of 0 means no seed was given. A new seed is drawn from the generator itself and
     * logged, so passing that value later repeats the run. For example, seed 42 is logged as user
     * provided and the generator is reseeded with 42.
     */
    public static void setRandomSeed(int seed) {
        if (seed != 0){
            log.info("User provided seed: "+seed);
        }
        else {
            seed = RANDOM_GENERATOR.nextInt();
            log.info("Random seed: "+seed);
        }
        RANDOM_GENERATOR.setSeed(seed);
    }

    /**
     * Set first in main. The uncaught-exception handler reads it through getRunOptions.
     */
    public static RunOptions options;

    public static void main(String[] args) throws TorrotroException, IOException {

        try {
            // Parsing must come first, because the license loader and everything after it read
            // these options.
            options = new RunOptions(args);
            defineUncaughtExceptionHandler();
            license = new LicenseLoader(options).getLicenses();
            signature = new Watermark();
        } catch (BadConfigurationException bce){
            // Only AdaptiveOut is initialized at this point
            // Options are not available.
            AdaptiveOut out = AdaptiveOut.get();
            out.pushStage("CONFIG");
            out.error("Error reading configuration file: " + bce.getProblem());
            out.error("Configuration file: " + bce.getFilePath());
            // printError is false because the configuration problem has already been reported
            // under the CONFIG stage.
            halt(ExitCode.ModelIntegrity, false);
        }

        // A missing VERBOSE key counts as false.
        verbose = options.getBoolean(Config.Keys.VERBOSE).orElse(false);
        log = AdaptiveOut.get(options);
        log.pushStage("SETUP");

        if (verbose) {
            log.setLevel(AdaptiveOut.Level.Fine);
        }

        log.printLogo();

        log.info("We'd love to hear from you! hello@vendor.example or http://feedback.vendor.example/");

        if(verbose){
            Package mainPackage = Main.class.getPackage();
            String version = mainPackage.getImplementationVersion();
            log.fine("Version: " + (version != null ? version : "???"));
            log.fine(getBuildInfo());

            // print user set options in verbose mode
            if (!options.getConfiguredKeys().isEmpty()) {
                log.fine("Configured Keys:");
                // Keys are printed sorted, one "key tab value" line each, and keys whose value is
                // absent are skipped.
                options.getConfiguredKeys().stream()
                        .sorted()
                        // skip keys without a value
                        .filter(k -> options.getOptional(k, Object.class).isPresent())
                        .forEach(k -> log.fine(String.format(" %s\t%s", k, options.get(k, Object.class).toString())));
            }
        }

        //region Init Random Generator
        Optional<Integer> randomSeed = options.getOptional(Config.Keys.RANDOM_SEED, Integer.class);
        // The generator is reseeded only when RANDOM_SEED is configured. Otherwise it keeps the
        // seeding it got when it was constructed.
        randomSeed.ifPresent(Main::setRandomSeed);
        //endregion

        BpHelper.setupBPjs();

        RunModeOption runMode = options.get(Config.Keys.COMMAND, RunModeOption.class);


        // Every mode except Create needs the project directory to pass verifyDirStructure. A
        // missing source file halts with ModelIntegrity.
        if (!runMode.equals(RunModeOption.Create)) {
            log.info("Project path: " + options.getProjectPath().toAbsolutePath().normalize());
            try {
                TorrotroBProgramBuilder.verifyDirStructure(options);
            } catch (MissingSourceFilesException msfe) {
                log.error(msfe.getMessage());
                halt(ExitCode.ModelIntegrity);
                // This return is reached only when noExitOnHalt keeps halt from exiting.
                return;
            }
        }

        if (verbose) {
            log.fine("Run mode: " + runMode);
            randomSeed.ifPresent(seed -> log.fine("Random seed: " + seed));
        }

        try {
            RunMode mode;


            // Only Analyze, Verify and GenJs get a b-program built here by setupBProgram. The
            // other modes are constructed without one.
            switch (runMode) {
            case Execute:
                mode = new TestExecutionMode();
                break;
            case Analyze:
                mode = new AnalysisMode(setupBProgram(options));
                break;
            case Verify:
                mode = new VerificationMode(setupBProgram(options));
                break;
            case GenScripts:
                mode = new GenScriptsMode();
                break;
            case GenJs:
                mode = new GenJsMode(setupBProgram(options));
                break;
            case Ensembler:
                mode = new EnsembleMode();
                break;
            case Sample:
                mode = new SampleMode();
                break;
            case Report:
                mode = new ReportMode();
                break;
            case GenTestBook:
                mode = new GenBookMode();
                break;
            case Create:
                mode = new CreateMode();
                break;
            default:
                // For a mode with no case, go logs the mode and halts with BadRequest.
                mode = new RunMode() {
                    @Override
                    public void go(RunOptions options) throws TorrotroException {
                        log.error("Unknown run mode " + runMode + ".");
                        halt(ExitCode.BadRequest);
                    }
                };
                break;
            }

            // go runs inside the try, so TorrotroException and Rhino script errors are turned into
            // exit codes.
            mode.go(options);

        } catch (TorrotroException ex) {
            log.error("/!\\ Error: " + ex.getMessage());
            log.logError(ex);

            if (!verbose) {
                log.error("(run with --verbose to get the full stack trace)");
            }
            // Exceptions that JsUtils identifies as JavaScript errors exit with JSError, and all
            // other exceptions exit with ExecutionError.
            if(JsUtils.isJSException(ex)){
                halt(ExitCode.JSError);
            } else {

                halt(ExitCode.ExecutionError);
            }
        } catch (EcmaError ecmaError){
            log.error(ecmaError.getErrorMessage()+"\n"+ecmaError.getScriptStackTrace());
            halt(ExitCode.JSError);
        } catch (EvaluatorException ee){
            log.error(ee.getMessage());
            halt(ExitCode.JSError);
        }

        // Reached when the mode finishes normally, or when halt did not exit.
        log.flush();
    }

    private static void defineUncaughtExceptionHandler() {
        // The handler logs the exception message and writes its stack trace to the project's error
        // file. It returns early, writing nothing, if there is no stack trace.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            log.error(e.getMessage());
            Path errorFile = getRunOptions().getLocation(RunOptions.ProjectLocation.ErrorFileLocation);
            if(e.getStackTrace() == null){
                return;
            }

            // FileOutputStream opened without append truncates the file, so each uncaught
            // exception replaces the previous trace. A write failure is only logged.
            try (FileOutputStream outputStream = new FileOutputStream(errorFile.toFile())) {
                String stackTrace = AdaptiveOut.getStackTrace(AdaptiveOut.Level.Error, e);
                outputStream.write(stackTrace.getBytes());
            } catch (IOException ex) {
                log.error("fail writing error stack trace because: " + ex.getMessage());
            }
        });
    }

    public static TorrotroBProgram setupBProgram(RunOptions options) {
        // The builder is new on every call, so firstBuild applies the project name, run mode and
        // directory.
        TorrotroBProgram bprog = setupBProgram(options, new TorrotroBProgramBuilder(options));
        if (verbose) {
            bprog.setLogLevel(BpLog.LogLevel.Fine);
        }
        return bprog;
    }

    public static TorrotroBProgram setupBProgram(RunOptions options, TorrotroBProgramBuilder builder) {
        return setupBProgram(options, builder, true);
    }

    /**
     * Returns null only after halt, and halt returns only when noExitOnHalt is set.
     */
    public static TorrotroBProgram setupBProgram(RunOptions options, TorrotroBProgramBuilder builder, boolean printLibrariesLogs) {
        try {
            try {
                log.pushStage("BUILD");
                // Name, run mode and project directory are set only on the builder's first build.
                // Later calls with the same builder leave them as they are.
                if (builder.firstBuild()) {
                    log.fine("Initial BProgram loading.");


                    builder.setBProgramName(options.getProjectPath().getFileName().toString())
                            .setRunMode(options.get(Config.Keys.COMMAND, RunModeOption.class))
                            .setProjectDirectory(options.getProjectPath());



                }

                TorrotroBProgram product = builder.build();
                // With no libraries, only a fine message is logged. The list of libraries itself
                // is printed only in verbose mode.
                if (printLibrariesLogs){
                    if (builder.getLibrariesInUse().isEmpty()) {
                        log.fine("No libraries in use");
                    } else if (verbose) {
                        log.fine("Libraries in use:");
                        builder.getLibrariesInUse().forEach(l->log.fine(" - "+l.getName()));
                    }
                    log.fine("Loading completed.");
                }


                // Every built program gets the prioritized event selection strategy and the
                // application's BP logger.
                product.setEventSelectionStrategy(TorrotroPrioritizedEss.get());
                product.setLogger(new ProvengoBpLogger());

                if (Main.isVerbose()) {
                    product.setLogLevel(BpLog.LogLevel.Fine);
                }
                return product;

            } catch (IOException ex) {
                log.error("IO Error while reading BProgram: " + ex.getMessage());
                log.fine(ex);
            } catch (MissingSourceFilesException te) {
                // Logs the message only, without the prefix or fine-level stack trace used for
                // other TorrotroExceptions.
                log.error(te.getMessage());
            } catch (TorrotroException te) {
                log.error("Error setting up the b-program:" + te.getMessage());
                log.fine(te);
            }
        } finally {
            // The finally clause pops the BUILD stage on the success return as well as after a
            // caught exception.
            log.popStage();
        }

        // Reached only after one of the catch blocks above.
        halt(ExitCode.ModelIntegrity);
        return null;
    }

    public static RunOptions getRunOptions() {
        return options;
    }

    public static void halt(ExitCode ex) {
        halt(ex, true);
    }

    public static void halt(ExitCode ex, boolean printError) {
        // The termination message is printed only for codes above TestExecutionErrorsAndFailures.
        // Lower codes exit without it.
        if (printError && ex.getValue() > ExitCode.TestExecutionErrorsAndFailures.getValue()) {
            log.swapStage("Main");
            log.error("Terminating because of previous errors. See logs.");
            log.error(ex.getValue() + " " + ex.name());
        }
        // Flushing before System.exit keeps buffered log output from being lost.
        log.flush();
        if ( ! noExitOnHalt ) System.exit( ex.getValue() );
    }

    public static boolean isVerbose() {
        return verbose;
    }

    /**
     * Get the build information from the application manifest file.
     * @return The Build Info.
     */
    public static String getBuildInfo() {

        // The manifest is loaded as Properties, which works because ':' separates key from value
        // in the Properties format.
        InputStream strm = Main.class.getClassLoader().getResourceAsStream("META-INF/MANIFEST.MF");
        if (strm != null) {
            try {
                Properties prop = new Properties();
                prop.load(strm);
                strm.close();
                List<String> buildData = new ArrayList<>(3);

                for (Object o : prop.keySet()) {
                    String k = o.toString();
                    // Only keys starting with "build-" are kept, and their values are joined with
                    // '/'. Properties is a hash table, so the order of the parts is not defined.
                    if (k.startsWith("build-")) {
                        buildData.add(prop.get(k).toString());
                    }
                }

                return buildData.stream().collect(Collectors.joining("/"));


            } catch (IOException e) {
                Main.log.fine(e);
                // Read failures are returned as a marked message instead of being thrown, so
                // printing the version info never aborts startup.
                return "«Error reading build info: " + e.getMessage() + "»";
            }
        } else {
            return "«Build info not found»";
        }
    }

    public static class DfsProgressPrinter implements DfsBProgramVerifier.ProgressListener {

        /**
         * Counts how often the verifier hit the maximum trace length. The first hit logs a
         * warning, and done logs the total only if there was more than one hit.
         */
        long maxTraceHitCount = 0;

        @Override
        public void started(DfsBProgramVerifier vfr) {
            log.fine("DFS started");
        }

        @Override
        public void iterationCount(long count, long statesHit, DfsBProgramVerifier vfr) {
            // The %,d format adds grouping separators, so 12345 iterations prints as "12,345" in
            // an English locale.
            log.info(String.format("%,d iterations, %,d states hit", count, statesHit));
        }

        @Override
        public void maxTraceLengthHit(ExecutionTrace aTrace, DfsBProgramVerifier vfr) {
            maxTraceHitCount++;
            if (maxTraceHitCount == 1) {
                log.warn("Max trace length hit. Consider increasing using the --max-depth parameter or the " + Config.Keys.ANALYZE_MAX_DEPTH.getLabel() + " configuration key.");
            }
        }

        @Override
        public boolean violationFound(Violation aViolation, DfsBProgramVerifier vfr) {
            // A PlannedHaltViolation is not logged and returns false. Every other violation is
            // logged as a warning and returns true to the verifier.
            if ( aViolation instanceof PlannedHaltViolation ) {
                return false;
            } else {
                log.warn("Violation found: " + aViolation.decsribe());
                return true;
            }
        }

        @Override
        public void done(DfsBProgramVerifier vfr) {
            if (maxTraceHitCount > 1) {
                log.warn(String.format("Max trace length hit %,d times", maxTraceHitCount));
            }
            log.fine("DFS done");
        }
    }
}
