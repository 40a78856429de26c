/*
 * Turns a JSON file of test scenarios into test script files by calling JavaScript generator
 * functions defined in the project's model. go sets up a starter program to decode the scenarios,
 * then builds a second program in GenScripts run mode and looks up the generator functions in its
 * global scope. It then either streams every scenario into one script file, with optional start
 * and end hooks, or writes one numbered file per scenario; in both cases an optional index file is
 * written first. The suffix field must be set at the start of go, because file naming reads it
 * later, and an output directory left empty at the end is deleted.
 */
package torrotro.runmodes;

import il.ac.bgu.cs.bp.bpjs.BPjs;
import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgram;

import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.file.PathUtils;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;

import torrotro.Main;
import torrotro.TorrotroException;
import torrotro.app.ExitCode;
import torrotro.bprogram.TorrotroBProgram;
import torrotro.bprogram.TorrotroBProgramBuilder;
import torrotro.configs.Config;
import torrotro.configs.RunModeOption;
import torrotro.configs.RunOptions;
import torrotro.libraries.runtimevalues.RuntimeValuesActuator;
import torrotro.libraries.runtimevalues.RuntimeValuesManager;
import torrotro.runsourceio.JsonTraceCodec;
import torrotro.scenarios.Scenario;

public class GenScriptsMode implements RunMode {

    /**
     * Script file extension without the dot, read from config in go and used by
     * makeFilenameTemplate and the index and single-file naming.
     */
    private String suffix;

    @Override
    public void go(RunOptions options) throws TorrotroException {
        TorrotroBProgram starterBprog = Main.setupBProgram(options);
        // The starter program must be set up before decoding, because the JsonTraceCodec below is
        // constructed from it.
        starterBprog.setup();
        Main.log.swapStage("GEN-SCRIPT");
        // Assigned before any naming step that appends the suffix.
        suffix = options.get(Config.Keys.GEN_SCRIPTS_SUFFIX, String.class);

        // If the default ensemble file is missing, this call runs EnsembleMode to create it, so
        // the existence check below only fails for an explicitly given source.
        Path runSourcePath = RunMode.getEnsembleFilePath(options);
        if (!Files.exists(runSourcePath)) {
            Main.log.error("Run source file not exist: "
                    + runSourcePath.normalize().toAbsolutePath());
            Main.halt(ExitCode.BadRequest);
        }
        String runSourceName = runSourcePath.getFileName().toString();
        // Strips the extension case-insensitively, e.g. "Runs.JSON" becomes "Runs", which names
        // the default output directory and the single script file.
        if (runSourceName.toLowerCase().endsWith(".json")) {
            runSourceName = runSourceName.substring(0, runSourceName.length() - 5);
        }
        Path defaultOutputPath = options
                .getLocation(RunOptions.ProjectLocation.TestScript)
                .resolve(runSourceName);
        // getDestinationFilePath receives defaultOutputPath as the default for the output
        // location.
        Path outDirectory = options.getDestinationFilePath(defaultOutputPath);
        // With --single-file, -o names the script file, so the scripts' directory is its parent.
        if (options.getBoolean(Config.Keys.SINGLE_FILE).get() && options.getDestination().isPresent()) {
            outDirectory = outDirectory.getParent();
        }
        Main.log.info("Generating test scripts in " + outDirectory.toAbsolutePath());
        // A failure here is only logged and execution continues, so a later write into the missing
        // directory fails with an IOException instead.
        try {
            Files.createDirectories(outDirectory.toAbsolutePath().normalize());
        } catch (IOException ex) {
            Logger.getLogger(GenScriptsMode.class.getName()).log(Level.SEVERE, null, ex);
        }

        // The Rhino context stays open across decoding and every generator call, since each
        // JavaScript function is invoked with ctxt.
        try (Context ctxt = BPjs.enterRhinoContext()) {
            JsonTraceCodec jsonTraceCodec = new JsonTraceCodec(starterBprog);
            Main.log.info("Reading test scenarios from " + runSourceName);
            List<Scenario> runs = jsonTraceCodec.decode(runSourcePath);
            Main.log.info(String.format("Read %,d scenarios", runs.size()));
            Main.log.info("Setting up test model");
            TorrotroBProgramBuilder tbpBuilder = new TorrotroBProgramBuilder(options);
            tbpBuilder.setRunMode(RunModeOption.GenScripts);
            tbpBuilder.setBProgramName(options.getProjectPath().getFileName().toString());
            tbpBuilder.setProjectDirectory(options.getProjectPath());
            // This second program supplies the generator functions, and its global scope is passed
            // as the scope of every call.
            TorrotroBProgram bprog = tbpBuilder.build();
            bprog.setup();
            int counter = 0;
            String indexFileName = options.get(Config.Keys.GEN_SCRIPTS_INDEX_NAME, String.class);
            String indexFileFunctionName = options.get(Config.Keys.GEN_SCRIPTS_INDEX_GENERATOR, String.class);
            Optional<BaseFunction> scriptIndexFileFunctionOpt = bprog.getFromGlobalScope(indexFileFunctionName, BaseFunction.class);
            
            // A missing index function is tolerated only while the option keeps its default name;
            // an explicitly named function that is absent halts with ModelIntegrity.
            if (scriptIndexFileFunctionOpt.isEmpty() && !options.isDefaultValue(Config.Keys.GEN_SCRIPTS_INDEX_GENERATOR)) {
                Main.log.error("Specified index file generation function, '" + indexFileFunctionName + "', is missing.");
                Main.halt(ExitCode.ModelIntegrity);
            }
            // Adds the script suffix only when the name has no dot, e.g. "index" with suffix "py"
            // becomes "index.py", while "index.txt" is kept.
            if (!indexFileName.contains(".")) {
                indexFileName = indexFileName + "." + suffix;
            }
            String defaultCreatorFunctionName = options.get(Config.Keys.GEN_SCRIPTS_GENERATOR_FUNCTION, String.class);
            Optional<BaseFunction> scriptMakerOpt = bprog.getFromGlobalScope(defaultCreatorFunctionName, BaseFunction.class);
            String singleFileStartFunctionName = options.get(Config.Keys.GEN_SCRIPTS_SINGLE_FILE_START_GENERATOR, String.class);
            Optional<BaseFunction> singleFileStart = bprog.getFromGlobalScope(singleFileStartFunctionName, BaseFunction.class);
            String singleFileEndFunctionName = options.get(Config.Keys.GEN_SCRIPTS_SINGLE_FILE_END_GENERATOR, String.class);
            Optional<BaseFunction> singleFileEnd = bprog.getFromGlobalScope(singleFileEndFunctionName, BaseFunction.class);
            // Only the main script maker is required; the index, start and end functions are
            // optional.
            if (scriptMakerOpt.isEmpty()) {
                Main.log.error(String.format("Cannot find script maker function '%s'", defaultCreatorFunctionName));
                Main.halt(ExitCode.ModelIntegrity);
            }

            BaseFunction scriptMaker = scriptMakerOpt.get();
            String scriptNameTemplate = makeFilenameTemplate(runs.size());

            // Both flags are read with get() on the returned Optional, so an absent value throws
            // here.
            boolean generateSingleFile = (options.getBoolean(Config.Keys.SINGLE_FILE).get());
            boolean overwriteFile = (options.getBoolean(Config.Keys.GEN_SCRIPTS_OVERWRITE).get());
            if (generateSingleFile) {
                Main.log.info("Generating a single script file.");
                createIndexFile(options, outDirectory, ctxt, runs, bprog, indexFileName, 
                        scriptIndexFileFunctionOpt);
                Path defaultOutputFile = outDirectory.resolve(runSourceName + "-script");
                String scriptOutput = options.getDestinationFilePath(defaultOutputFile).toAbsolutePath().toString();
                // scriptOutput is absolute, so resolveSibling returns it unchanged; a name without
                // a dot then gets the suffix, e.g. "Runs-script" becomes "Runs-script.py" for
                // suffix "py".
                Path outputFile = outDirectory.resolveSibling(scriptOutput);
                if (!outputFile.getFileName().toString().contains(".")) 
                    outputFile = outDirectory.resolveSibling(scriptOutput+"."+suffix);
                // Halts if the file exists without --overwrite; otherwise an existing file is
                // truncated before the builder writes to it.
                validateOverwriteFile(overwriteFile, outputFile,
                        String.format("The content of %s will been overwritten due to the --overwrite flag.", outputFile));
                try (SingleScriptBuilder scriptFile = new SingleScriptBuilder(outputFile, options.getProjectPath())) {
                    // Start and end hooks receive the full scenario list and the shared builder,
                    // while the maker receives one scenario's evaluated events; the maker function
                    // itself is passed as the this-object in every call.
                    singleFileStart.ifPresent(startFunction -> startFunction.call(ctxt, bprog.getGlobalScope(), scriptMaker, new Object[]{runs, scriptFile}));
                    for (Scenario run : runs) {
                        ++counter;
                        // The 1-based scenario number is set before each maker call so the
                        // generated code can refer to the current scenario.
                        scriptFile.updateScriptNumber(counter);
                        scriptMaker.call(ctxt, bprog.getGlobalScope(), scriptMaker, new Object[]{evaluateRtvs(run, bprog, ctxt), scriptFile});
                    }
                    singleFileEnd.ifPresent(endFunction -> endFunction.call(ctxt, bprog.getGlobalScope(), scriptMaker, new Object[]{runs, scriptFile}));
                }
                Main.log.info("Done creating script: " + outputFile.normalize().toAbsolutePath());
            } else {
                Main.log.info("Generating one script file for each test scenario");
                createIndexFile(options, outDirectory, ctxt, runs, bprog, indexFileName, scriptIndexFileFunctionOpt);
                String overwriteMessage = "The content of all files will overwritten due to the --overwrite flag.";

                for (Scenario run : runs) {
                    ++counter;
                    // The file name comes from the zero-padded template, e.g. with 12 scenarios
                    // the template is "test_%02d.py" and counter 3 gives "test_03.py".
                    ScriptBuilder scriptFile = new ScriptBuilder(String.format(scriptNameTemplate, counter), counter, options.getProjectPath());
                    scriptMaker.call(ctxt, bprog.getGlobalScope(), scriptMaker, new Object[]{evaluateRtvs(run, bprog, ctxt), scriptFile});
                    Path outputFile = outDirectory.resolve(scriptFile.getName());
                    validateOverwriteFile(overwriteFile, outputFile, overwriteMessage);
                    // Lines are written one after another with no separator added, so any line
                    // endings must come from the builder's lines.
                    try (OutputStream outputStream = Files.newOutputStream(outputFile)) {
                        for (String line : scriptFile.lines()) {
                            outputStream.write(line.getBytes(StandardCharsets.UTF_8));
                        }
                    }
                    // Cleared after the first file so the overwrite notice is logged at most once
                    // per run.
                    overwriteMessage = null;
                }

                Main.log.info(String.format("Done creating %,d test scripts.", counter));
            }
        } catch (IOException ex) {
            // Any IOException from decoding, index writing or script writing ends up here and
            // halts with IOError.
            Main.log.error("Error reading run source").logError(ex);
            Main.halt(ExitCode.IOError);
        }
        try {
            // Removes the output directory if nothing was written into it, e.g. when a single-file
            // destination lies elsewhere and no index was created.
            if (Files.exists(outDirectory) && 
                    PathUtils.isEmpty(outDirectory))
                Files.delete(outDirectory);
        } catch (IOException e) {
            throw new TorrotroException("Failed to get folder info: " + outDirectory, e);
        }
    }

    /**
     * Writes the index only when its generator function exists, calling it with the whole scenario
     * list and a SingleScriptBuilder at outDirectory/indexFileName that try-with-resources closes
     * afterwards.
     */
    private static void createIndexFile(RunOptions options, Path outDirectory, Context ctxt, List<Scenario> runs, TorrotroBProgram bprog, String indexFileName, Optional<BaseFunction> scriptIndexFileFunctionOpt) throws IOException {
        Path indexOutputPath = outDirectory.resolve(indexFileName);

        if (scriptIndexFileFunctionOpt.isPresent()) {
            try (SingleScriptBuilder scriptFile = new SingleScriptBuilder(indexOutputPath, options.getProjectPath())) {
                BaseFunction scriptIndexFileFunction = scriptIndexFileFunctionOpt.get();
                scriptIndexFileFunction.call(ctxt, bprog.getGlobalScope(), scriptIndexFileFunction, new Object[]{runs, scriptFile});
            }
        }
    }

    /**
     * Installs a fresh RuntimeValuesManager in soft mode as the current one for each scenario,
     * then for every event runs the actuator first and evaluates the event second, so the returned
     * list keeps the scenario's order and length.
     */
    private List<BEvent> evaluateRtvs(Scenario run, BProgram bprog, Context ctx) {
        RuntimeValuesManager rtvMgr = new RuntimeValuesManager(ctx, bprog);
        RuntimeValuesManager.setCurrent(rtvMgr);
        RuntimeValuesManager.getCurrent().setSoftMode(true);
        RuntimeValuesActuator rtvAct = new RuntimeValuesActuator();
        List<BEvent> out = new ArrayList<>(run.getLength());
        for (BEvent e : run.getEvents()) {
            rtvAct.actuate(bprog, e);
            out.add(rtvMgr.evaluate(e));
        }
        return out;
    }

    /**
     * Halts with BadRequest when the file exists and overwriting is off; when it exists and
     * overwriting is on, it truncates the file to zero length by opening a non-appending
     * FileWriter. A missing file is left alone, and a null message suppresses the log line.
     */
    private static void validateOverwriteFile(boolean overwriteFile, Path out, String overwriteMessage) {
        if (Files.exists(out) && !overwriteFile) {
            Main.log.error(String.format("File '%s' already exists. Please delete this file or run torrotro again using the --overwrite flag.", out.normalize().toAbsolutePath()));
            Main.halt(ExitCode.BadRequest);
        }
        if (Files.exists(out) && overwriteFile) {
            if (overwriteMessage != null) {
                Main.log.fine(overwriteMessage);
            }
            try {
                new FileWriter(out.toFile(), false).close();
            } catch (IOException e) {
                Main.log.error(String.format("Fail to write script to file: '%s'", out.normalize().toAbsolutePath()));
                Main.halt(ExitCode.ExecutionError);
            }
        }
    }

    /**
     * Pads to ceil(log10(n + 1)) digits: 9 files give 1 digit, 10 give 2 (log10 11 ≈ 1.04), and
     * 100 give 3; a count of zero falls back to 4 digits.
     */
    private String makeFilenameTemplate(int fileCount) {
        int digitCount = (fileCount > 0) ? (int) Math.ceil(Math.log10(fileCount + 1)) : 4;
        return "test_%0" + digitCount + "d." + suffix;
    }

}
