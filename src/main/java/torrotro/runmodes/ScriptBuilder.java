/*
 * Builds a script in memory from two lists: header lines added with prepend and body lines added
 * with append or include. lines() joins them, headers first and then body, into a new list.
 * include reads a file, resolving relative paths against the project path, and appends each of its
 * lines. The name and script number are only stored alongside for callers.
 */
package torrotro.runmodes;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import torrotro.Main;
import torrotro.app.ExitCode;

public class ScriptBuilder {
    /**
     * prepend adds to the end of this list, so header lines keep their call order and all of them
     * come before every body line.
     */
    private final List<String> headerLines = new ArrayList<>();
    private final List<String> body = new ArrayList<>();
    private String name;
    private final int scriptNumber;
    private final Path projectPath;

    public ScriptBuilder( String name, int scriptNumber, Path projectPath ) {
        this.name = name;
        this.scriptNumber = scriptNumber;
        this.projectPath = projectPath;
    }

    public ScriptBuilder append(CharSequence aLine) {
        return append(aLine, true);
    }

    public ScriptBuilder append(CharSequence aLine, boolean newLine) {
        // Only body lines get a trailing "\n"; prepended header lines are stored exactly as given.
        String line = newLine ? aLine + "\n" : aLine.toString();
        body.add( line );
        return this;
    }

    public ScriptBuilder prepend( CharSequence aLine ) {
        headerLines.add( aLine.toString() );
        return this;
    }

    public List<String> lines() {
        // A new list is returned on each call, so changing it does not change the builder's
        // contents.
        ArrayList<String> retVal = new ArrayList<>(headerLines.size() + body.size());
        retVal.addAll(headerLines);
        retVal.addAll(body);

        return retVal;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getScriptNumber() {
        return scriptNumber;
    }

    public void include( CharSequence path ) {
        Path p = Paths.get(path.toString());
        // A relative path such as "lib/a.js" is resolved to projectPath/lib/a.js; absolute paths
        // are used unchanged.
        if ( ! p.isAbsolute() ) {
            p = projectPath.resolve(p);
        }

        if ( ! Files.exists(p) ) {
            Main.log.error("Included file not found: " + p);
            Main.halt(ExitCode.ModelIntegrity);
        }

        try {
            // readAllLines strips line terminators, and append(CharSequence) adds "\n" back to
            // each line.
            Files.readAllLines(p, StandardCharsets.UTF_8).forEach(this::append);
        } catch (IOException ex) {
            Main.log.error("Error readling lines from " + p).logError(ex);
            Main.halt(ExitCode.IOError);
        }
    }
}
