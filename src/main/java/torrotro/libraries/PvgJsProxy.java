/*
 * Gives JavaScript callbacks a way to end an actuation early. Every method always throws, so code
 * after a pvg call in the callback never runs.
 */
package torrotro.libraries;

import torrotro.bprogram.StopActuationException;
import torrotro.libraries.runtimevalues.RuntimeValuesJsProxy;
import torrotro.reports.ActuationSummary;

/**
 * The {@code pvg} object available to a library callback (e.g. a REST or CLI validation function).
 * Its methods end the current actuation with the given result, by throwing a
 * {@link StopActuationException} that the actuators pick up.
 */
public class PvgJsProxy {

    /** Runtime values, as {@code pvg.rtv.set(k,v)} / {@code pvg.rtv.get(k)}. */
    public final RuntimeValuesJsProxy rtv = RuntimeValuesJsProxy.INSTANCE;

    public void success(String message) throws StopActuationException {
        // A success keeps the message as its remarks, while fail passes the message as the failure
        // text.
        ActuationSummary summary = ActuationSummary.success();
        summary.setRemarks(message);
        throw new StopActuationException(summary);
    }

    public void fail(String message) throws StopActuationException {
        throw new StopActuationException(ActuationSummary.fail(message));
    }

    public void error(String message) throws StopActuationException {
        // Wraps the message in a RuntimeException, so the error summary has a cause to carry.
        throw new StopActuationException(ActuationSummary.error(new RuntimeException(message), message));
    }
}
