/*
 * The singleton CLI library: its code is libs/cli.js, it is summoned automatically when a model
 * contains CLI., and each getActuator call builds a new CLIActuator.
 */
package torrotro.libraries.cli;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.util.Optional;

import torrotro.bprogram.Actuator;
import torrotro.bprogram.BpHelper;
import torrotro.configs.RunOptions;
import torrotro.libraries.ScriptLibrary;

/**
 * Shell commands: the model requests events through {@code CLI.run(...)} (libs/cli.js),
 * and {@link CLIActuator} runs them.
 */
public class CLILibrary extends ScriptLibrary {

    public static final String CLI_LIB = "CLI";
    private static final CLILibrary INSTANCE = new CLILibrary();

    private CLILibrary() {
        super("cli", "CLI.", "libs/cli.js");
    }

    public static CLILibrary instance() {
        return INSTANCE;
    }

    public static boolean isCliEvent(BEvent event) {
        // An event counts as a CLI event only when its library name equals CLI exactly; an event
        // without a library name does not.
        return BpHelper.getLibraryName(event).filter(CLI_LIB::equals).isPresent();
    }

    @Override
    public Optional<Actuator> getActuator(RunOptions runOptions) {
        return Optional.of(new CLIActuator(runOptions));
    }
}
