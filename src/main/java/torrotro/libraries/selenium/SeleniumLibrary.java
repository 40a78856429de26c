package torrotro.libraries.selenium;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.util.List;
import java.util.Optional;

import org.mozilla.javascript.NativeObject;

import torrotro.bprogram.Actuator;
import torrotro.bprogram.BpHelper;
import torrotro.bprogram.TorrotroBProgram;
import torrotro.bprogram.TorrotroBProgramBuilder;
import torrotro.configs.RunOptions;
import torrotro.libraries.TorrotroLibrary;

/**
 * Drives web browsers: libs/selenium.js gives models the SeleniumSession API, whose events carry
 * lib "selenium" and are actuated by SeleniumActuator.
 */
public class SeleniumLibrary implements TorrotroLibrary {

    public static final String SELENIUM_LIB = "selenium";
    private static final SeleniumLibrary INSTANCE = new SeleniumLibrary();

    private SeleniumLibrary() {}

    public static SeleniumLibrary instance() {
        return INSTANCE;
    }

    public static boolean isSeleniumEvent(BEvent event) {
        return event.getData() instanceof NativeObject
                && BpHelper.getLibraryName(event).filter(SELENIUM_LIB::equals).isPresent();
    }

    @Override
    public String getName() {
        return SELENIUM_LIB;
    }

    @Override
    public String getAssociatePhrase() {
        return "SeleniumSession";
    }

    @Override
    public List<String> getCodeResources() {
        return List.of("libs/selenium.js");
    }

    @Override
    public void preProcess(TorrotroBProgram aBProg) {}

    @Override
    public Optional<Actuator> getActuator(RunOptions runOptions) {
        return Optional.of(new SeleniumActuator(runOptions));
    }

    @Override
    public List<TorrotroBProgramBuilder.BuildStage> detectAndLoad(RunOptions runOptions) {
        return List.of();
    }

    @Override
    public void reset() {}
}
