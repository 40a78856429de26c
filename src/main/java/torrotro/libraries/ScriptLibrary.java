/*
 * A base for libraries that need only a name, a summon phrase and one code resource. Subclasses
 * supply just getActuator; build stages, pre-processing and reset are no-ops.
 */
package torrotro.libraries;

import java.util.List;

import torrotro.bprogram.TorrotroBProgram;
import torrotro.bprogram.TorrotroBProgramBuilder;
import torrotro.configs.RunOptions;

/**
 * A library made of one JavaScript resource and an actuator: it adds no build stages and keeps no
 * state between builds.
 */
public abstract class ScriptLibrary implements TorrotroLibrary {

    private final String name;
    private final String associatePhrase;
    private final String codeResource;

    protected ScriptLibrary(String name, String associatePhrase, String codeResource) {
        this.name = name;
        this.associatePhrase = associatePhrase;
        this.codeResource = codeResource;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAssociatePhrase() {
        return associatePhrase;
    }

    @Override
    public List<String> getCodeResources() {
        // An immutable one-element list holding the single resource given to the constructor.
        return List.of(codeResource);
    }

    @Override
    public void preProcess(TorrotroBProgram aBProg) {}

    @Override
    public List<TorrotroBProgramBuilder.BuildStage> detectAndLoad(RunOptions runOptions) {
        return List.of();
    }

    @Override
    public void reset() {}
}
