/*
 * A writer that renders a state space to a buffered writer; GraphvizStateSpaceWriter emits it as
 * DOT.
 */
package torrotro.reports;

import java.io.BufferedWriter;
import java.io.IOException;

import torrotro.spacegraph.BProgramStateSpace;

/**
 * Writes a state space in some format.
 */
public interface BProgramStateSpaceWriter {

    void write(BProgramStateSpace space, BufferedWriter out) throws IOException;
}
