/*
 * Performs e-mail events. Events of other libraries are declined with an empty result. An e-mail
 * event's data is handed as a script object to a ReadMailActuator, and that actuator's summary is
 * returned.
 */
package torrotro.libraries.email;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgram;

import java.util.Optional;

import org.mozilla.javascript.NativeObject;

import torrotro.bprogram.Actuator;
import torrotro.reports.ActuationSummary;

/**
 * {@link Actuator} for {@link EmailLibrary} events: each one is read by a {@link ReadMailActuator}.
 */
public class EmailActuator implements Actuator {

    @Override
    public Optional<ActuationSummary> actuate(BProgram bp, BEvent event) {
        if (!EmailLibrary.isEmailEvent(event)) {
            return Optional.empty();
        }
        try {
            // Data that is not a NativeObject throws ClassCastException here, which is caught
            // below and reported as an error summary like any bad field.
            return new ReadMailActuator((NativeObject) event.getData()).actuate(bp);
        } catch (RuntimeException e) {
            // A missing or mistyped field (imap, search, timeout) surfaces here.
            return Optional.of(ActuationSummary.error(e, "Bad e-mail event data: " + e));
        }
    }

    @Override
    public void clean() {}
}
