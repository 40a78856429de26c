/*
 * Writes script lines straight to an output file through a buffered writer instead of holding them
 * in memory. Lines appear in the file in the order they are appended or included; there is no
 * header section. The constructor opens the file, and close() must be called so that buffered text
 * reaches it. The script number is only stored for callers.
 */
package torrotro.runmodes;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import torrotro.Main;
import torrotro.app.ExitCode;

/**
 * basically the same function as Script builder
 * but not to store the lines in object memory
 * to avoid out of memory
 */
public class SingleScriptBuilder implements Closeable
{
    private final Path projectPath;
    /**
     * Stays 0 until updateScriptNumber is called.
     */
    private int scriptNumber;
    private final BufferedWriter writer;
    public SingleScriptBuilder(Path anOutput, Path aProjectPath) throws IOException
    {
        // CREATE with TRUNCATE_EXISTING either makes a new file or empties an existing one, so
        // earlier contents are always replaced.
        writer = Files.newBufferedWriter(anOutput, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        projectPath = aProjectPath;
    }

    public int getScriptNumber()
    {
        return scriptNumber;
    }

    public void updateScriptNumber(int scriptNumber)
    {
        this.scriptNumber = scriptNumber;
    }

    public SingleScriptBuilder append(CharSequence aLine)
    {
        return append(aLine, true);
    }

    public SingleScriptBuilder append(CharSequence aLine, boolean newLine)
    {
        try
        {
            // A write failure is logged and not rethrown, and the builder is still returned, so
            // later appends are still attempted.
            this.writer.append(aLine);
            if(newLine) this.writer.append("\n");
        }
        catch ( IOException e)
        {
            Main.log.error("fail to write line: " + aLine);
            Main.log.logError(e);
        }
        return this;
    }

    public void include( CharSequence path ) {
        Path p = Paths.get(path.toString());
        if ( ! p.isAbsolute() ) {
            p = projectPath.resolve(p);
        }

        if ( ! Files.exists(p) ) {
            Main.log.error("Included file not found: " + p);
            Main.halt(ExitCode.ModelIntegrity);
        }

        try {
            // Each included line is written followed by "\n", because readAllLines drops the
            // original terminators.
            Files.readAllLines(p, StandardCharsets.UTF_8).forEach(this::append);
        } catch (IOException ex) {
            Main.log.error("Error readling lines from " + p).logError(ex);
            Main.halt(ExitCode.IOError);
        }
    }

    @Override
    public void close() throws IOException
    {
        // Closing the writer flushes its buffer; without it, the last lines may never reach the
        // file.
        writer.close();
    }
}
