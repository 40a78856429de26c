/*
 * Runs a depth-first verification of a behavioral program and writes an HTML report of the
 * violations it finds. The verifier reports each violation to a nested listener, which turns it
 * into plain maps of strings, lists and nested maps, and stops the search after a fixed number of
 * violations. When the collected list is not empty, the maps go into a FreeMarker data model, the
 * report is rendered, and the run halts with a test-failure exit code. The JavaScript payloads of
 * events are converted inside an entered Rhino context.
 */
package torrotro.runmodes;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import il.ac.bgu.cs.bp.bpjs.analysis.DfsBProgramVerifier;
import il.ac.bgu.cs.bp.bpjs.analysis.ExecutionTrace;
import il.ac.bgu.cs.bp.bpjs.analysis.violations.DeadlockViolation;
import il.ac.bgu.cs.bp.bpjs.analysis.violations.LivenessViolation;
import il.ac.bgu.cs.bp.bpjs.analysis.violations.Violation;
import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgram;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;

import torrotro.Main;
import torrotro.TorrotroException;
import torrotro.app.ExitCode;
import torrotro.configs.Config;
import torrotro.configs.RunOptions;
import torrotro.util.DateTimeUtils;
import torrotro.util.Range;
import torrotro.util.ResourceUtils;

public class VerificationMode implements RunMode {

    public static final String DEFAULT_OUTPUT_NAME = "VerificationReport.html";
    /**
     * Cap on collected violations: the listener's return value turns false once the list reaches
     * this size, which tells the verifier not to keep searching.
     */
    private static final int MAX_VIOLATIONS = 10;
    private final BProgram bprog;
    /**
     * Set only when the verifier reported at least one violation; read through hasViolations().
     */
    private boolean violationsFound;

    public VerificationMode(BProgram bprog) {
        this.bprog = bprog;
    }

    @Override
    public void go(RunOptions options) throws TorrotroException {
        Main.log.swapStage("VERIFY");

        Integer maxDepth = options.get(Config.Keys.ANALYZE_MAX_DEPTH, Integer.class);
        Main.log.info("Max DFS depth: " + maxDepth);

        // The report goes under the project's reports location unless the options give another
        // destination file.
        Path defaultOutputPath = options.getLocation(RunOptions.ProjectLocation.Reports).resolve(DEFAULT_OUTPUT_NAME);
        Path outFile = options.getDestinationFilePath(defaultOutputPath);
        RunMode.handleOutputDirectory(defaultOutputPath, outFile);

        DfsBProgramVerifier vfr = new DfsBProgramVerifier();
        vfr.setMaxTraceLength(maxDepth + 1); // the verifier counts states, one more than events
        // The listener keeps a reference to this instance so it can call convertViolationToMap,
        // which needs the model and Rhino helpers here.
        VerifierListener violationCollector = new VerifierListener(this);
        vfr.setProgressListener(violationCollector);

        // Any exception here, including I/O or template errors from writing the report, is
        // rethrown as a TorrotroException that keeps the original cause.
        try {
            vfr.verify(bprog);
            if (violationCollector.violations.isEmpty()) {
                Main.log.info("No violations found.");
            } else {
                violationsFound = true;
                Main.log.info(String.format("Found %,d violation(s).", violationCollector.violations.size()));
                // A report is written only when violations exist; a clean run produces no file.
                writeHtmlReport(outFile, violationCollector.violations, options);
                Main.log.info("Verification report written to " + outFile.toAbsolutePath().normalize());
                Main.halt(ExitCode.TestFailuresFound, false);
            }
        } catch (Exception e) {
            throw new TorrotroException("Error during verification because: " + e.getMessage(), e);
        }

    }

    public boolean hasViolations() {
        return violationsFound;
    }

    private static class VerifierListener implements DfsBProgramVerifier.ProgressListener {

        private final VerificationMode owner;
        final List<Map<String, Object>> violations = new ArrayList<>();

        VerifierListener(VerificationMode owner) {
            this.owner = owner;
        }

        @Override
        public boolean violationFound(Violation violation, DfsBProgramVerifier vfr) {
            violations.add(owner.convertViolationToMap(violation));
            // Example: adding the 10th violation gives size 10, so the result is false and the
            // search ends with 10 entries.
            return violations.size() < MAX_VIOLATIONS;
        }
    }

    private void writeHtmlReport(Path outFile, List<Map<String,Object>> violationMaps, RunOptions options) throws IOException, TemplateException {
        // The template path below is resolved against the configuration built here.
        final Configuration ftlCfg = ResourceUtils.createFreeMarkerConfiguration("");

        final Template template = ftlCfg.getTemplate("templates/verification/verificationReport.ftl");

        Map<String, Object> dataModel = new HashMap<>();
        dataModel.put("violations", violationMaps);
        dataModel.put("modelName", bprog.getName());
        dataModel.put("modelPath", options.getProjectPath().normalize().toAbsolutePath());
        // Absent option means false.
        dataModel.put("offline", options.getBoolean(Config.Keys.LOGS_OFFLINE).orElse(false));
        dataModel.put("timestamp", LocalDateTime.now().format(DateTimeUtils.DATE_TIME_FORMATTER));
        dataModel.put("charset", StandardCharsets.UTF_8.name());

        // Files.newBufferedWriter with no open options creates or truncates the file;
        // try-with-resources closes it even if rendering fails.
        try (Writer out = Files.newBufferedWriter(outFile, StandardCharsets.UTF_8)) {
            template.process(dataModel, out);
        }
    }

    /**
     * Builds the per-violation entry the template reads: description, category and nodes always,
     * plus lasso and cycleRange for liveness violations only.
     */
    private Map<String, Object> convertViolationToMap(Violation violation) {
        Map<String, Object> map = new HashMap<>();
        map.put("description", violation.decsribe());
        map.put("category", categorize(violation));

        ExecutionTrace trace = violation.getCounterExampleTrace();
        // A trace without nodes becomes an empty list, so the template always gets a list.
        map.put("nodes", trace.getNodes() != null
                ?   trace.getNodes().stream().map(this::convertNodeToMap).collect(Collectors.toList())
                :   Collections.emptyList());

        if (violation instanceof LivenessViolation) {
            LivenessViolation livenessViolation = (LivenessViolation) violation;
            map.put("lasso", livenessViolation.getCycleToIndex());
            // Example: a cycle back to index 3 in a trace of 7 states gives Range(3, 7).
            map.put("cycleRange", new Range(livenessViolation.getCycleToIndex(), trace.getStateCount()));
        }

        return map;
    }

    /**
     * Liveness is checked first; every type other than liveness and deadlock is labelled "safety".
     */
    private String categorize(Violation violation) {
        if (violation instanceof LivenessViolation) {
            return "liveness";
        } else if (violation instanceof DeadlockViolation) {
            return "deadlock";
        } else {
            return "safety";
        }
    }

    private Map<String,Object> convertNodeToMap(ExecutionTrace.Entry entry) {
        Map<String, Object> map = new HashMap<>();
        // A trace entry without an event maps to null under "event".
        map.put("event", entry.getEvent().map(this::convertEventToMap).orElse(null));
        return map;
    }

    private Map<String,Object> convertEventToMap(BEvent event) {
        Map<String, Object> map = new HashMap<>();
        map.put("name", event.getName());

        Object data = event.getData();
        if (data == null) {
            map.put("data", null);
        } else {
            // The conversion runs inside an entered Rhino context; exit in finally keeps enter and
            // exit paired on this thread even if conversion throws.
            Context.enter();
            try {
                map.put("data", convertJsObjectToJava(data));
            } finally {
                Context.exit();
            }
        }
        return map;
    }

    /**
     * Recursive: a NativeObject becomes a map with string keys and converted values; anything else
     * becomes its JavaScript string form. Example: {a:"x", b:{c:true}} gives {"a":"x",
     * "b":{"c":"true"}}.
     */
    private Object convertJsObjectToJava(Object jsObject) {
        if (jsObject instanceof NativeObject) {
            NativeObject nativeObject = (NativeObject) jsObject;
            Map<String, Object> result = new HashMap<>();
            for (Object id : nativeObject.getIds()) {
                String key = id.toString();
                // Integer-like keys live in indexed slots, which a string lookup misses.
                Object value = id instanceof Integer index ? nativeObject.get(index, nativeObject) : nativeObject.get(key, nativeObject);
                result.put(key, convertJsObjectToJava(value));
            }
            return result;
        } else {
            return Context.toString(jsObject);
        }
    }

}
