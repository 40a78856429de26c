/*
 * Registers the Selenium script library as one shared instance, recognises browser events by their
 * script-object data and their library name, and gives each run a SeleniumActuator built from the
 * run options.
 */
package torrotro.libraries.selenium;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.util.Optional;

import org.mozilla.javascript.NativeObject;

import torrotro.bprogram.Actuator;
import torrotro.bprogram.BpHelper;
import torrotro.configs.RunOptions;
import torrotro.libraries.ScriptLibrary;

/**
 * Drives web browsers: libs/selenium.js gives models the SeleniumSession API, whose events carry
 * lib "selenium" and are actuated by SeleniumActuator.
 */
public class SeleniumLibrary extends ScriptLibrary {

    public static final String SELENIUM_LIB = "selenium";
    private static final SeleniumLibrary INSTANCE = new SeleniumLibrary();

    private SeleniumLibrary() {
        // Here the library name itself is the first constructor argument, and the second is
        // SeleniumSession rather than a dotted prefix.
        super(SELENIUM_LIB, "SeleniumSession", "libs/selenium.js");
    }

    public static SeleniumLibrary instance() {
        return INSTANCE;
    }

    public static boolean isSeleniumEvent(BEvent event) {
        // Both tests must hold: the data must be a script object, and the library name must be
        // "selenium". The instanceof test also rejects null data.
        return event.getData() instanceof NativeObject
                && BpHelper.getLibraryName(event).filter(SELENIUM_LIB::equals).isPresent();
    }

    @Override
    public Optional<Actuator> getActuator(RunOptions runOptions) {
        return Optional.of(new SeleniumActuator(runOptions));
    }
}
