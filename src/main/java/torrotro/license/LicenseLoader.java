/*
 * Builds a License from the project's license YAML. With no project path, or no regular file at
 * the config location, the license has an empty features map. A file that is present must parse as
 * a YAML mapping whose features entry, if any, is itself a mapping; otherwise a
 * BadConfigurationException names the file.
 */
package torrotro.license;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

import torrotro.TorrotroException;
import torrotro.configs.BadConfigurationException;
import torrotro.configs.RunOptions;

/**
 * Reads the license file, {@code config/license.yml} in the project. Without one, the license grants no features.
 */
public class LicenseLoader {

    public static final String LICENSE_FILE_NAME = "license.yml";

    private final RunOptions options;

    public LicenseLoader(RunOptions options) {
        this.options = options;
    }

    public License getLicenses() throws TorrotroException, IOException {
        Map<String, Object> licenseYml = new HashMap<>();
        Path projectPath = options.getProjectPath();
        // Without a project path no license file is looked for at all.
        Path licenseFile = projectPath == null ? null
                : options.getLocation(RunOptions.ProjectLocation.Config).resolve(LICENSE_FILE_NAME);
        if (licenseFile != null && Files.isRegularFile(licenseFile)) {
            try (Reader in = Files.newBufferedReader(licenseFile, StandardCharsets.UTF_8)) {
                Object loaded = new Yaml().load(in);
                // An empty file loads as null and is rejected here, as is a top-level list or
                // scalar.
                if (!(loaded instanceof Map)) {
                    throw new BadConfigurationException(licenseFile.toString(), "License file is not a YAML mapping");
                }
                // Keys are taken as strings without checking; copying into licenseYml lets the
                // features default be added below.
                licenseYml.putAll((Map<String, Object>) loaded);
            } catch (YAMLException ye) {
                throw new BadConfigurationException(licenseFile.toString(), "License file is not valid YAML: " + ye.getMessage());
            }
            // Checked after parsing so that a features value given as a list or text is rejected
            // rather than passed to License.
            if (licenseYml.containsKey(License.FEATURES_YML_KEY) && !(licenseYml.get(License.FEATURES_YML_KEY) instanceof Map)) {
                throw new BadConfigurationException(licenseFile.toString(), "License '" + License.FEATURES_YML_KEY + "' is not a mapping");
            }
        }
        // Ensures License always receives a features map; for example, a file with only other keys
        // gets an empty one.
        licenseYml.putIfAbsent(License.FEATURES_YML_KEY, new HashMap<String, Object>());
        return new License(licenseYml);
    }
}
