/*
 * Keeps the ordered list of actuators and a failed-test flag for the current test, and subclasses
 * decide in eventSelected how each event reaches the actuators. setup must run before each test
 * and clean after it. Only setup resets the flag, and it prepares the reporter before any
 * actuator.
 */
package torrotro.runmodes.testexecution;

import il.ac.bgu.cs.bp.bpjs.execution.listeners.BProgramRunnerListenerAdapter;
import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgram;

import java.util.ArrayList;
import java.util.List;

import torrotro.Main;
import torrotro.bprogram.Actuator;
import torrotro.configs.RunOptions;
import torrotro.reports.reporterV2.SuiteExecutionReporter;

/**
 * Hands each selected event to the actuators, in the order they were added. Listens to a
 * BProgramRunner in random runs; file and log runs call eventSelected directly.
 */
public abstract class ActuationHandler extends BProgramRunnerListenerAdapter {
    private final SuiteExecutionReporter suiteExecutionReporter;
    /**
     * The order of addition is the order in which actuators are set up and cleaned.
     */
    private final List<Actuator> actuators = new ArrayList<>();
    private boolean failedTestMode = false;

    protected ActuationHandler(SuiteExecutionReporter suiteExecutionReporter) {
        this.suiteExecutionReporter = suiteExecutionReporter;
    }

    @Override
    public abstract void eventSelected(BProgram bProgram, BEvent bEvent);

    public SuiteExecutionReporter getSuiteExecutionReporter() {
        return suiteExecutionReporter;
    }

    public void addActuator(Actuator actuator) {
        actuators.add(actuator);
    }

    public List<Actuator> getActuators() {
        // Returns the live list, so additions through it reach the handler.
        return actuators;
    }

    public boolean isFailedTestMode() {
        return failedTestMode;
    }

    public void setFailedTestMode(boolean failedTestMode) {
        this.failedTestMode = failedTestMode;
    }

    /**
     * Prepares a new test: leaves failed-test mode and sets every actuator up.
     */
    public void setup(RunOptions options) {
        // Reset first, so a failure in the previous test does not carry into this one.
        setFailedTestMode(false);
        // The reporter is prepared before any actuator's setup runs.
        suiteExecutionReporter.setupActuator();
        for (Actuator actuator : actuators) {
            // A failed setup is only logged as a warning; the rest of the actuators are still set
            // up.
            actuator.setup(options)
                    .filter(s -> s.notOk())
                    .ifPresent(s -> Main.log.warn(String.format("Setup of %s: %s",
                            actuator.getClass().getSimpleName(), s.getResult().getMessage())));
        }
    }

    /**
     * Lets every actuator release what it allocated for the test.
     */
    public void clean() {
        actuators.forEach(Actuator::clean);
    }
}
