/*
 * Counts the events the runner selects and asks it to halt once the count reaches the limit.
 */
package torrotro.runmodes.testexecution;

import il.ac.bgu.cs.bp.bpjs.execution.BProgramRunner;
import il.ac.bgu.cs.bp.bpjs.execution.listeners.BProgramRunnerListenerAdapter;
import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgram;

/**
 * Halts the runner once it selected maxEvents events. A limit of 0 or less means no limit.
 */
public class LimitEventNumberListener extends BProgramRunnerListenerAdapter {
    private final int maxEvents;
    private final BProgramRunner runner;
    private int count = 0;

    public LimitEventNumberListener(int maxEvents, BProgramRunner runner) {
        this.maxEvents = maxEvents;
        this.runner = runner;
    }

    @Override
    public void eventSelected(BProgram bp, BEvent theEvent) {
        count++;
        // With maxEvents 3, the third event makes count 3 and halts the runner. count is never
        // reset, so it spans the listener's whole lifetime.
        if (maxEvents > 0 && count >= maxEvents) {
            runner.halt();
        }
    }
}
