/*
 * Supplies one shared prioritized event selection strategy. EnvEvent gets 0, an eventPriority
 * field in a NativeObject payload is used as is, "bp-base" library events get 1000, "story-lines"
 * get 900, and all others get 100.
 */
package torrotro.bprogram;

import il.ac.bgu.cs.bp.bpjs.model.eventselection.EventSelectionStrategy;

import java.util.Objects;

import org.mozilla.javascript.NativeObject;

import torrotro.bprogram.events.EnvEvent;

public class TorrotroPrioritizedEss extends PrioritizedEventsESS {

    /**
     * Created on the first get call and returned unchanged afterwards.
     */
    private static PrioritizedEventsESS INSTANCE = null;
    /**
     * Public and mutable; the prioritizer reads it each time it runs, so a change affects later
     * selections.
     */
    public static int BP_BASE_PRIO = 1000;
    public static int DEFAULT_PRIO = 100;

    private TorrotroPrioritizedEss() {

    }

    public static EventSelectionStrategy get(){
        if ( INSTANCE == null ){
            // The instance is a plain PrioritizedEventsESS, not this subclass, whose constructor
            // is private.
            INSTANCE = new PrioritizedEventsESS();
            INSTANCE.setPrioritizer( ( e )-> {
                if ( e == null ){throw new IllegalArgumentException("Event e cannot be null");}

                if ( e instanceof EnvEvent ) {
                    return 0;
                }

                if ( e.getData() != null ){
                    Object data = e.getData();
                    if ( data instanceof NativeObject) {

                        //Regular Provengo events have a data.eventPriority

                        Object priority = ((NativeObject) data).get("eventPriority");
                        if (priority != null){
                            // An explicit priority wins over the lib check; eventPriority 5 gives
                            // 5 even for a bp-base event.
                            return ((Number) priority).intValue();
                        }

                        //Prioritize events from library constants
                        Object libObj = ((NativeObject) data).get("lib");
                        String libName = (libObj != null) ? libObj.toString() : null;

                        if(Objects.equals(libName, "bp-base") ) {
                            return BP_BASE_PRIO;
                        }

                        if(Objects.equals(libName, "story-lines")){
                            // 1000 - 100 = 900, so story-lines events rank just below bp-base
                            // events.
                            return BP_BASE_PRIO -100;
                        }

                    }
                }

                // default for BThreads events
                return DEFAULT_PRIO;

            });
        }

        return INSTANCE;
    }


}
