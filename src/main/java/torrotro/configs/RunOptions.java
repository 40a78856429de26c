/*
 * Builds the run configuration from three sources in order: command-line arguments parsed by
 * ArgsParser, environment variables starting with PROVENGO_, and, except for the Create command, a
 * YAML configuration file with optional inherited profiles. All values go into one Config object
 * held by the instance. configure then checks the enumerated keys, maps a deprecated key onto its
 * replacement and derives dependent keys. Callers read results through typed getters, which coerce
 * booleans and strings, and through getLocation, which builds each project directory from the
 * project path. Reading the file uses the config path and profile already loaded, so the
 * command-line and environment steps must run first.
 */
package torrotro.configs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.sourceforge.argparse4j.inf.Namespace;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.Mark;
import org.yaml.snakeyaml.error.MarkedYAMLException;

import torrotro.Main;
import torrotro.TorrotroException;
import torrotro.app.AdaptiveOut;
import torrotro.app.ExitCode;
import torrotro.spacegraph.graphviz.GvGraph;
import torrotro.util.StringUtils;

public class RunOptions {

    public static final int DEFAULT_MAX_DEPTH = 60; // max depth of search
    /**
     * Environment variables starting with this prefix become configuration keys once it is
     * stripped; see setEnvironmentVariable.
     */
    public static final String PROVENGO_ENV_PREFIX = "PROVENGO_";
    public static final String CONFIG_FILE_NAME = "provengo.yml";

    /**
     * Named places in the project layout, each turned into a path by getLocation; the three
     * source-file locations also carry the extension of their files, the rest an empty suffix.
     */
    public enum ProjectLocation {
        Root,
        ErrorFileLocation,
        Config,
        Spec,
        MetaSpec,
        Lib,
        Data,
        Products,
        Internal,
        RunSource,
        Reports,
        Junit,
        TestBook,
        TestScript,
        Artifacts,
        ScriptsLogs,
        BpmnSourceFiles(".bpmn"),
        CombiesSourceFiles(".combi"),
        JsSourceFiles(".js");

        private final String suffix;

        ProjectLocation(String suffix) {
            this.suffix = suffix;
        }

        ProjectLocation() {
            this.suffix = "";
        }

        public String getSuffix() {
            return suffix;
        }
    }

    /**
     * Merged values from all sources; replaced with a fresh Config at the start of every configure
     * call.
     */
    private Config config;

    /**
     * Same as the two-argument constructor with exitOnFail set to true, which is passed on to
     * ArgsParser.parse.
     */
    public RunOptions(String[] args) throws TorrotroException {
        configure(args, true);
    }

    public RunOptions(String[] args, boolean exitOnFail) throws TorrotroException {
        configure(args, exitOnFail);
    }

    protected void configure(String[] args, boolean exitOnFail) throws TorrotroException {
        Main.log.pushStage("CONFIG");
        config = new Config();

        // Load command line arguments
        setCommandlineParameter(args, exitOnFail);

        // Load environment variables
        setEnvironmentVariable();

        // get throws IllegalStateException if no command was parsed; with the Create command the
        // configuration file is not read at all.
        if (!get(Config.Keys.COMMAND, RunModeOption.class).equals(RunModeOption.Create)) {
            // Load the config file if exists (raise TorrotroException if bad)
            readYamlConfigurationFile();
        }

        // Validate enum attributes
        validateEnumAttributes();

        // Handle deprecated keys
        handleDeprecatedKeys();

        // Handle extra values by configuration
        handleKeysByKeysDependency();
    }

    /**
     * When dev mode is on, Selenium sessions are shown whatever was configured for them; an absent
     * or false dev mode changes nothing.
     */
    private void handleKeysByKeysDependency() {
        // Dev mode
        getBoolean(Config.Keys.DEV_MODE).ifPresent(devMode -> {
            if (devMode) {
                config.overwriteValue(Config.Keys.SELENIUM_SHOW_SESSIONS, true);
            }
        });
    }

    /**
     * Acts only when the deprecated DELETE_PREVIOUS key has a value: it warns, and copies that
     * value into SAMPLE_OVERWRITE only while that key is still at its default, so an explicit
     * overwrite setting wins. Any exception here is swallowed and logged only at the Fine level,
     * so configuration goes on.
     */
    private void handleDeprecatedKeys() {
        try {
            if (config.get(Config.Keys.DELETE_PREVIOUS, Boolean.class).isEmpty()) {
                return;
            }
            Main.log.warn(Config.Keys.DELETE_PREVIOUS.getLabel() + " is deprecated. " +
                    "Please use --overwrite or sample.overwrite instead.");
            if (isDefaultValue(Config.Keys.SAMPLE_OVERWRITE)) {
                config.overwriteValue(Config.Keys.SAMPLE_OVERWRITE,
                        config.get(Config.Keys.DELETE_PREVIOUS, Boolean.class).get());
            }
        } catch (Exception e) {
            if (Main.log.getLevel() == AdaptiveOut.Level.Fine) {
                Main.log.fine("Exception while handling deprecated keys: " + e.getMessage());
                Main.log.fine(e);
            }
        }
    }

    private void setCommandlineParameter(String[] args, boolean exitOnFail)
            throws TorrotroException {
        ArgsParser argsParser = new ArgsParser();
        Namespace namespace = argsParser.parse(args, exitOnFail);
        // A null namespace means the parser rejected the arguments without exiting, which becomes
        // a TorrotroException.
        if (namespace == null) {
            throw new TorrotroException("Invalid arguments");
        }
        // Custom key=value pairs are expanded into ordinary entries before everything is added to
        // the configuration.
        Map<String, Object> attributes = handleCustomValues(namespace.getAttrs());
        config.addValues(attributes);
    }

    /**
     * Turns each entry of the custom argument list into its own attribute and removes the list
     * itself; the given map is changed and returned. For example 'sample.size=5' adds key
     * 'sample.size' with the Integer 5, while 'flag' or 'a=b=c' split into one or three parts and
     * are dropped without a message.
     */
    private Map<String, Object> handleCustomValues(Map<String, Object> attrs) {
        String custom = Config.Keys.CUSTOM.getLabel();
        if (attrs.containsKey(custom) && attrs.get(custom) != null) {
            List<String> customValues = (List<String>) attrs.get(custom);
            customValues.forEach(value -> {
                String[] keyValue = value == null ? new String[0] : value.split("=");
                if (keyValue.length == 2) {
                    attrs.put(keyValue[0], typedValue(keyValue[1]));

                }
            });
            attrs.remove(custom);
        }
        return attrs;
    }

    /**
     * Each PROVENGO_ variable becomes a key with the prefix removed and every underscore turned
     * into a dot, case kept; for example PROVENGO_selenium_browser=firefox sets
     * 'selenium.browser'. Values are typed the same way as custom command-line values.
     */
    private void setEnvironmentVariable() {
        Map<String, String> environmentVariable = getSystemEnvironment();
        environmentVariable.forEach((key, value) -> {
            if (key.startsWith(PROVENGO_ENV_PREFIX)) {
                String configKey = key.substring(PROVENGO_ENV_PREFIX.length());
                configKey = configKey.replaceAll("_", ".");
                config.addValue(configKey, typedValue(value));
            }
        });
    }

    /**
     * Reads a command-line or environment value as the configuration file would: numbers and
     * booleans typed, anything else as text.
     */
    private static Object typedValue(String value) {
        try {
            Object typed = new Yaml().load(value);
            // Only scalar numbers and booleans stay typed: '5' gives an Integer and 'true' a
            // Boolean, while '[a, b]' loads as a list and the original text is returned instead.
            return (typed instanceof Number || typed instanceof Boolean) ? typed : value;
        } catch (RuntimeException notYaml) {
            return value;
        }
    }

    /**
     * Protected, so a subclass can supply a different variable map.
     */
    protected Map<String, String> getSystemEnvironment() {
        return System.getenv();
    }

    /**
     * For each key whose value must come from a fixed set, lists the allowed values as the
     * constants' string forms; validateEnumAttributes checks against it.
     */
    public static Map<Config.Keys, String[]> getConfigEnumMap() {
        String[] reportTypeOptions = Arrays.stream(ReportTypeOption.values())
                .map(Object::toString)
                .toArray(String[]::new);

        String[] seleniumBrowserTypes = Arrays.stream(SeleniumBrowserType.values())
                .map(Object::toString)
                .toArray(String[]::new);

        String[] rankDir = Arrays.stream(GvGraph.RankDir.values())
                .map(Object::toString)
                .toArray(String[]::new);

        return Map.of(
                Config.Keys.REPORT_TYPE, reportTypeOptions,
                Config.Keys.SELENIUM_BROWSER, seleniumBrowserTypes,
                Config.Keys.LAYOUT, rankDir);
    }

    /**
     * Loads configuration file properties into the configuration object
     *
     * @throws BadConfigurationException Any cases yaml couldn't be loaded or parsed correctly
     */
    private void readYamlConfigurationFile() throws BadConfigurationException {

        Path configFilePath = getConfigPath();
        String fileName = configFilePath.getFileName().toString();

        // A missing file is not an error: the method returns with nothing added.
        if (Files.exists(configFilePath)) {
            try (BufferedReader inputStream = Files.newBufferedReader(configFilePath, StandardCharsets.UTF_8)) {
                // The result is assigned to a Map, so a file whose top level is a scalar or a list
                // fails here with ClassCastException, handled below.
                Map<String, Object> yamlProperties = new Yaml().load(inputStream);

                if (yamlProperties == null) {
                    // yaml file exists, but something went wrong when we tried to load it
                    if(Files.size(configFilePath) == 0){
                        Main.log.error("Error reading configuration file '" + fileName + "': " +
                                "File is empty.");
                    } else {
                        Main.log
                                .error("Could not read configuration file '" + fileName + "'. It may not be a valid YAML file.");
                    }

                    Main.halt(ExitCode.ModelIntegrity);

                } else {
                    // Top-level values are flattened and merged with the selected profile before
                    // being added.
                    config.addValues(getYamlProperties(yamlProperties));
                }

            } catch (IOException iox) {
                Main.log.error("Error reading config file " + configFilePath + ": " + iox.getMessage());
                Main.log.fine(iox);
                throw new BadConfigurationException(fileName, iox.getMessage());
            } catch (BadConfigurationException bce) {
                bce.setFilePath(fileName);
                throw bce;

            } catch (MarkedYAMLException sye) {
                // Special error handling to help show users where they might have made a mistake in their yaml file
                Main.log.error("Error reading configuration file " + fileName + ": ");
                Main.log.error(sye.getContext());
                Main.log.error(sye.getProblem());

                Mark pm = sye.getProblemMark();
                // SnakeYAML marks count lines and columns from zero, hence the +1 for the position
                // shown to the user.
                Main.log.error(String.format("At line %d column %d:", pm.getLine() + 1, pm.getColumn() + 1));
                Main.log.error(pm.get_snippet());

                Mark cm = sye.getContextMark();
                // The context mark can be absent, so it is printed only when present.
                if (cm != null) {
                    Main.log.error(String.format("Parse error context is line %d:", cm.getLine() + 1));
                    Main.log.error(cm.get_snippet());
                }

                Main.halt(ExitCode.ModelIntegrity);

            } catch (ClassCastException cce) {
                throw new BadConfigurationException(fileName, "Error reading configuration file: "
                        + cce.getLocalizedMessage());
            }
        }
    }

    /**
     * The CONFIG key must have a value, else a RuntimeException; a relative value is resolved
     * against the project root, an absolute one is used as is.
     */
    private Path getConfigPath() {
        Path configPath = getOptional(Config.Keys.CONFIG, String.class)
                .map(Path::of)
                .orElseThrow(() -> new RuntimeException("Configuration path not found."));

        if (!configPath.isAbsolute()) {
            return getLocation(ProjectLocation.Root).resolve(configPath);
        }
        return configPath;
    }

    /**
     * Requires a top-level 'version' entry but drops it, together with 'profiles', from the
     * result; the rest is flattened into dotted keys. When a profile was selected, its flattened
     * values are put over these, so top-level sample: {size: 10} with profile values sample:
     * {size: 2} gives 'sample.size' = 2.
     */
    private Map<String, Object> getYamlProperties(Map<String, Object> yaml) throws BadConfigurationException {
        if (!yaml.containsKey("version")) {
            throw new BadConfigurationException(null, "Configuration format version number is missing");
        }

        Map<String, Object> output = new HashMap<>(yaml);
        output.remove("version");
        output.remove("profiles");
        output = flattenYaml(output, "");

        Optional<String> profile = getOptional(Config.Keys.PROFILE, String.class);
        if (profile.isPresent()) {
            // Profiles are looked up in the original map, which still holds the 'profiles'
            // section.
            Map<String, Object> profileValues = getYamlProfile(yaml, profile.get(), new LinkedList<>());
            Map<String, Object> flattenProfileValues = flattenYaml(profileValues, "");
            output.putAll(flattenProfileValues);
        }

        return output;
    }

    /**
     * For each key in getConfigEnumMap that has a value, the value must equal one of the allowed
     * strings exactly, so a different case or a non-string value does not match; a mismatch logs
     * the options and halts with BadRequest.
     */
    private void validateEnumAttributes() {

        Map<Config.Keys, String[]> enums = getConfigEnumMap();

        for (Config.Keys keyEnum : enums.keySet()) {
            String[] valuesOfEnum = enums.get(keyEnum);
            Object userInput = config.get(keyEnum, Object.class).orElse(null);

            if (userInput != null && Arrays.stream(valuesOfEnum).noneMatch(userInput::equals)) {
                String options = StringUtils.listToString(List.of(valuesOfEnum));
                Main.log.error("Invalid parameters, " + keyEnum.getLabel()
                        + ": " + userInput
                        + ". please choose from this options: " + options);
                Main.halt(ExitCode.BadRequest);
            }
        }
    }

    /**
     * Turns nested maps into one level with keys joined by dots, so {selenium: {browser: chrome}}
     * becomes 'selenium.browser' = chrome. Non-map values, lists included, are kept whole. When
     * two paths give the same key, a leaf value does not replace an existing entry, while entries
     * from a nested map are written with putAll and do replace it.
     */
    private Map<String, Object> flattenYaml(Map<String, Object> originalMap, String keyPrefix) {
        Map<String, Object> output = new HashMap<>();

        for (String key : originalMap.keySet()) {
            // Use recursion to handle nested key-values.
            Object value = originalMap.get(key);
            if (value instanceof Map) {
                //noinspection unchecked
                output.putAll(flattenYaml((Map<String, Object>) value, keyPrefix + key + "."));
            } else {
                output.putIfAbsent(keyPrefix + key, value);
            }
        }

        return output;
    }

    /**
     * Returns the named profile's values merged with those of its parent chain; parents collects
     * each profile already visited on the chain so a loop can be detected. A missing profile, a
     * profile that is not a map, or a parent name that is not a string causes
     * BadConfigurationException.
     */
    private Map<String, Object> getYamlProfile(Map<String, Object> yaml, String profile, List<String> parents)
            throws BadConfigurationException {
        String parent = "parent";

        try {
            // Without a 'profiles' section an empty map is used, so any profile name is then
            // reported as missing.
            Map<String, Object> profiles = (Map<String, Object>) yaml.getOrDefault("profiles", Map.of());
            Map<String, Object> profileProperties =
                    Optional.ofNullable((Map<String, Object>) profiles.get(profile))
                            .orElseThrow(() -> new BadConfigurationException(null, "profile " + profile + " is " +
                                    "missing."));

            Map<String, Object> output;
            if (profileProperties.containsKey(parent)) {
                // Example: ci with parent base and base with parent ci: parents becomes [ci] and
                // base passes, then [ci, base] and the parent ci is found, so a cycle is reported.
                // A profile naming itself fails at once.
                parents.add(profile);
                String currentParent = (String) profileProperties.get(parent);
                validateNonCyclicParents(parents, currentParent);
                // Merged flat, so a child's section overrides the parent's keys one by one.
                output = flattenYaml(getYamlProfile(yaml, currentParent, parents), "");
                // The parent entry is removed from the profile map so it is not merged in as a
                // configuration key.
                profileProperties.remove(parent);
                output.putAll(flattenYaml(profileProperties, ""));
            } else {
                // A profile without a parent is returned unflattened; callers flatten it.
                output = profileProperties;
            }

            return output;

        } catch (ClassCastException e) {
            throw new BadConfigurationException(null, "Profiles section structure is invalid");
        }
    }

    private void validateNonCyclicParents(List<String> parents, String currentParent) throws BadConfigurationException {
        if (parents.contains(currentParent)) {
            throw new BadConfigurationException(null,
                    String.format("Dependency cycle was detected. Parent %s was already in used, parents list :%s",
                            currentParent, parents));

        }
    }

    /**
     * Values still at their default are returned as stored. Otherwise a Boolean is returned as is,
     * a number counts by its int value (so 0.5 is false), a string is true only if, trimmed and
     * lower-cased, it is one of true, yes, ok, 1, on or up ('No' or 'maybe' give false), and any
     * other type logs a warning and falls back to the key's default.
     */
    public Optional<Boolean> getBoolean(Config.Keys key) {
        if (config.isDefaultValue(key)) {
            return config.get(key, Boolean.class);
        }

        Optional<Object> rawOpt = config.get(key, Object.class);

        if (rawOpt.isEmpty()) {
            return Optional.empty();
        }

        Object raw = rawOpt.get();
        if (raw instanceof Boolean) return Optional.of((Boolean) raw);
        if (raw instanceof Number) return Optional.of(((Number) raw).intValue() != 0);
        if (raw instanceof String) {
            return Optional.of(Set.of("true", "yes", "ok", "1", "on", "up")
                    .contains(((String) raw).toLowerCase().trim()));
        }

        Main.log.warn(String.format("Configuration value for key '%s' is expected to be boolean. Got %s instead",
                key.getLabel(),
                raw.getClass().getCanonicalName()));
        Main.log.warn(String.format("Actual value: '%s'", raw.toString()));

        return Config.getDefault(key, Boolean.class);
    }

    /**
     * Boolean requests go through getBoolean's coercion; String requests accept any stored value
     * and use its toString, so an Integer 5 comes back as '5'; other types are looked up by the
     * key's label.
     */
    public <T> Optional<T> getOptional(Config.Keys key, Class<T> classType) {
        if (Boolean.class.equals(classType) || boolean.class.equals(classType)) {
            return (Optional) getBoolean(key);
        }

        if (String.class.equals(classType)) {
            // Asking for Object.class reaches the label lookup below, not either special case.
            return (Optional<T>) getOptional(key, Object.class).map(v -> {
                if (v instanceof String) return v;
                else return v.toString();
            });
        }

        return this.getOptional(key.getLabel(), classType);
    }

    public <T> Optional<T> getOptional(String key, Class<T> classType) {
        return config.get(key, classType);
    }

    public <T> T get(Config.Keys key, Class<T> classType) {
        return this.get(key.getLabel(), classType);
    }

    /**
     * Throws IllegalStateException when the key has no value; the message shows the key with
     * underscores turned into dashes, as an option name.
     */
    public <T> T get(String key, Class<T> classType) {
        return config
                .get(key, classType)
                .orElseThrow(() ->
                        new IllegalStateException("Unspecified configuration parameter " + key.replaceAll("_", "-")));
    }

    public boolean isDefaultValue(Config.Keys key) {
        return config.isDefaultValue(key);
    }

    public Set<String> getConfiguredKeys() {
        return config.getKeys();
    }


    //
    // ----------------------------------- Configuration By Role  ---------------------------------
    //

    /**
     * Returns the absolute path to the project directory.
     *
     * @return a Path that is absolute and normalised. Null, if no --project parameter was passed on the command line.
     */
    public Path getProjectPath() {
        Optional<File> file = config.get(Config.Keys.PROJECT_PATH, File.class);
        return file
                .map(f -> f.toPath().toAbsolutePath().normalize())
                .orElse(null);
    }

    /**
     * Each location is built on its parent location, so every path derives from the project path;
     * for example ScriptsLogs is root/products/internal/artifacts/scripts-logs.
     */
    public Path getLocation(ProjectLocation loc) {
        switch (loc) {
            case Root:
                return getProjectPath();
            case ErrorFileLocation:
                return getLocation(ProjectLocation.Root).resolve("error.log");
            case Config:
                return getLocation(ProjectLocation.Root).resolve("config");
            case Spec:
                return getLocation(ProjectLocation.Root).resolve("spec");
            case MetaSpec:
                return getLocation(ProjectLocation.Root).resolve("meta-spec");
            case Lib:
                return getLocation(ProjectLocation.Root).resolve("lib");
            case Data:
                return getLocation(ProjectLocation.Root).resolve("data");
            case Products:
                return getLocation(ProjectLocation.Root).resolve("products");
            case Internal:
                return getLocation(ProjectLocation.Products).resolve("internal");
            case RunSource:
                return getLocation(ProjectLocation.Products).resolve("run-source");
            case Reports:
                return getLocation(ProjectLocation.Products).resolve("reports");
            case Junit:
                return getLocation(ProjectLocation.Reports).resolve("junit");
            case TestBook:
                return getLocation(ProjectLocation.Products).resolve("test-book");
            case TestScript:
                return getLocation(ProjectLocation.Products).resolve("test-scripts");
            case Artifacts:
                return getLocation(ProjectLocation.Internal).resolve("artifacts");
            case ScriptsLogs:
                return getLocation(ProjectLocation.Artifacts).resolve("scripts-logs");
            case BpmnSourceFiles:
                return getLocation(ProjectLocation.Spec).resolve("bpmn");
            case CombiesSourceFiles:
                return getLocation(ProjectLocation.Spec).resolve("combies");
            case JsSourceFiles:
                return getLocation(ProjectLocation.Spec).resolve("js");
            default:
                throw new IllegalArgumentException("Unknown project location " + loc);
        }
    }

    //
    // ----------------------------------- Configuration under development ----------------------------------
    //

    public boolean isWaitForExternalEvents() {
        return false;
    }


    //
    // ------------------------------------- Interpretation of
    // configuration parameters -------------------------------
    //

    public Set<String> getOutputFormats(Config.Keys format) {
        // Splits the value on '+', then lower-cases and trims each part, so 'JSON + html' gives
        // {json, html}; the -1 limit keeps empty parts, so 'json+' also yields an empty string. An
        // absent value gives an empty set.
        Optional<String> raw = config.get(format, String.class);
        try {
            if (raw.isEmpty()) {
                return Collections.emptySet();
            }
            String[] comps = raw.get().toLowerCase().split("\\+", -1);
            return Arrays.stream(comps).map(String::trim).collect(Collectors.toSet());
        } catch (Exception e) {
            throw new IllegalStateException("Illegal --format argument: " + raw.orElse("of raw"));
        }
    }

    public Optional<Path> getDestination() {
        Optional<File> file = config.get(Config.Keys.OUTPUT_FILE, File.class);
        return file.map(File::toPath);
    }

    /**
     * Example: an output of 'out' that is an existing directory under the project gives
     * project/out/ plus the default file name; with no output option, defaultFilePath itself is
     * returned, normalized.
     */
    public Path getDestinationFilePath(Path defaultFilePath) {
        String defaultFileName = defaultFilePath.getFileName().toString();
        return getDestination()
                // If the path is relative, it is resolved against the project path
                .map(p -> p.isAbsolute() ? p : getProjectPath().resolve(p))
                // if given path already exists and is a directory
                // store the file in there
                // (makes it simpler to give the directory name and let Provengo figure out the name of the file (and
                // handle it). In any other scenario
                // -- store that in the given path)
                .map(p -> Files.isDirectory(p) ? p.resolve(defaultFileName) : p)
                // if nothing was given on the command line, use the default
                .orElse(defaultFilePath)
                // and let's make sure the path is normalized:
                .normalize();
    }

    /**
     * Relative paths are resolved against the project directory; both kinds are normalized, so
     * 'a/../b.txt' becomes project/b.txt.
     */
    public Path adjustPathToProject(Path resPath) {
        if (!resPath.isAbsolute()) {
            resPath = getProjectPath().resolve(resPath);
        }
        return resPath.normalize();
    }

    public Path getScenarioSourceFilePath(String defaultFilename) {
        // The scenario source option wins when set, placed as in adjustPathToProject; otherwise
        // the default name is put in the run-source folder.
        return getOptional(Config.Keys.SCENARIO_SOURCE, String.class)
                .map(Path::of)
                .map(this::adjustPathToProject)
                .orElse(getLocation(ProjectLocation.RunSource).resolve(defaultFilename));
    }

    /**
     * Returns null when no highlight file is configured; resolve keeps an absolute value as given
     * and places a relative one under the project directory.
     */
    public Path getHighlightFileName() {
        return config
                .get(Config.Keys.HIGHLIGHT_FILE, String.class)
                .map(x -> getProjectPath().resolve(x))
                .orElse(null);
    }
}
