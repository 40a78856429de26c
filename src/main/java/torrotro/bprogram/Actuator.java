package torrotro.bprogram;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgram;

import java.util.Optional;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.WrappedException;

import torrotro.configs.RunOptions;
import torrotro.reports.ActuationSummary;
import torrotro.reports.LoggerArtifact;

/**
 * Used to communicate with an external world via a series of event data
 * structures.
 *
 */
public interface Actuator {

    /**
     * Allowing the actuator to setup itself up before running an entire
     * program.
     * 
     * @return An ActuationSummary object if this setup attempt can be resolved 
     *         immediately (in case of fatal errors, for instance).
     */
    default Optional<ActuationSummary> setup(RunOptions runOptions) {
        // By default, setup reports an ok summary at once instead of an empty Optional.
        return Optional.of(ActuationSummary.ok());
    }

    /**
     * Allow an actuator to clean up any allocated resources at the end of the
     * run.
     */
    void clean();

    /**
     * Actuates the currently selected event.
     *
     * @param program       The full BProram
     * @param event         Currently selected event
     * @return An ActuationSummary object if the actuation attempt is faced with
     *         a significant outcome.
     * @throws StopActuationException If the actuation has to stop.
     */
    public Optional<ActuationSummary> actuate(BProgram program, BEvent event) throws StopActuationException;

    /**
     * A handler for exceptions raised while running in the PVG context.
     *
     * @param e              Exception thrown in programming or initial checks
     * @param loggerArtifact Logger (sort of) data structure.
     * @return The ActuationSummary of a wrapped StopActuationException, or an
     *         empty Optional for any other exception.
     */
    public static Optional<ActuationSummary> handlePvgStopActuation(Exception e, LoggerArtifact loggerArtifact) {
        // Only a StopActuationException wrapped in Rhino's WrappedException counts. One thrown
        // directly, or any other exception, gives an empty Optional.
        if (e instanceof WrappedException && ((WrappedException) e).getWrappedException() instanceof StopActuationException) {
            StopActuationException ste = (StopActuationException) ((WrappedException) e).getWrappedException();
            if (loggerArtifact != null) {
                // The logger artifact is attached to the exception's summary before it is
                // returned. A null logger is skipped.
                ste.getActuationSummary().add(loggerArtifact);
            }
            return Optional.of(ste.getActuationSummary());
        }

        return Optional.empty();
    }

    /**
     * Needs a Rhino context entered on the calling thread. Reads fall through to the program's
     * global scope through the prototype. The null parent makes this a top-level scope.
     */
    public static Scriptable getNewScope(BProgram bp) {
        Scriptable retVal = Context.getCurrentContext().newObject(bp.getGlobalScope());
        retVal.setPrototype(bp.getGlobalScope());
        retVal.setParentScope(null);
        return retVal;
    }

    
}
