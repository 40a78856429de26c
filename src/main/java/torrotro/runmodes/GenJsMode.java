/*
 * Prints the b-program's source for the gen-js mode, either to standard output or to a file at the
 * destination adjusted to the project. Any I/O or runtime failure surfaces as one
 * TorrotroException that carries the cause.
 */
package torrotro.runmodes;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import torrotro.Main;
import torrotro.TorrotroException;
import torrotro.bprogram.TorrotroBProgram;
import torrotro.configs.RunOptions;

/**
 * Writes the b-program's assembled JavaScript source, libraries included, to the output file,
 * or to standard output when no output file is given.
 */
public class GenJsMode implements RunMode {

    private final TorrotroBProgram bprog;

    public GenJsMode(TorrotroBProgram bprog) {
        this.bprog = bprog;
    }

    @Override
    public void go(RunOptions options) throws TorrotroException {
        Main.log.swapStage("GEN-JS");
        Optional<Path> destination = options.getDestination();
        try {
            if (destination.isEmpty()) {
                // This writer is flushed but never closed, since closing it would also close
                // System.out.
                PrintWriter out = new PrintWriter(new OutputStreamWriter(System.out, StandardCharsets.UTF_8));
                bprog.printSource(out);
                out.flush();
            } else {
                Path outFile = options.adjustPathToProject(destination.get());
                // The same adjusted path is passed for the directory handling and then used for
                // writing.
                RunMode.handleOutputDirectory(outFile, outFile);
                // try-with-resources closes the file even when printSource throws.
                try (PrintWriter out = new PrintWriter(Files.newBufferedWriter(outFile, StandardCharsets.UTF_8))) {
                    bprog.printSource(out);
                }
                Main.log.info("Source written to " + outFile);
            }
        } catch (IOException | RuntimeException e) {
            // Runtime failures are wrapped too, so callers handle one exception type.
            throw new TorrotroException("Error writing the b-program source: " + e.getMessage(), e);
        }
    }
}
