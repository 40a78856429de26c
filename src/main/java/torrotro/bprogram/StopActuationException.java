/*
 * An exception that stops an actuation and carries its summary, for the code that catches it to
 * report; the summary's result appears in the message.
 */
package torrotro.bprogram;

import torrotro.TorrotroException;
import torrotro.reports.ActuationSummary;

/**
 * Ends an actuation early with the given summary.
 */
public class StopActuationException extends TorrotroException {
    private final ActuationSummary actuationSummary;

    public StopActuationException(ActuationSummary actuationSummary) {
        super("Actuation stopped: " + actuationSummary.getResult());
        this.actuationSummary = actuationSummary;
    }

    public ActuationSummary getActuationSummary() {
        return actuationSummary;
    }
}
