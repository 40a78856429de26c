/*
 * Registers the runtime-values script library as one shared instance, recognises its events by the
 * library name "RTV", and gives each run a new RuntimeValuesActuator.
 */
package torrotro.libraries.runtimevalues;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.util.Optional;

import torrotro.bprogram.Actuator;
import torrotro.bprogram.BpHelper;
import torrotro.configs.RunOptions;
import torrotro.libraries.ScriptLibrary;

/**
 * Runtime values: the model stores and checks values through {@code RTV.store/eq/...} (libs/rtv.js),
 * and {@link RuntimeValuesActuator} performs them.
 */
public class RuntimeValuesLibrary extends ScriptLibrary {

    /**
     * The name isRuntimeValuesEvent matches against, which differs from the lower-case id passed
     * to the constructor.
     */
    public static final String RTV_LIB = "RTV";
    private static final RuntimeValuesLibrary INSTANCE = new RuntimeValuesLibrary();

    private RuntimeValuesLibrary() {
        super("rtv", "RTV.", "libs/rtv.js");
    }

    public static RuntimeValuesLibrary instance() {
        return INSTANCE;
    }

    public static boolean isRuntimeValuesEvent(BEvent event) {
        // True only when BpHelper finds a library name on the event and it equals "RTV"; the
        // actuator checks this first and declines anything else.
        return BpHelper.getLibraryName(event).filter(RTV_LIB::equals).isPresent();
    }

    @Override
    public Optional<Actuator> getActuator(RunOptions runOptions) {
        return Optional.of(new RuntimeValuesActuator());
    }
}
