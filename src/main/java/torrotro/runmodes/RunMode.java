/*
 * Defines the contract for run modes, where go performs a whole run from parsed options, plus
 * shared static helpers for checking output directories and locating the scenario ensemble file.
 */
package torrotro.runmodes;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import torrotro.Main;
import torrotro.TorrotroException;
import torrotro.configs.RunOptions;

public interface RunMode {

    void go(RunOptions options) throws TorrotroException;

    /**
     * A path equal to the default after normalization gets its missing parent directories created,
     * while a user-chosen path must already sit inside an existing directory, otherwise a
     * TorrotroException is thrown.
     */
    static void handleOutputDirectory(Path defaultOutputPath, Path outFile) throws TorrotroException {
        if (defaultOutputPath.toAbsolutePath().normalize().equals(outFile.toAbsolutePath().normalize())) {
            try {
                Files.createDirectories(outFile.getParent());
            } catch (IOException e) {
                throw new TorrotroException("failed to create directories: " + outFile.getParent(), e);
            }
        } else {
            File parentDir = outFile.toAbsolutePath().getParent().toFile();
            if (!parentDir.exists() || !parentDir.isDirectory()) {
                throw new TorrotroException("directory doesn't exist: " + parentDir);
            }
        }
    }

    static Path getEnsembleFilePath(RunOptions options) throws TorrotroException {
        //First, we check if there is an ensemble file provided explicitly.
        Path path = options.getScenarioSourceFilePath("ensemble.json");
        //If there is no ensemble file explicitly provided & the file doesn't already exist, then we generate it.
        if (path.equals(options.getLocation(RunOptions.ProjectLocation.RunSource).resolve("ensemble.json")) && !Files.exists(path)) {
            Main.log.pushStage("-");
            // This nested run creates the missing default ensemble file, under its own log stage
            // that is popped right after.
            new EnsembleMode().go(options);
            Main.log.popStage();
        }
        return path;
    }

}
