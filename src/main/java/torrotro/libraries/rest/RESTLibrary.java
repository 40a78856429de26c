package torrotro.libraries.rest;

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
 * REST API calls: the model requests events through {@code REST.get/post/...} (libs/rest.js),
 * and {@link RESTActuator} performs them.
 */
public class RESTLibrary implements TorrotroLibrary {

    public static final String REST_LIB = "REST";
    private static final RESTLibrary INSTANCE = new RESTLibrary();

    public static RESTLibrary instance() {
        return INSTANCE;
    }

    public static boolean isRestEvent(BEvent event) {
        return BpHelper.getLibraryName(event).filter(REST_LIB::equals).isPresent();
    }

    @Override
    public String getName() {
        return "rest";
    }

    @Override
    public String getAssociatePhrase() {
        return "REST.";
    }

    @Override
    public List<String> getCodeResources() {
        return List.of("libs/rest.js");
    }

    @Override
    public void preProcess(TorrotroBProgram aBProg) {}

    @Override
    public Optional<Actuator> getActuator(RunOptions runOptions) {
        return Optional.of(new RESTActuator(runOptions));
    }

    @Override
    public List<TorrotroBProgramBuilder.BuildStage> detectAndLoad(RunOptions runOptions) {
        return List.of();
    }

    @Override
    public void reset() {}
}
