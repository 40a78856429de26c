package torrotro.libraries.cli;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.util.List;
import java.util.Optional;

import torrotro.bprogram.Actuator;
import torrotro.bprogram.BpHelper;
import torrotro.bprogram.TorrotroBProgram;
import torrotro.bprogram.TorrotroBProgramBuilder;
import torrotro.configs.RunOptions;
import torrotro.libraries.TorrotroLibrary;

/**
 * Shell commands: the model requests events through {@code CLI.run(...)} (libs/cli.js),
 * and {@link CLIActuator} runs them.
 */
public class CLILibrary implements TorrotroLibrary {

    public static final String CLI_LIB = "CLI";
    private static final CLILibrary INSTANCE = new CLILibrary();

    public static CLILibrary instance() {
        return INSTANCE;
    }

    public static boolean isCliEvent(BEvent event) {
        return BpHelper.getLibraryName(event).filter(CLI_LIB::equals).isPresent();
    }

    @Override
    public String getName() {
        return "cli";
    }

    @Override
    public String getAssociatePhrase() {
        return "CLI.";
    }

    @Override
    public List<String> getCodeResources() {
        return List.of("libs/cli.js");
    }

    @Override
    public void preProcess(TorrotroBProgram aBProg) {}

    @Override
    public Optional<Actuator> getActuator(RunOptions runOptions) {
        return Optional.of(new CLIActuator(runOptions));
    }

    @Override
    public List<TorrotroBProgramBuilder.BuildStage> detectAndLoad(RunOptions runOptions) {
        return List.of();
    }

    @Override
    public void reset() {}
}
