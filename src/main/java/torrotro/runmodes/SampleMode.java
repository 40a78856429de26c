package torrotro.runmodes;

import il.ac.bgu.cs.bp.bpjs.BPjs;
import il.ac.bgu.cs.bp.bpjs.analysis.DfsBProgramVerifier;
import il.ac.bgu.cs.bp.bpjs.analysis.ExecutionTrace;
import il.ac.bgu.cs.bp.bpjs.analysis.ForgetfulVisitedStateStore;
import il.ac.bgu.cs.bp.bpjs.analysis.violations.Violation;
import il.ac.bgu.cs.bp.bpjs.execution.jsproxy.BpLog;
import il.ac.bgu.cs.bp.bpjs.execution.BProgramRunner;
import il.ac.bgu.cs.bp.bpjs.execution.listeners.InMemoryEventLoggingListener;
import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgram;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.RhinoException;

import torrotro.Main;
import torrotro.TorrotroException;
import torrotro.app.ExitCode;
import torrotro.bprogram.TorrotroBProgram;
import torrotro.bprogram.TorrotroBProgramBuilder;
import torrotro.configs.Config;
import torrotro.configs.RunOptions;
import torrotro.reports.FiniteTracesInspection;
import torrotro.runmodes.testexecution.LimitEventNumberListener;
import torrotro.runsourceio.FileConsumer;
import torrotro.runsourceio.JsonTraceCodec;
import torrotro.runsourceio.XesEncoder;
import torrotro.scenarios.Scenario;
import torrotro.util.EquatableJsonObject;

/**
 * Saves a random sample of scenarios to a file. Details on the algorithms are
 in {@link Config.Keys#SAMPLE_ALGORITHM}.
 */
public class SampleMode
        implements RunMode {

    /** Used if no file name is provided */
    public static final String DEFAULT_OUTPUT_NAME = "samples.json";
    /** Stores resolved output file path for this run */
    private Path outPath;

    @Override
    public void go(RunOptions opt) throws TorrotroException {
        // The field is set first because writeSamplesToFile reads outPath and does not compute it
        // itself.
        outPath = getOutPath(opt);
        var log = Main.log;
        log.swapStage("SAMPLER");
        var start = Instant.now();
        writeSamplesToFile(opt);
        log.info(String.format("Duration: %,d seconds.",
                Duration.between(start, Instant.now()).getSeconds()));
        log.info("Sample file: " + outPath);
    }

    /**
     * Create several scenarios based on the given model in the project
     * directory and writes them into a file in the form of json/xes.
     * The destination path will be set according
     * to priorities specified in {@link RunOptions#getDestinationFilePath(Path)}
     * if the file should be part of a test run, otherwise it will be put
     * in the run source directory.
     *
     * @param opt options for the run
     */
    public void writeSamplesToFile(RunOptions opt){
        try{
            boolean deletePrevSamples = opt.getBoolean(Config.Keys.SAMPLE_OVERWRITE).get();
            Path defaultOutputPath = opt.getLocation(RunOptions.ProjectLocation.RunSource)
                    .resolve(DEFAULT_OUTPUT_NAME);
            RunMode.handleOutputDirectory(defaultOutputPath, outPath);
            Main.log.fine(String.format("Writing scenarios to %s.", outPath));
            if(deletePrevSamples){
                Main.log.info(String
                        .format("The content of %s has been overwritten due to the --overwrite flag.",
                                outPath));
            }else{
                Main.log.fine(String
                        .format(
                                "Adding new scenarios to %s. Run with --overwrite "
                                        + "flag if you wish to delete the old scenarios.",
                                outPath));
            }
            int sampleSize = opt.get(Config.Keys.SAMPLE_SIZE, Integer.class);
            /**
             * The output file type is chosen by the extension of the output path.
             */
            if(outPath.getFileName().toString().endsWith("xes")){
                handleXesFile(opt, sampleSize);
            }else{
                handleJsonFile(opt, sampleSize);
            }
        }catch(TorrotroException | IOException | RhinoException | ClassNotFoundException ex){
            Main.log.error("Error during sampling").logError(ex);
            Main.halt(ExitCode.ExecutionError);
        }
    }

    /**
     * Samples the model in the project specified by 'opt' and writes a number
     * of 'sampleSize' scenarios to a JSON file. By default the scenarios
     * will be written to the file with the name 'samples.json' and if needed a
     * run directory will be created only for the file.
     *
     * @param opt options for the run
     * @param sampleSize the number of scenarios to sample
     */
    public void createSampleFile(RunOptions opt, int sampleSize) throws TorrotroException{
        // Set here because this entry point is called without go having set the field. Samples made
        // for another command go to the default file, not to that command's -o.
        outPath = opt.getLocation(RunOptions.ProjectLocation.RunSource)
                .resolve(DEFAULT_OUTPUT_NAME).toAbsolutePath().normalize();
        Main.log.swapStage("SAMPLER");
        try{
            Path defaultOutputPath = opt.getLocation(RunOptions.ProjectLocation.RunSource)
                    .resolve(DEFAULT_OUTPUT_NAME);
            RunMode.handleOutputDirectory(defaultOutputPath, outPath);
            /** Handle sampling of JSON files */
            handleJsonFile(opt, sampleSize);
        }catch(IOException | ClassNotFoundException ex){
            Main.log.error("Error during sampling").logError(ex);
            // Like writeSamplesToFile, this path halts the program on I/O or class-loading errors.
            Main.halt(ExitCode.ExecutionError);
        }
    }

    /**
     * Handle sampling of JSON files
     *
     * @param opt options for the run
     * @param sampleSize the number of scenarios to sample
     */
    private void handleJsonFile(RunOptions opt, int sampleSize)
            throws TorrotroException, IOException, ClassNotFoundException{
        Set<List<EquatableJsonObject>> samples;
        var algorithm = opt.get(Config.Keys.SAMPLE_ALGORITHM, String.class);
        switch(algorithm){
            case "random":
                /**
                 * Extract random paths from the model and then write them into a file.
                 */
                samples = extractRandomPathsFromTheModel(opt, sampleSize);
                // No b-program is passed because the traces are already JSON objects at this
                // point.
                JsonTraceCodec jsonTraceCodec = new JsonTraceCodec(null);
                // When overwriting was not requested, the set also holds the traces read from the
                // existing file, so they are written out again together with the new ones.
                jsonTraceCodec.writeJsonEvents(outPath, new ArrayList<>(samples));
                Main.log
                        .info(String.format("Wrote %,d samples to file.", samples.size()));
                break;
            case "full":
                /**
                 * Extract full paths from the model, and write them into a file one by
                 * one.
                 */
                int size = extractDfsPathsFromTheModel(opt);
                Main.log.info(String.format("Wrote %,d samples to file.", size));
                break;
            default:
                throw new TorrotroException(
                        "Unknown sampling algorithm: '" + algorithm +
                                "'. Available algorithms: random, full.");
        }
    }

    /**
     * Handle sampling of XES files
     *
     * @param opt options for the run
     * @param sampleSize the number of scenarios to sample
     */
    private void handleXesFile(RunOptions opt, int sampleSize)
            throws TorrotroException{
        Set<Scenario> samplesXes;
        /**
         * Adding records to an existing XES file is not supported.
         */
        if(readExistSampleFile(opt)){
            Main.log.info(String.format(
                    "The file %s already exists but adding records of XES file is not supported.\nUse the --delete-previous for deleting this file. Stopping.",
                    outPath));
            Main.halt(ExitCode.BadRequest);
        }
        /**
         * Randomly pick paths from the model and then write them into a file.
         */
        samplesXes = extractPathsFromTheModelXes(opt, sampleSize);
        /**
         * Convert the data of each event into a HashMap before writing the
         * Scenarios into the XES file.
         */
        Set<Scenario> updatedSamplesXes = samplesXes.stream().map(test -> {
            return test.getEvents().stream().map(SampleMode::mapDataFieldToHashMap)
                    .collect(Collectors.toList());
        }).map(Scenario::new).collect(Collectors.toSet());
        XesEncoder.writeEnsemble(outPath, updatedSamplesXes);
    }


    /**
     * Create a set of samples in the form of {@link Scenario} by randomly
     * taking paths from the model in the project directory specified by
     * 'options'. The number of generated samples is specified by 'sampleSize'.
     * Sampling also stops once no new sample was found for the number of runs
     * configured by {@link Config.Keys#NOT_GROWING_THRESHOLD}.
     *
     * @param options project configurations
     * @param sampleSize the number of samples that will be generated
     * @return A set of samples in the form of {@link Scenario}s
     */
    private Set<Scenario> extractPathsFromTheModelXes(RunOptions options, int sampleSize){
        Main.log.fine(String.format("Sampling %,d random paths", sampleSize));
        Set<Scenario> samples = new HashSet<>();
        // Counts consecutive runs that produced no new scenario. With a threshold of 50, sampling
        // stops after 50 duplicates in a row. A threshold of 0 or less skips the loop and returns
        // an empty set.
        int notGrowingCounter = 0;
        int notGrowingThreshold = options.get(Config.Keys.NOT_GROWING_THRESHOLD, Integer.class);
        // As in JSON sampling, runs stop at the maximal length.
        int maxDepth = options.get(Config.Keys.MAX_LENGTH, Integer.class);
        var torrotroBProgramBuilder = new TorrotroBProgramBuilder(options);
        boolean firstRun = true;
        try(var __ = BPjs.enterRhinoContext()){
            while(samples.size() < sampleSize && notGrowingCounter < notGrowingThreshold){
                // Only the first b-program is built with firstRun true. Every later iteration
                // passes false.
                var bprog = Main.setupBProgram(options, torrotroBProgramBuilder, firstRun);
                firstRun = false;
                var runner = new BProgramRunner(bprog);
                // This listener only logs run errors, so one failing run does not end the sampling
                // loop.
                var eventLogger = runner.addListener(createEventSampler());
                if(maxDepth > 0){
                    runner.addListener(new LimitEventNumberListener(maxDepth, runner));
                }
                runner.run();
                // add returns false when an equal scenario is already in the set. That counts as a
                // non-growing round.
                boolean newTraceAdded = samples.add(new Scenario(eventLogger.getEvents()));
                if(newTraceAdded){
                    notGrowingCounter = 0;
                }else{
                    notGrowingCounter++;
                }
            }
        }
        return samples;
    }

    /**
     * Run the model for a number of times to create up to 'sampleSize' new
     * samples. The samples will be in the form of JSON event traces. Samples
     * already stored in the output file are kept unless overwriting is
     * requested. It's possible to limit the
     * maximum acceptable size of a scenario by providing {@link Config.Keys#MAX_LENGTH}
     * in 'opt'.
     *
     * @param options options for the current run
     * @param sampleSize the number of samples that will be randomly taken from the
     * model.
     * @return the set of sampled traces, including previously stored ones.
     */
    public Set<List<EquatableJsonObject>> extractRandomPathsFromTheModel(RunOptions options, int sampleSize){
        Main.log.info(
                String.format("Sampling %d random paths", sampleSize));
        var torrotroBProgramBuilder = new TorrotroBProgramBuilder(options);
        boolean firstRun = true;
        Set<List<EquatableJsonObject>> jsonBEvents = new HashSet<>();
        // Traces already stored in the file are loaded, so repeating one of them counts as not
        // new, and they are returned with the new ones.
        if(readExistSampleFile(options)){
            TorrotroBProgram bprog = Main.setupBProgram(options, torrotroBProgramBuilder);
            bprog.setup();
            jsonBEvents = JsonTraceCodec.getJsonEvents(outPath);
        }
        int notGrowingCounter = 0;
        // Counts only traces new in this call. If the file holds 30 traces and sampleSize is 20,
        // up to 50 traces are returned.
        int scenariosAddedThisRound = 0;
        long rounds = 0;
        int notGrowingThreshold = options.get(Config.Keys.NOT_GROWING_THRESHOLD, Integer.class);
        // A value of 0 or less adds no length limit to the runs.
        int maxDepth = options.get(Config.Keys.MAX_LENGTH.getLabel(), Integer.class);
        try(var __ = BPjs.enterRhinoContext()){
            while(scenariosAddedThisRound < sampleSize && notGrowingCounter < notGrowingThreshold){
                var bprog = Main.setupBProgram(options, torrotroBProgramBuilder, firstRun);
                if(bprog != null){
                    bprog.setLogLevel(BpLog.LogLevel.Off);
                }
                firstRun = false;
                var runner = new BProgramRunner(bprog);
                var eventLogger = runner.addListener(new InMemoryEventLoggingListener());
                // The length-limiting listener is bound to a runner, so each run needs a fresh one.
                if(maxDepth > 0){
                    LimitEventNumberListener maxLengthListener = new LimitEventNumberListener(
                            maxDepth, runner);
                    runner.addListener(maxLengthListener);
                }
                runner.run();
                // A codec is built per run because it is bound to that run's b-program.
                JsonTraceCodec codec = new JsonTraceCodec(bprog);
                boolean isNewTrace = jsonBEvents
                        .add(eventLogger.getEvents().stream().map(event -> new EquatableJsonObject(
                                codec.eventToJson(event))).collect(Collectors.toList()));
                if(isNewTrace){
                    notGrowingCounter = 0;
                    scenariosAddedThisRound += 1;
                }else{
                    notGrowingCounter++;
                }
                rounds += 1;
                // rounds counts every run, duplicates included, so progress is logged every 100
                // runs, not every 100 new scenarios.
                if(rounds % 100 == 0){
                    Main.log
                            .info(String.format("%,d scenarios added.", scenariosAddedThisRound));
                    Main.log.fine(String.format(" No-grow count: %,d", notGrowingCounter));
                }
            }
        }
        return jsonBEvents;
    }

    /**
     * Takes a model from the directory given in the 'options' and extracts all
     * the possible paths from the model. Then it writes down each sample into
     * the output file (JSON file format). The producer-consumer architecture is
     * used for this purpose. Paths are limited to the length given by
     * {@link Config.Keys#MAX_LENGTH}, or 1000 if it is not set. At this moment
     * we don't have a generator/output stream for XES files and only JSON files
     * are supported.
     * <p>
     * Producer consumer structure:
     * {@code BProgramRunner}->ENqQ->BlockingQ->DeqQ->FileConsumer-->File
     *
     * @param options options for the run
     * @return the number of samples that are written to the samples file.
     */
    public int extractDfsPathsFromTheModel(RunOptions options){
        Main.log.info("Sampling all paths");
        // Bounded to 1,024 pending scenarios between the verifier thread and the writer thread.
        BlockingQueue<Scenario> blockingQueue = new ArrayBlockingQueue<>(1024);
        AtomicInteger counter = new AtomicInteger();
        // Paths are limited to 1,000 events when no maximum length is configured.
        int maxLen = options.getOptional(Config.Keys.MAX_LENGTH, Integer.class)
                .orElse(1000);
        TraceEnqueuer outputEnqueuer = new TraceEnqueuer(counter, blockingQueue);
        var tracesInspection = new FiniteTracesInspection("full trace", maxLen){
            @Override
            protected void finiteTraceFound(ExecutionTrace et){
                outputEnqueuer.enqueue(et);
                // Progress is logged whenever the counter is a multiple of 100 after a trace is
                // enqueued.
                if(counter.get() % 100 == 0){
                    Main.log.info(String.format("%d samples generated", counter.get()));
                }
            }
        };
        try{
            var torrotroBProgramBuilder = new TorrotroBProgramBuilder(options);
            TorrotroBProgram bprog = Main.setupBProgram(options, torrotroBProgramBuilder);
            // Create a FileConsumer--->a consumer of scenarios to be written into a file
            FileConsumer fileConsumer = new FileConsumer(blockingQueue, bprog, outPath);
            Thread consumerThread = new Thread(fileConsumer);
            // A daemon, so a model error that ends the search (no poison trace queued) does not keep the JVM alive.
            consumerThread.setDaemon(true);
            consumerThread.start();
            DfsBProgramVerifier vfr = new DfsBProgramVerifier(bprog);
            vfr.addInspection(tracesInspection);
            // A forgetful store remembers no visited states, so states reached by different paths
            // are explored again and every path is reported, not just every state.
            vfr.setVisitedStateStore(new ForgetfulVisitedStateStore());
            // The verifier's limit is one above maxLen. Traces cut at that limit arrive through
            // maxTraceLengthHit and are written as well.
            vfr.setMaxTraceLength(maxLen + 1);
            vfr.setProgressListener(new DfsBProgramVerifier.ProgressListener(){
                @Override
                public void started(DfsBProgramVerifier vfr){
                }

                @Override
                public void iterationCount(long count, long statesHit, DfsBProgramVerifier vfr){
                }

                @Override
                public void maxTraceLengthHit(ExecutionTrace aTrace, DfsBProgramVerifier vfr){
                    // Truncated traces are enqueued like finite ones, so they also appear in the
                    // output file.
                    outputEnqueuer.enqueue(aTrace);
                    if(counter.get() % 100 == 0){
                        Main.log.info(String.format("%d samples generated", counter.get()));
                    }
                }

                @Override
                public boolean violationFound(Violation aViolation, DfsBProgramVerifier vfr){
                    // Returning true lets the search continue past violations, so the sample
                    // covers paths with and without them.
                    return true;
                }

                @Override
                public void done(DfsBProgramVerifier vfr){
                }
            });
            // verify returns only after the search ends, so the poison trace is queued after every
            // real trace.
            vfr.verify(bprog);
            // The poison trace tells the consumer to stop once it has drained the queue.
            blockingQueue.put(FileConsumer.POISON_TRACE);
            // Joining before reading the counter ensures the file is fully written when the count
            // is returned.
            consumerThread.join();
            return counter.get();
        }catch(Exception e){
            // Every checked exception, including an interrupted join, is wrapped and rethrown
            // unchecked.
            throw new RuntimeException(e);
        }
    }

    /**
     * Calculate the out path
     *
     * @param opt options for the run
     * @return the absolute path to the output file
     */
    private Path getOutPath(RunOptions opt){
        Path defaultOutputPath = opt.getLocation(RunOptions.ProjectLocation.RunSource)
                .resolve(DEFAULT_OUTPUT_NAME);
        // Made absolute and normalized so the logged path and existence checks refer to one
        // concrete file.
        return opt.getDestinationFilePath(defaultOutputPath).toAbsolutePath().normalize();
    }

    /**
     * Check if the output sample file already exists and should be kept,
     * i.e. overwriting was not requested.
     *
     * @param opt options for the run
     * @return True if the existing sample file should be read, otherwise False
     */
    private boolean readExistSampleFile(RunOptions opt){
        boolean deletePrevSamples = opt.getBoolean(Config.Keys.SAMPLE_OVERWRITE).get();
        // The existing file is kept only when overwriting was not requested and the file is
        // already present.
        return !deletePrevSamples && (Files.exists(outPath));
    }

    private static BEvent mapDataFieldToHashMap(final BEvent e){
        try{
            // A NativeObject is a Map, so its entries are copied. Null data or data of another
            // type throws, and the catch returns the original event unchanged.
            return new BEvent(e.name, new HashMap((NativeObject) e.getData()));
        }catch(Exception ex){
            return e;
        }
    }

    /**
     * Creates an event logger listener for sampling. Unlike normal model
     * running, an error during a sampled run does not halt the sampling
     * process; by overriding the error method in the
     * {@link InMemoryEventLoggingListener} class, only an error message is
     * logged.
     *
     * @return An instance of {@link InMemoryEventLoggingListener} that overrides
     * the error method in a way that doesn't stop the running model.
     */
    private static InMemoryEventLoggingListener createEventSampler(){
        return new InMemoryEventLoggingListener(){
            /**
             * Logs the failure instead of stopping the sampler.
             *
             * @param bp the b-program which triggered the error
             * @param ex the exception that indicates the error
             */
            @Override
            public void error(BProgram bp, Exception ex){
                // Only logged, so the loop goes on. The events recorded before the failure are
                // still added as a scenario.
                Main.log.error("Failure sampling scenario").logError(ex);
            }
        };
    }
}
