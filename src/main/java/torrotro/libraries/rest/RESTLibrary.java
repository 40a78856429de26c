/*
 * Registers the REST script library as one shared instance, recognises its events by their library
 * name, and gives each run a RESTActuator built from that run's options.
 */
package torrotro.libraries.rest;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.util.Optional;

import torrotro.bprogram.Actuator;
import torrotro.bprogram.BpHelper;
import torrotro.configs.RunOptions;
import torrotro.libraries.ScriptLibrary;

/**
 * REST API calls: the model requests events through {@code REST.get/post/...} (libs/rest.js),
 * and {@link RESTActuator} performs them.
 */
public class RESTLibrary extends ScriptLibrary {

    /**
     * The name isRestEvent matches against, which differs from the lower-case id passed to the
     * constructor.
     */
    public static final String REST_LIB = "REST";
    private static final RESTLibrary INSTANCE = new RESTLibrary();

    private RESTLibrary() {
        super("rest", "REST.", "libs/rest.js");
    }

    public static RESTLibrary instance() {
        return INSTANCE;
    }

    public static boolean isRestEvent(BEvent event) {
        // True only when the event has a library name equal to "REST"; no name gives false.
        return BpHelper.getLibraryName(event).filter(REST_LIB::equals).isPresent();
    }

    @Override
    public Optional<Actuator> getActuator(RunOptions runOptions) {
        // The run options are passed on, so each actuator is configured for its own run.
        return Optional.of(new RESTActuator(runOptions));
    }
}
