/*
 * Turns each .bpmn file found directly in the project's BPMN source folder into a string build
 * stage of generated JavaScript. detectAndLoad locates the folder and reads the auto-start names
 * from configuration, and getBuildStages sends each matching file through loadBpmnFile.
 * loadBpmnFile parses the XML with Activiti's converter in readBpmnFile and has BpmnCompiler write
 * the processes into the same code buffer. The static counter is shared by every call and only
 * goes up, so each non-empty file gets its own JS variable for the life of the class.
 */
package torrotro.libraries.bpmn;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.activiti.bpmn.converter.BpmnXMLConverter;
import org.activiti.bpmn.model.BpmnModel;
import org.activiti.engine.impl.util.io.InputStreamSource;

import torrotro.Main;
import torrotro.app.ExitCode;
import torrotro.bprogram.Actuator;
import torrotro.bprogram.TorrotroBProgram;
import torrotro.bprogram.TorrotroBProgramBuilder;
import torrotro.configs.Config;
import torrotro.configs.RunOptions;
import torrotro.libraries.TorrotroLibrary;
import torrotro.util.JsUtils;

public class BpmnLibrary implements TorrotroLibrary {

    public static final String BPMN_LIB = "bpmn";
    private static final BpmnLibrary INSTANCE = new BpmnLibrary();

    private static int counter = 1; // used to create unique valid JS variable name for each bpmn, under same BProgram.

    public static BpmnLibrary instance() {
        return INSTANCE;
    }

    @Override
    public String getName() {
        return BPMN_LIB;
    }

    @Override
    public String getAssociatePhrase() {
        return "Bpmn.";
    }

    @Override
    public List<String> getCodeResources() {
        return List.of("libs/bpmn.js");
    }

    @Override
    public void preProcess(TorrotroBProgram aBProg) {}

    @Override
    public Optional<Actuator> getActuator(RunOptions runOptions) {
        // This library only generates code; it has nothing to actuate at run time.
        return Optional.empty();
    }

    @Override
    public List<TorrotroBProgramBuilder.BuildStage> detectAndLoad(RunOptions runOptions) {
        var bpmnPath = runOptions.getLocation(RunOptions.ProjectLocation.BpmnSourceFiles);
        // A project without the BPMN folder gets no stages, so the library adds nothing to the
        // program.
        if (!Files.exists(bpmnPath)) {
            return List.of();
        }
        // example for autoStartGraphs: ["myProcess.bpmn", "graph2.bpmn"]
        var autoStartGraphs = getAutoStartGraphs(runOptions);
        return getBuildStages(bpmnPath, autoStartGraphs);
    }

    /**
     * Files.list is not recursive, so .bpmn files in subfolders are not loaded; the extension test
     * ignores case.
     */
    protected List<TorrotroBProgramBuilder.BuildStage> getBuildStages(Path bpmnPath, List<String> autoStartGraphs) {
        try (Stream<Path> dirFiles = Files.list(bpmnPath)) {
            List<TorrotroBProgramBuilder.BuildStage> bpmnBuildStage = dirFiles
                .filter(p -> p.getFileName().toString().toLowerCase().endsWith(".bpmn"))
                .filter(f -> Files.isRegularFile(f))
                .map(filePath -> {
                    try {
                        // The match is on the bare file name, ignoring case, so "myProcess.bpmn"
                        // in the config starts "MyProcess.BPMN".
                        boolean autoStart = autoStartGraphs.stream()
                            .anyMatch(k -> k.equalsIgnoreCase(filePath.getFileName().toString()));
                        var compiledBpmnCode = loadBpmnFile(filePath, autoStart);
                        return new TorrotroBProgramBuilder.StringStage("generated bpmn source", compiledBpmnCode);
                    } catch (Throwable e) {
                        // Any failure in one file, Errors included, aborts the whole collect, so
                        // no partial stage list is returned.
                        throw new RuntimeException("While loading BPMN file: " + e.getMessage(), e);
                    }
                })
                .collect(Collectors.toList());

            // if detected any bpmn file, adds a 'magic' summon for loading the bpmn lib.
            if (!bpmnBuildStage.isEmpty()) {
                // The summon goes in at index 0 so the bpmn library is loaded before any generated
                // code that calls Bpmn(...).
                bpmnBuildStage.add(0,
                                   new TorrotroBProgramBuilder.StringStage("add bpmn library", "/* @Provengo summon bpmn */"));
            }
            return bpmnBuildStage;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private List<String> getAutoStartGraphs(RunOptions runOptions) {
        var autoStart = runOptions.getOptional(Config.Keys.BPMN_AUTO_START, Object.class);
        if (autoStart.isPresent()) {
            // A single name is wrapped, so "a.bpmn" and ["a.bpmn"] behave the same.
            if (autoStart.get() instanceof CharSequence) {
                return List.of(autoStart.get().toString());
            } else if (autoStart.get() instanceof List<?>) {
                return (List<String>) autoStart.get();
            } else {
                Main.log.error(
                        Config.Keys.BPMN_AUTO_START.getLabel() +
                                " should be a list of names, or a single name. " +
                                "please update " + Config.Keys.BPMN_AUTO_START.getLabel() + " on conf/provengo.ml file."
                );
                // Any other type, such as a number or a map, stops the run as a model integrity
                // error.
                Main.halt(ExitCode.ModelIntegrity);
            }
        }

        return new ArrayList<>();
    }

    private String loadBpmnFile(Path path, boolean activateGraph) {
        // An empty file produces no code and takes no counter value, so the next file still gets
        // the following number.
        if (path.toFile().length() == 0) {
            return "";
        }

        var fileName = path.getFileName().toString();
        // The name is cut at the first ".bpmn" in any case, so "a.bpmn.bpmn" becomes graph "a" and
        // "B.BPMN" graph "B".
        var graphName = fileName.replaceFirst("(?i)\\.bpmn.*", "");
        // With two non-empty files the first gets bpmn1 and the second bpmn2; the post-increment
        // keeps the number just used.
        var graphJsVariableName = "bpmn" + (counter++);
        // const bpmn<n> = Bpmn('graphName');
        var generatedCode = new StringBuilder("const ")
            .append(graphJsVariableName)
            .append(" = Bpmn(")
            .append(JsUtils.quotedJsString(graphName))
            .append(");\n");

        List<org.activiti.bpmn.model.Process> processes = readBpmnFile(path);

        // Compiles each bpmn process to a js graph, named bpmn<global_counter>
        var compiler = new BpmnCompiler();
        compiler.compileProcesses(graphJsVariableName, processes, generatedCode);

        // Auto start the graph if declared.
        if (activateGraph) {
            // doStart is appended after compilation so the graph is fully built before it starts.
            generatedCode
                .append("\n").append(graphJsVariableName).append(".doStart();\n");
        }

        // Removes the bpmn graph variable.
        generatedCode.append(graphJsVariableName).append(" = undefined;\n");
        // Setting the const to undefined comes last, after the compiled processes and the optional
        // start.
        return generatedCode.toString();
    }

    private List<org.activiti.bpmn.model.Process> readBpmnFile(Path path) {
        try (InputStream initialStream = Files.newInputStream(path)) {
            var converter = new BpmnXMLConverter();
            // Both boolean options of the converter are passed as false.
            BpmnModel bpmnModel = converter.convertToBpmnModel(new InputStreamSource(initialStream), false, false);
            return bpmnModel.getProcesses();
        } catch (IOException e) {
            Main.log.error("Error reading bpmn file " + path.toAbsolutePath().normalize())
                .logError(e);
            Main.halt(ExitCode.IOError);
            // Main.halt is expected to end the run; the empty list only lets the method return a
            // value.
            return List.of();
        }
    }

    @Override
    public void reset() { }
}
