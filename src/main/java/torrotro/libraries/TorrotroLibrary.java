package torrotro.libraries;

import java.util.List;
import java.util.Optional;

import torrotro.bprogram.Actuator;
import torrotro.bprogram.TorrotroBProgram;
import torrotro.bprogram.TorrotroBProgramBuilder;
import torrotro.configs.RunOptions;

/**
 * A library a model can use: the JavaScript it adds to the b-program and the actuator that
 * performs its events. Implementations are singletons, registered in {@link LibraryManager}.
 */
public interface TorrotroLibrary {

    /** Name used in log messages. */
    String getName();

    /** Text that, when found in a model's source, summons this library automatically. */
    String getAssociatePhrase();

    /** Classpath resources evaluated (in this order) when the library is in use. */
    List<String> getCodeResources();

    /** Called on every b-program built with this library in use. */
    void preProcess(TorrotroBProgram aBProg);

    /** The actuator performing this library's events, if it has one. */
    Optional<Actuator> getActuator(RunOptions runOptions);

    /** Build stages the library adds by looking at the project (e.g. generated code); usually none. */
    List<TorrotroBProgramBuilder.BuildStage> detectAndLoad(RunOptions runOptions);

    /** Drops any state kept between builds. */
    void reset();
}
