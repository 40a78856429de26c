package torrotro.libraries.control;

import java.util.List;
import java.util.Optional;

import torrotro.bprogram.Actuator;
import torrotro.bprogram.TorrotroBProgram;
import torrotro.bprogram.TorrotroBProgramBuilder;
import torrotro.configs.RunOptions;
import torrotro.libraries.TorrotroLibrary;

/**
 * Test-run control: the model requests {@code Ctrl.sleep/pause/marker/placeholder} events
 * (libs/control.js), and {@link ControlActuator} performs them.
 */
public class ControlLibrary implements TorrotroLibrary {

    private static final ControlLibrary INSTANCE = new ControlLibrary();

    public static ControlLibrary instance() {
        return INSTANCE;
    }

    @Override
    public String getName() {
        return "control";
    }

    @Override
    public String getAssociatePhrase() {
        return "Ctrl.";
    }

    @Override
    public List<String> getCodeResources() {
        return List.of("libs/control.js");
    }

    @Override
    public void preProcess(TorrotroBProgram aBProg) {}

    @Override
    public Optional<Actuator> getActuator(RunOptions runOptions) {
        return Optional.of(new ControlActuator());
    }

    @Override
    public List<TorrotroBProgramBuilder.BuildStage> detectAndLoad(RunOptions runOptions) {
        return List.of();
    }

    @Override
    public void reset() {}
}
