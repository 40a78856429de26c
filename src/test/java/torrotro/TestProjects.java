/*
 * Builds throwaway projects and launches the program's entry point in a child JVM with the current
 * Java home and class path. The child gets the given standard input, and its merged output and
 * exit code are collected into an Outcome. run is the usual entry point; it puts the batch and
 * no-colour flags before the caller's arguments.
 */
package torrotro;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: lays out small projects on disk and runs the program on them as a user would,
 * in a JVM of its own, so the exit code and the printed output can be checked.
 */
public final class TestProjects {

    public record Outcome(int exitCode, String output) {}

    private TestProjects() {}

    /** Writes a project with {@code config/provengo.yml} and the given files (path relative to the root → content). */
    public static Path project(Path root, Map<String, String> files) throws IOException {
        // The configuration file is written first, so a files entry with the same path replaces
        // it.
        write(root.resolve("config/provengo.yml"), "version: 1\n");
        for (Map.Entry<String, String> f : files.entrySet()) {
            write(root.resolve(f.getKey()), f.getValue());
        }
        return root;
    }

    public static void write(Path file, String content) throws IOException {
        // Parent folders are created as needed, so nested paths such as spec/js/model.js work on
        // an empty root.
        Files.createDirectories(file.getParent());
        Files.writeString(file, content, StandardCharsets.UTF_8);
    }

    /** Runs {@code torrotro.Main} with {@code args} in {@code workDir}, in batch mode without colour. */
    public static Outcome run(Path workDir, String... args) throws IOException, InterruptedException {
        List<String> all = new ArrayList<>(List.of("--batch-mode", "--no-color"));
        all.addAll(List.of(args));
        return runWith(workDir, Map.of(), "", all.toArray(String[]::new));
    }

    /** Runs {@code torrotro.Main} with exactly {@code args}, extra environment variables and {@code stdin} as its input. */
    public static Outcome runWith(Path workDir, Map<String, String> env, String stdin, String... args)
            throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "torrotro.Main"));
        cmd.addAll(List.of(args));
        // Standard error is merged into standard output, so Outcome.output holds both streams.
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(workDir.toFile()).redirectErrorStream(true);
        pb.environment().putAll(env);
        Process p = pb.start();
        // Closing the child's input right after writing lets it see end of input; an empty string
        // gives it an empty stdin at once.
        try (var in = p.getOutputStream()) {
            in.write(stdin.getBytes(StandardCharsets.UTF_8));
        }
        // The output is drained before waiting, so a child that prints a lot cannot stall on a
        // full pipe.
        byte[] out = p.getInputStream().readAllBytes();
        // The child gets up to five minutes before it is killed.
        if (!p.waitFor(5, TimeUnit.MINUTES)) {
            p.destroyForcibly();
        }
        return new Outcome(p.exitValue(), new String(out, StandardCharsets.UTF_8));
    }
}
