/*
 * Reads sample scenarios from a JSON trace file, sampling first when the default samples file is
 * missing, and chooses a subset of the requested suite size with one of three optimizers before
 * writing it back as JSON. The b-program is set up first so that its global scope can supply the
 * ranking function. The brute-force and genetic optimizers score candidates by calling back into
 * rankATestSuite. The goals optimizer receives the scope and options instead. When the requested
 * size is not below the sample count, all samples are kept unchanged.
 */
package torrotro.runmodes;

import il.ac.bgu.cs.bp.bpjs.BPjs;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;

import torrotro.Main;
import torrotro.TorrotroException;
import torrotro.app.ExitCode;
import torrotro.bprogram.TestPlan;
import torrotro.bprogram.TorrotroBProgram;
import torrotro.configs.Config;
import torrotro.configs.RunModeOption;
import torrotro.configs.RunOptions;
import torrotro.coverage.BruteForceOptimizer;
import torrotro.coverage.GeneticOptimizer;
import torrotro.coverage.GoalsOptimizer;
import torrotro.coverage.OptimizerInterface;
import torrotro.runsourceio.JsonTraceCodec;
import torrotro.scenarios.Scenario;

/**
 * Creates an ensemble (test suite) out of the samples of an application.
 */
public class EnsembleMode implements RunMode {

    /**
     * Default name of the produced ensemble file
     */
    public static final String DEFAULT_OUTPUT_NAME = "ensemble.json";
    /**
     * Captured when the instance is created, so the logged duration also covers setup, on-demand
     * sampling and decoding, not only optimization.
     */
    Instant startTime = Instant.now();
    /**
     * Static, so the cast warning in rankATestSuite is printed at most once per JVM, across all
     * instances.
     */
    private static boolean warned = false;

    /**
     * Stays null when the configured name does not resolve to a JavaScript function; it is called
     * with the global scope below.
     */
    private Function rankFunc;
    private Scriptable scope;

    @Override
    public void go(RunOptions opt) throws TorrotroException {
        TorrotroBProgram bprog = Main.setupBProgram(opt);
        bprog.setup();
        scope = bprog.getGlobalScope();

        String rankingFunctionName = opt.get(Config.Keys.RANKING_FUNCTION, String.class);
        // Scriptable.get returns Scriptable.NOT_FOUND for an absent name, which is not a Function,
        // so rankFunc then stays null.
        Object fct = scope.get(rankingFunctionName, scope);
        if(fct instanceof Function){
           rankFunc = (Function) fct;
        }

        Main.log.swapStage("ENSEMBLER");
        // Only the brute-force optimizer receives this object, so its average stays 0 for the
        // other optimizers.
        BruteForceOptimizer.Statistics statistics = new BruteForceOptimizer.Statistics();
        OptimizerInterface optimizer = null;
        String optimizerType = opt.get(Config.Keys.OPTIMIZER, String.class);
        // Marks optimizers that score by the ranking function; only for those is the final rank
        // computed and logged.
        boolean isRankable = false;
        switch (optimizerType) {
            case "goals":
                optimizer = new GoalsOptimizer(scope, opt);
                break;
            case "brute-force":
                if (rankFunc == null) {
                    Main.log.error("Could not find Ranking Function called: " + rankingFunctionName);
                    Main.halt(ExitCode.BadRequest);
                }
                isRankable = true;
                optimizer = new BruteForceOptimizer(opt.get(Config.Keys.ITERATIONS, Integer.class),statistics);
                break;
            case "genetic":
                if (rankFunc == null) {
                    Main.log.error("Could not find Ranking Function called: " + rankingFunctionName);
                    Main.halt(ExitCode.BadRequest);
                }
                isRankable = true;
                optimizer = new GeneticOptimizer(
                        opt.get(Config.Keys.CROSSOVER_PROB, Double.class),
                        opt.get(Config.Keys.MUTATION_PROB, Double.class),
                        opt.get(Config.Keys.NUM_OF_GENERATIONS, Integer.class),
                        opt.get(Config.Keys.MAX_PHENOTYPE_AGE,Integer.class));
                break;
            default:
                Main.log.error("Unknown optimizer: " + optimizerType);
                Main.halt(ExitCode.BadRequest);
                break;
        }

        JsonTraceCodec jsonTraceCodec = new JsonTraceCodec(bprog);

        Path sampleFile = getSampleFile(opt);
        Main.log.info(String.format("Reading samples file %s.", sampleFile));
        // Decoding and ranking both need an entered Rhino context; try-with-resources exits it
        // when done.
        try(Context ctx = BPjs.enterRhinoContext()) {
            // Duplicates collapse under Scenario's equality, so the count logged and compared with
            // the suite size is of distinct samples.
            Set<Scenario> traces = new HashSet<>(jsonTraceCodec.decode(sampleFile));
            Main.log.info(String.format("Read %,d samples.", traces.size()));
            int suiteSize = getSuiteSize(opt, traces.size());

            TestPlan testPlan;
            // With 50 samples and the default size, suiteSize is 20, which is below 50, so the
            // optimizer runs. With 10 samples and a configured size of 10, the samples are kept as
            // they are.
            if (suiteSize < traces.size()) {
                testPlan = optimizer.optimize(traces, suiteSize, this::rankATestSuite);
            } else {
                if(suiteSize == traces.size()){
                    Main.log.warn("Desired suite size is the same size as the size of samples, therefore sample will stay the same.");
                } else {
                    Main.log.warn("Desired suite size is larger than the number of samples, therefore sample will stay the same.");
                }
                testPlan = new TestPlan(traces);
            }

            Main.log.info(String.format("Ensemble created (duration %,d seconds).", Duration.between(startTime, Instant.now()).getSeconds()));

            // Only the brute-force optimizer fills statistics, so a zero average means there is
            // nothing to report.
            if(statistics.average != 0d)
                Main.log.info(String.format("Average score of a random ensemble is %.3f.", statistics.average));

            if (isRankable)
                Main.log.info(String.format("%s generated an ensemble of size %d with rank %.3f.", optimizer.getClass().getSimpleName(), testPlan.getSize(), rankATestSuite(testPlan.getTraces())));

            Path defaultOutputPath = opt.getLocation(RunOptions.ProjectLocation.RunSource).resolve(DEFAULT_OUTPUT_NAME);
            // An ensemble made for another command (gen-scripts, gen-book) goes to the default file.
            Path outFile = opt.get(Config.Keys.COMMAND, RunModeOption.class) == RunModeOption.Ensembler
                    ? opt.getDestinationFilePath(defaultOutputPath) : defaultOutputPath;
            RunMode.handleOutputDirectory(defaultOutputPath, outFile);

            Main.log.info("Writing the generated ensemble to " + outFile.toAbsolutePath().normalize());
            jsonTraceCodec.encode(outFile, testPlan.getTraces());
        }
    }

    /**
     * The default is 40% of the samples rounded up, capped at 30. With 10 samples this gives
     * ceil(4.0) = 4. With 100 samples it gives 40, which is capped to 30. With 0 samples it gives
     * 0. A configured value is returned unchanged.
     */
    private static int getSuiteSize(RunOptions opt, int sampleSize) {
        if (opt.isDefaultValue(Config.Keys.SUITE_SIZE)) {
            return Math.min(30, (int) Math.ceil(sampleSize * 0.4));
        }
        return opt.get(Config.Keys.SUITE_SIZE, Integer.class);
    }

    /**
     * Sampling happens only when the resolved path is the default samples.json under the
     * run-source location and does not exist; a missing user-specified path is returned as is. The
     * sample count is the configured or default suite size times 10, for example 30 gives 300, not
     * the size computed by getSuiteSize.
     */
    private static Path getSampleFile(RunOptions opt) throws TorrotroException {
        Path path = opt.getScenarioSourceFilePath("samples.json");
        if (!Files.exists(path) && opt.getLocation(RunOptions.ProjectLocation.RunSource).resolve("samples.json").equals(path)){
            SampleMode sampleMode = new SampleMode();
            int sampleSize = opt.get(Config.Keys.SUITE_SIZE, Integer.class) * 10;
            Main.log.info("Missing sample file, sampling now");
            Main.log.pushStage("-");
            sampleMode.createSampleFile(opt, sampleSize);
            Main.log.popStage();
        }
        return path;
    }

    /**
     * Each scenario becomes an array of its events, and the array of these arrays is the single
     * argument passed, with the global scope as both scope and this. Integer results are widened.
     * Other values are cast to double, so non-numeric results raise ClassCastException and count
     * as 0 after a one-time warning. Script errors are logged and halt with JSError.
     */
    public double rankATestSuite(Set<Scenario> testSuite){
        double rank;
        // Paired with Context.exit in finally, so the nesting inside the context entered by go
        // stays balanced.
        Context context = Context.enter();
        try {
            Object jsRankValue = rankFunc.call(context, scope, scope, new Object[]{ testSuite.stream().map(Scenario::getEvents).map(List::toArray).toArray() });
            if (jsRankValue instanceof Integer) {
                rank = ((Integer) jsRankValue).doubleValue();
            } else {
                rank = (double) jsRankValue;
            }
        }catch (ClassCastException cce){
            if(!warned) {
                warned = true;
                Main.log.warn("Some (possibly all) answers of ranking_function could not be casted to double. Assuming that the rank is 0 for these cases.");
            }
            rank = 0d;
        }catch (RhinoException ecmaError) {
            Main.log.logError(ecmaError);
            Main.halt(ExitCode.JSError);
            rank = 0d;
        } finally {
            Context.exit();
        }
        return rank;
    }

}
