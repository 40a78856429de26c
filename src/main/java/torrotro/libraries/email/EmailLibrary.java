package torrotro.libraries.email;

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
 * E-mail: the model reads mail through {@code Email.readMail(...)} (libs/email.js),
 * and {@link EmailActuator} performs it.
 */
public class EmailLibrary implements TorrotroLibrary {

    public static final String EMAIL_LIB = "Email";
    private static final EmailLibrary INSTANCE = new EmailLibrary();

    public static EmailLibrary instance() {
        return INSTANCE;
    }

    public static boolean isEmailEvent(BEvent event) {
        return BpHelper.getLibraryName(event).filter(EMAIL_LIB::equals).isPresent();
    }

    @Override
    public String getName() {
        return "email";
    }

    @Override
    public String getAssociatePhrase() {
        return "Email.";
    }

    @Override
    public List<String> getCodeResources() {
        return List.of("libs/email.js");
    }

    @Override
    public void preProcess(TorrotroBProgram aBProg) {}

    @Override
    public Optional<Actuator> getActuator(RunOptions runOptions) {
        return Optional.of(new EmailActuator());
    }

    @Override
    public List<TorrotroBProgramBuilder.BuildStage> detectAndLoad(RunOptions runOptions) {
        return List.of();
    }

    @Override
    public void reset() {}
}
