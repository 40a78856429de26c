/*
 * Registers the control script library as one shared instance and gives each run a new
 * ControlActuator to perform the events the library defines. The constructor's three arguments go
 * to ScriptLibrary.
 */
package torrotro.libraries.control;

import java.util.Optional;

import torrotro.bprogram.Actuator;
import torrotro.configs.RunOptions;
import torrotro.libraries.ScriptLibrary;

/**
 * Test-run control: the model requests {@code Ctrl.sleep/pause/marker/placeholder} events
 * (libs/control.js), and {@link ControlActuator} performs them.
 */
public class ControlLibrary extends ScriptLibrary {

    private static final ControlLibrary INSTANCE = new ControlLibrary();

    private ControlLibrary() {
        super("control", "Ctrl.", "libs/control.js");
    }

    public static ControlLibrary instance() {
        return INSTANCE;
    }

    @Override
    public Optional<Actuator> getActuator(RunOptions runOptions) {
        // A new actuator is built on every call rather than shared between runs.
        return Optional.of(new ControlActuator());
    }
}
