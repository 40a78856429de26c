/*
 * Registers the e-mail script library as one shared instance, recognises its events by their
 * library name, and gives each run a new EmailActuator.
 */
package torrotro.libraries.email;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.util.Optional;

import torrotro.bprogram.Actuator;
import torrotro.bprogram.BpHelper;
import torrotro.configs.RunOptions;
import torrotro.libraries.ScriptLibrary;

/**
 * E-mail: the model reads mail through {@code Email.readMail(...)} (libs/email.js),
 * and {@link EmailActuator} performs it.
 */
public class EmailLibrary extends ScriptLibrary {

    /**
     * The name isEmailEvent matches against, which differs from the lower-case id passed to the
     * constructor.
     */
    public static final String EMAIL_LIB = "Email";
    private static final EmailLibrary INSTANCE = new EmailLibrary();

    private EmailLibrary() {
        super("email", "Email.", "libs/email.js");
    }

    public static EmailLibrary instance() {
        return INSTANCE;
    }

    public static boolean isEmailEvent(BEvent event) {
        // True only when BpHelper finds a library name on the event and it equals "Email"; an
        // event with no library name gives false.
        return BpHelper.getLibraryName(event).filter(EMAIL_LIB::equals).isPresent();
    }

    @Override
    public Optional<Actuator> getActuator(RunOptions runOptions) {
        return Optional.of(new EmailActuator());
    }
}
