/*
 * Reports a project with no model source, naming its absolute path and where each source kind (js,
 * bpmn, combi) belongs.
 */
package torrotro.bprogram;

import torrotro.TorrotroException;

/**
 * A project directory that holds no model source at all.
 */
public class MissingSourceFilesException extends TorrotroException {

    public MissingSourceFilesException(String projectAbsolutePath) {
        super("No source files found in " + projectAbsolutePath
                + ": add *.js to spec/js, *.bpmn to spec/bpmn or *.combi to spec/combies");
    }
}
