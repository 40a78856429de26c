package torrotro.libraries.runtimevalues;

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
 * Runtime values: the model stores and checks values through {@code RTV.store/eq/...} (libs/rtv.js),
 * and {@link RuntimeValuesActuator} performs them.
 */
public class RuntimeValuesLibrary implements TorrotroLibrary {

    public static final String RTV_LIB = "RTV";
    private static final RuntimeValuesLibrary INSTANCE = new RuntimeValuesLibrary();

    public static RuntimeValuesLibrary instance() {
        return INSTANCE;
    }

    public static boolean isRuntimeValuesEvent(BEvent event) {
        return BpHelper.getLibraryName(event).filter(RTV_LIB::equals).isPresent();
    }

    @Override
    public String getName() {
        return "rtv";
    }

    @Override
    public String getAssociatePhrase() {
        return "RTV.";
    }

    @Override
    public List<String> getCodeResources() {
        return List.of("libs/rtv.js");
    }

    @Override
    public void preProcess(TorrotroBProgram aBProg) {}

    @Override
    public Optional<Actuator> getActuator(RunOptions runOptions) {
        return Optional.of(new RuntimeValuesActuator());
    }

    @Override
    public List<TorrotroBProgramBuilder.BuildStage> detectAndLoad(RunOptions runOptions) {
        return List.of();
    }

    @Override
    public void reset() {}
}
