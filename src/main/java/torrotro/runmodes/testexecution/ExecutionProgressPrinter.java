/*
 * Logs start, end and halt of a running b-program at fine level and failed assertions as warnings
 * with their message; every other listener callback does nothing.
 */
package torrotro.runmodes.testexecution;

import il.ac.bgu.cs.bp.bpjs.execution.listeners.BProgramRunnerListenerAdapter;
import il.ac.bgu.cs.bp.bpjs.model.BProgram;
import il.ac.bgu.cs.bp.bpjs.model.SafetyViolationTag;

import torrotro.Main;

/**
 * Logs the progress of a live b-program run.
 */
public class ExecutionProgressPrinter extends BProgramRunnerListenerAdapter {

    @Override
    public void started(BProgram bp) {
        Main.log.fine("B-Program started");
    }

    @Override
    public void ended(BProgram bp) {
        Main.log.fine("B-Program ended");
    }

    @Override
    public void halted(BProgram bp) {
        Main.log.fine("B-Program halted");
    }

    @Override
    public void assertionFailed(BProgram bp, SafetyViolationTag theFailedAssertion) {
        Main.log.warn("B-Program assertion failed: " + theFailedAssertion.getMessage());
    }
}
