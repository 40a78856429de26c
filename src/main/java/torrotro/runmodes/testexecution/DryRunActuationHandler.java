package torrotro.runmodes.testexecution;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgram;

import torrotro.Main;
import torrotro.libraries.runtimevalues.RuntimeValuesManager;
import torrotro.reports.reporterV2.SuiteExecutionReporter;

/**
 * An handler for use in the context of {@link BProgramRunnerListener}, that just
 * hands an event selected not performing any real actuation.
 */
public class DryRunActuationHandler extends ActuationHandler {

    /**
     * Ensures the dry-mode notice is logged only once per handler.
     */
    private boolean isDryModeMessagePrinted = false;
    /**
     * Constructs a new {@link DryRunActuationHandler}.
     */
    public DryRunActuationHandler(SuiteExecutionReporter suiteExecutionReporter) {
        super(suiteExecutionReporter);
    }

    @Override
    public void eventSelected(BProgram bProgram, BEvent bEvent) {
        // Evaluated so the report shows resolved values, as in a real run.
        bEvent = RuntimeValuesManager.getCurrent().evaluate(bEvent);

        getSuiteExecutionReporter().eventSelected(bEvent, bProgram.getGlobalScope());

        if(!isDryModeMessagePrinted) {
            Main.log.info("Dry mode, skipping actuation");
            isDryModeMessagePrinted = true;
        }
        // Every event is reported as skipped, and no actuator is ever called.
        getSuiteExecutionReporter().actuationSkipped(bEvent);
    }
}
