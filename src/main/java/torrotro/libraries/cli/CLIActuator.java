/*
 * Runs shell commands requested by CLI events of a behavioral program and, when the event carries
 * a JavaScript callback, turns the result into an ActuationSummary. actuate reads the command,
 * timeout, working directory, environment variables and callback from the event data.
 * getProcessObject runs the command through the platform shell, writes its merged stdout and
 * stderr both to a temp file and to the fine log, and waits for it to end. A CliOutputObject then
 * gives the callback the exit code and a reader over that file; the reader is closed when actuate
 * finishes, whatever the outcome.
 */
package torrotro.libraries.cli;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgram;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.TeeOutputStream;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;

import torrotro.Main;
import torrotro.app.AdaptiveOut;
import torrotro.bprogram.Actuator;
import torrotro.bprogram.StopActuationException;
import torrotro.configs.RunOptions;
import torrotro.libraries.PvgJsProxy;
import torrotro.reports.ActuationSummary;
import torrotro.reports.LoggerArtifact;
import torrotro.util.EnvironmentUtils;
import torrotro.util.StreamConnector;

public class CLIActuator implements Actuator {

    /**
     * Supplies the project path that working directories are resolved against.
     */
    private final RunOptions runOptions;

    public CLIActuator(RunOptions runOptions) {
        this.runOptions = runOptions;
    }

    @Override
    public Optional<ActuationSummary> actuate(BProgram bp, BEvent event) throws StopActuationException {
        // Stays empty for events that are not CLI events, and also for CLI events with no
        // callback, even after the command has run.
        Optional<ActuationSummary> result = Optional.empty();
        if (CLILibrary.isCliEvent(event)) {
            // Declared outside the try so that the catch, finally and remark steps can use them;
            // they stay null when a failure comes before they are set.
            LoggerArtifact outputArtifact = null;
            CliOutputObject cliOutputObject = null;
            Optional<String> workingDirOptional = Optional.empty();
            try {
                // Event data that is not a NativeObject throws ClassCastException here, which the
                // catch turns into an error summary.
                var eventData = (NativeObject) event.getData();
                var command = getCommand(eventData);
                // A missing or non-numeric value fails here and ends as an error summary; intValue
                // truncates, so 1500.9 becomes 1500.
                var waitForInMilliseconds = ((Number) eventData.get("waitForInMilliseconds")).intValue();
                workingDirOptional = eventData.containsKey("workingDir") ? Optional.of(eventData.get("workingDir").toString()) : Optional.empty();
                // When no workingDir is given, the command runs in the project path; a relative
                // workingDir is taken from there too.
                Path workingDir = workingDirOptional.map(runOptions.getProjectPath()::resolve).orElse(runOptions.getProjectPath());
                Optional<Object> environmentVariablesOptional = eventData.containsKey("environmentVariables") ? Optional.of(eventData.get("environmentVariables")) : Optional.empty();
                // Only a NativeObject becomes variables; any other value gives an empty map, and
                // keys are turned into strings with String.valueOf.
                Map<String, Object> environmentVariables = environmentVariablesOptional.map(envs -> {
                        Map<String, Object> variables = new HashMap<>();
                        if (envs instanceof NativeObject nativeObject) {
                            nativeObject.forEach((key, value) -> variables.put(String.valueOf(key), value));
                        }
                        return variables;
                    })
                    .orElse(Map.of());

                Main.log.fine("Executing command: " + command);

                Path fileOutput = Files.createTempFile("cliOutput", ".txt");
                // The file is kept until the JVM exits because the output artifact points to it.
                fileOutput.toFile().deleteOnExit();
                cliOutputObject = getProcessObject(
                    fileOutput, command, waitForInMilliseconds, workingDir, environmentVariables
                );
                // The artifact is made only after the command ends, so a timeout leaves the error
                // summary without output.
                outputArtifact = new LoggerArtifact("Cli Output", fileOutput, "text/plain");
                Main.log.fine("Exit value: " + cliOutputObject.getExitCode());

                // Optionally invoke callbacks and add their outcome to the actuation result.
                var callback = eventData.get("callback");
                if (callback != null) {
                    var callbackFunction = (BaseFunction) callback;

                    // The fresh scope adds pvg and is chained to the callback's own parent, so the
                    // callback still sees its closure variables; the callback's parent is replaced
                    // by this scope from then on.
                    Scriptable scope = Actuator.getNewScope(bp);
                    scope.put("pvg", scope, new PvgJsProxy());
                    scope.setParentScope(callbackFunction.getParentScope());
                    callbackFunction.setParentScope(scope);
                    // Relies on a Rhino context already being entered on this thread; the callback
                    // gets the CliOutputObject as its only argument.
                    var callbackValue = callbackFunction.call(Context.getCurrentContext(), scope, callbackFunction, new Object[]{
                            cliOutputObject
                    });
                    // true gives success, false gives fail, and any other return value, undefined
                    // included, gives ok; all three carry the output artifact.
                    if (callbackValue != null && callbackValue instanceof Boolean) {
                        if (Boolean.TRUE.equals(callbackValue)) {
                            var successResult = ActuationSummary.success();
                            successResult.add(outputArtifact);
                            result = Optional.of(successResult);
                        } else {
                            var fail = ActuationSummary.fail("Commandline validation callback returned false.");
                            fail.add(outputArtifact);
                            result = Optional.of(fail);
                        }
                    } else {
                        var okResult = ActuationSummary.ok();
                        okResult.add(outputArtifact);
                        result = Optional.of(okResult);
                    }
                }
            } catch (Exception e) {
                // Actuator.handlePvgStopActuation is tried first; if it returns nothing, the
                // exception becomes an error summary with whatever artifact exists.
                var actSumOpt = Actuator.handlePvgStopActuation(e, outputArtifact);
                if (actSumOpt.isPresent()) {
                    result = actSumOpt;
                } else {
                    var error = ActuationSummary.error(e);
                    error.add(outputArtifact);
                    result = Optional.of(error);
                }
            } finally {
                // The callback has read what it needs; the reader on the output file is released.
                IOUtils.closeQuietly(cliOutputObject);
            }
            // This runs after the catch, so error summaries also get the working-directory remark.
            if (workingDirOptional.isPresent() && result.isPresent()) {
                result.get().setRemarks("working directory: " + workingDirOptional.get());
            }
        }
        return result;
    }

    private static String getCommand(NativeObject data) {
        var commandObject = data.get("command");
        // Rhino strings built by concatenation are CharSequence but not String, so they are turned
        // into a Java String here.
        if (commandObject instanceof CharSequence commandText) {
            return String.valueOf(commandText);
        }
        // Thrown inside actuate's try, so a non-string command ends as an error summary.
        throw new IllegalArgumentException("Command should be string");
    }

    @Override
    public void clean() { }

    private CliOutputObject getProcessObject(Path fileOutput, String command, int waitForInMillis, Path workingDirectory, Map<String, Object> environmentVariables) throws IOException, InterruptedException, StopActuationException { // multiple piped commands
        // The shell runs the whole command, pipes included: splitting at "|" broke quoted pipes
        // such as grep -E 'a|b'.
        var pipelineCommands = new String[]{command};
        List<ProcessBuilder> builders = new LinkedList<>();
        for (var cmd : pipelineCommands) {
            // The event's variables are laid over the environment the builder inherits, with every
            // value turned into a string; stderr is merged into stdout.
            var processBuilder = new ProcessBuilder(EnvironmentUtils.getShellCommand(cmd.trim()))
                .redirectErrorStream(true)
                .directory(workingDirectory.toFile());
            var environment = processBuilder.environment();
            environmentVariables.forEach((key, value) -> environment.put(key, String.valueOf(value)));
            builders.add(processBuilder);
        }

        // With one builder the pipeline holds a single process, which is also the last process
        // read below.
        List<Process> processes = ProcessBuilder.startPipeline(builders);

        // Get the content of last process
        var lastProcess = processes.get(processes.size() - 1);
        InputStream processStdOut = lastProcess.getInputStream();
        var fileOutputStream = new FileOutputStream(fileOutput.toFile());
        // The tee writes the output both to the file the callback reads and to the fine log.
        OutputStream loggingOut = new TeeOutputStream(fileOutputStream, Main.log.asStream(AdaptiveOut.Level.Fine));
        var streamConnector = new StreamConnector(processStdOut, loggingOut);
        streamConnector.start();
        // Each wait uses the same limit, so together they can take up to twice
        // waitForInMilliseconds. A command still running at the limit is killed, with all that
        // its shells started, and reported as an error.
        if (!lastProcess.waitFor(waitForInMillis, TimeUnit.MILLISECONDS)) {
            // Descendants are killed first, while the shells are still their parents and can still
            // find them.
            processes.forEach(p -> p.descendants().forEach(ProcessHandle::destroyForcibly));
            processes.forEach(Process::destroyForcibly);
            // The file is closed before the timeout is thrown so the output stream is released on
            // this path too.
            fileOutputStream.close();
            throw new IOException("Command did not end within " + waitForInMillis + " ms: " + command);
        }
        // Waiting for the copy lets the file hold the whole output before it is closed and handed
        // to the reader.
        streamConnector.await(waitForInMillis, TimeUnit.MILLISECONDS);
        fileOutputStream.close();
        return new CliOutputObject(lastProcess, fileOutput);
    }

    /**
     * Passed to the callback, where Rhino maps the getters to the exitCode and hasNextLine
     * properties.
     */
    public static class CliOutputObject implements Closeable {
        private final int exitCode;
        private final BufferedReader reader;

        public CliOutputObject(Process process, Path path) throws StopActuationException {
            // This is the last process's exit code only; getProcessObject has waited for it to end.
            exitCode = process.exitValue();
            try {
                this.reader = new BufferedReader(new FileReader(path.toFile()));
            } catch (FileNotFoundException e) {
                Main.log.error("Fail read cli output from file: " + path.toAbsolutePath().normalize());
                var summary = ActuationSummary.error(e);
                // This exception leaves getProcessObject and reaches actuate's catch, where
                // handlePvgStopActuation can use its summary.
                throw new StopActuationException(summary); // Finish this actuation by error
            }
        }

        public int getExitCode() {
            return exitCode;
        }

        public String nextLines() {
            if (reader == null) {
                return null;
            }
            // Reads every remaining line and joins them with "\n", leaving the reader at the end
            // of the file.
            return reader.lines().collect(Collectors.joining("\n"));
        }

        public String nextLine() {
            try {
                // Returns null once the end of the file is reached or a read fails.
                return reader.readLine();
            } catch (IOException e) {
                Main.log.warn("Error while reading line because: " + e.getMessage()).logError(e);
                return null;
            }
        }

        public boolean getHasNextLine() {
            try {
                // For a file reader this is true while unread bytes remain, so it can drive a loop
                // over nextLine.
                return reader.ready();
            } catch (IOException e) {
                Main.log.warn("Error while verifying there is more line because: " + e.getMessage()).logError(e);
                return false;
            }
        }

        @Override
        public void close() throws IOException {
            reader.close();
        }
    }
}
