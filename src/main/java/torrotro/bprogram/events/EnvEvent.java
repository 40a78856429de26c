/*
 * Marks events from outside the model with a distinct type, built from a name alone or a name with
 * data.
 */
package torrotro.bprogram.events;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

/**
 * An event that comes from the environment rather than from the model's b-threads.
 * Such events get the lowest selection priority.
 */
public class EnvEvent extends BEvent {

    public EnvEvent(String name) {
        super(name);
    }

    public EnvEvent(String name, Object data) {
        super(name, data);
    }
}
