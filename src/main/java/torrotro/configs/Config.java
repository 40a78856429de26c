/*
 * Holds configuration options in a string-keyed map and resolves lookups against a shared table of
 * defaults. Keys enumerates the recognized options and gives each one a map label, either an
 * explicit dotted path or its constant name lowercased and hyphenated. A static initializer fills
 * the default table once, keyed by those same labels, so a default is found only under its
 * getLabel() result. Values are added with putIfAbsent semantics, so whichever source is merged
 * first wins, while overwriteValue replaces unconditionally. Reads check the instance map first,
 * check the runtime type, and fall back to the default table when the key is missing or mapped to
 * null.
 */
package torrotro.configs;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import torrotro.Main;
import torrotro.libraries.selenium.WebDriverManagerType;
import torrotro.spacegraph.graphviz.GvGraph;

/**
 * Stores and provides access to the configuration options.
 * It also provides default values for optional configurations.
 */
public class Config {
    /**
     * Explicitly supplied values keyed by option label; a null value here is treated as unset by
     * both get and hasNonDefaultValueFor.
     */
    private final Map<String, Object> properties;

    /**
     * Shared by every Config instance and filled only by the static block; counts are stored as
     * Integer, probabilities as Double and flags as Boolean, so those are the classes get should
     * be asked for.
     */
    private static final Map<String, Object> defaultProperties = new HashMap<>();

    /**
     * Each constant either carries an explicit map label, optionally with a display name, or
     * relies on getLabel to derive one from its constant name.
     */
    public enum Keys {
        AFTER_FAILURE("run.scripts.after-failure", "After Failure"),
        AFTER_SUCCESS("run.scripts.after-success", "After Success"),
        AUTO_SUMMON("auto-summon", "Auto Summon"),
        GRAPH_ORDER("visualization.order"),
        BATCH_MODE,
        BEFORE_TEST("run.scripts.before-test", "Before Test"),
        BPMN_AUTO_START("bpmn.auto-start"),
        COMMAND,
        CONFIG,
        CROSSOVER_PROB("ensemble.genetic.crossover-prob"),
        CUSTOM,
        SAMPLE_OVERWRITE("sample.overwrite"),
        DRY_RUN("run.dry"),
        DEV_MODE("run.dev-mode"),
        ANALYZE_FORMAT("analyze.output.format"),
        TEST_BOOK_FORMAT("gen-book.output.format"),
        HIGHLIGHT_FILE("source.highlight"),
        HALT_CONDITION_THRESHOLD("ensemble.goals.halt-condition.threshold"),
        HALT_CONDITION_TIMEOUT("ensemble.goals.halt-condition.timeout"),
        HALT_CONDITION_STABILITY("ensemble.goals.halt-condition.stability"),
        ITERATIONS("ensemble.iterations"),
        JUNIT_FILE,
        JUNIT_REPORT("report.junit"),
        LAYOUT("visualization.layout"),
        LOGS_OFFLINE("output.offline"),
        ANALYZE_MAX_DEPTH("analyze.max-depth"),
        MAX_LENGTH("scenario.max-length"),
        MAX_PHENOTYPE_AGE("ensemble.genetic.max-phenotype-age"),
        MUTATION_PROB("ensemble.genetic.mutation-prob"),
        NO_COLOR,
        NOT_GROWING_THRESHOLD("sample.not-growing-threshold"),
        NUM_OF_GENERATIONS("ensemble.genetic.generation-attempts"),
        NUM_TESTS,
        OBJECT_PROB("sample.object-prob"),
        OPTIMIZER("ensemble.optimizer"),
        OUTPUT_FILE("output.file"),
        VIEWER_HTML("viewer.html"),
        PROFILE,
        PROJECT_PATH,
        RANDOM_SEED,
        RANKING_FUNCTION("ensemble.ranking-function"),
        SCENARIO_SOURCE("run-source"),
        SAMPLE_ALGORITHM("sample.algorithm"),
        SAMPLE_SIZE("sample.size"),
        SELENIUM_ACTION_DELAY("selenium.action-delay"),
        SELENIUM_BROWSER("selenium.browser"),
        SELENIUM_BROWSER_ARGUMENTS("selenium.browser-arguments"),
        SELENIUM_IMPLICIT_WAIT("selenium.implicit-wait"),
        SELENIUM_MAX_WINDOWS("selenium.max-windows"),
        SELENIUM_WINDOW_SIZE("selenium.window-size"),
        SELENIUM_SERVER("selenium.server"),
        SELENIUM_SHOW_SESSIONS("selenium.show-sessions"),
        SELENIUM_DRIVER_MANAGER("selenium.driver-manager"),
        SELENIUM_AUTO_SCROLL("selenium.auto-scroll"),
        SELENIUM_LOCATOR_HEALING("selenium.locator-healing.enable"),
        SETUP("run.scripts.setup", "Setup"),
        STYLE("visualization.style"),
        SUITE_SIZE("ensemble.size"),
        TEARDOWN("run.scripts.teardown", "Teardown"),
        GEN_SCRIPTS_SUFFIX("gen-scripts.suffix"),
        GEN_BOOK_GENERATOR("gen-book.generator"),
        GOALS_FUNCTION("ensemble.goals.function"),
        GOALS_GENERATION_SELECTION_COUNT("ensemble.goals.generation-attempts"),
        GOALS_NON_MINIMAL_SUITE("ensemble.goals.minimization-attempts"),
        TN5250("tn5250.server"),
        RUN_ID("source.run-id"),
        VERBOSE,
        WISH_PROB("sample.wish-prob"),
        CHARSET("report.charset"),
        REPORT_CONF("report.conf"),
        REPORT_TYPE("report.type"),
        REPORT_FORMAT("report.output.format"),
        REPORT_SUITE_QUERY("report.suite.query"),
        SINGLE_FILE("gen-scripts.single-file"),
        GEN_SCRIPTS_GENERATOR_FUNCTION("gen-scripts.generator"),
        GEN_SCRIPTS_INDEX_GENERATOR("gen-scripts.index-file.generator"),
        GEN_SCRIPTS_INDEX_NAME("gen-scripts.index-file.name"),
        GEN_SCRIPTS_OVERWRITE("gen-scripts.overwrite"),
        GEN_SCRIPTS_SINGLE_FILE_START_GENERATOR("gen-scripts.start-generator"),
        GEN_SCRIPTS_SINGLE_FILE_END_GENERATOR("gen-scripts.end-generator"),
        REST_API_VALIDATION("rest-api.ssl.validation"),
        METADATA_FUNCTION("scenario.generator.metadata"),
        DELETE_PREVIOUS("sample.delete-previous");


        /**
         * Null for constants built with the no-argument constructor, in which case getLabel
         * derives the label.
         */
        String label;
        /**
         * Null unless the two-argument constructor was used; getPrettyName then falls back to the
         * label.
         */
        String prettyName;

        Keys() {}
        Keys(String label) {
            this.label = label;
        }

        Keys(String label, String prettyName) {
            this.label = label;
            this.prettyName = prettyName;
        }

        public String getLabel() {
            // Example: NUM_TESTS has no explicit label, so it becomes "num-tests", while
            // SAMPLE_SIZE returns its given "sample.size".
            return label != null ? label : this.toString().toLowerCase().replaceAll("_", "-");
        }

        public String getPrettyName() {
            // Example: SETUP yields "Setup", LAYOUT yields its label "visualization.layout", and
            // VERBOSE yields the derived "verbose".
            return prettyName != null ? prettyName : getLabel();
        }
    }

    static {
        // Defaults are keyed by getLabel() so that lookups through either get overload, by string
        // or by Keys, land on the same entry.
        defaultProperties.put(Keys.SELENIUM_BROWSER.getLabel(), "chrome");
        defaultProperties.put(Keys.SELENIUM_WINDOW_SIZE.getLabel(), "1600x900");
        // Enum-based defaults such as this one are stored as strings, not enum values, so readers
        // must request String.class.
        defaultProperties.put(Keys.SELENIUM_DRIVER_MANAGER.getLabel(), WebDriverManagerType.NativeDriverManager.toString());
        defaultProperties.put(Keys.TN5250.getLabel(), "http://localhost:8421/");

        // Ensembler
        defaultProperties.put(Keys.RANKING_FUNCTION.getLabel(), "rankingFunction");
        defaultProperties.put(Keys.GOALS_FUNCTION.getLabel(), "makeGoals");
        // Integer literals autobox to Integer, so these counts are read with Integer.class.
        defaultProperties.put(Keys.GOALS_GENERATION_SELECTION_COUNT.getLabel(), 100);
        defaultProperties.put(Keys.GOALS_NON_MINIMAL_SUITE.getLabel(), 3);
        defaultProperties.put(Keys.SAMPLE_SIZE.getLabel(), 1500);
        defaultProperties.put(Keys.SAMPLE_ALGORITHM.getLabel(), "random");
        // Probabilities autobox to Double, so they are read with Double.class.
        defaultProperties.put(Keys.WISH_PROB.getLabel(), 0.5);
        defaultProperties.put(Keys.OBJECT_PROB.getLabel(), 0.5);
        defaultProperties.put(Keys.NOT_GROWING_THRESHOLD.getLabel(), 100);
        defaultProperties.put(Keys.SUITE_SIZE.getLabel(), 10);
        defaultProperties.put(Keys.ITERATIONS.getLabel(), 50000);

        //  Ensembler->Genetic
        defaultProperties.put(Keys.CROSSOVER_PROB.getLabel(), 0.7);
        defaultProperties.put(Keys.MUTATION_PROB.getLabel(), 0.05);
        defaultProperties.put(Keys.NUM_OF_GENERATIONS.getLabel(), 3000);
        defaultProperties.put(Keys.MAX_PHENOTYPE_AGE.getLabel(), 5);


        // Generators
        defaultProperties.put(Keys.ANALYZE_MAX_DEPTH.getLabel(), RunOptions.DEFAULT_MAX_DEPTH);
        defaultProperties.put(Keys.MAX_LENGTH.getLabel(), 500);
        defaultProperties.put(Keys.GEN_SCRIPTS_SUFFIX.getLabel(), "py");
        defaultProperties.put(Keys.CHARSET.getLabel(), "UTF-8");

        defaultProperties.put(Keys.CONFIG.getLabel(), "config/provengo.yml");
        defaultProperties.put(Keys.OPTIMIZER.getLabel(), "genetic");
        defaultProperties.put(Keys.PROJECT_PATH.getLabel(), new File(""));
        defaultProperties.put(Keys.GEN_SCRIPTS_GENERATOR_FUNCTION.getLabel(), "generateScript");
        defaultProperties.put(Keys.GEN_SCRIPTS_INDEX_GENERATOR.getLabel(),"writeIndexFile");
        defaultProperties.put(Keys.GEN_SCRIPTS_INDEX_NAME.getLabel(), "index");
        defaultProperties.put(Keys.GEN_SCRIPTS_SINGLE_FILE_START_GENERATOR.getLabel(), "singleFileStart");
        defaultProperties.put(Keys.GEN_SCRIPTS_SINGLE_FILE_END_GENERATOR.getLabel(), "singleFileEnd");
        defaultProperties.put(Keys.GEN_BOOK_GENERATOR.getLabel(), "TEST_BOOK");

        // Stored as the constant's name string rather than the enum itself, so the layout is read
        // back as a String.
        defaultProperties.put(Keys.LAYOUT.getLabel(), GvGraph.RankDir.vertical.name());
        defaultProperties.put(Keys.GRAPH_ORDER.getLabel(), "lexicographic");
        defaultProperties.put(Keys.REPORT_SUITE_QUERY.getLabel(), ":last-15");
        defaultProperties.put(Keys.JUNIT_FILE.getLabel(), "junit.xml");
        defaultProperties.put(Keys.REPORT_TYPE.getLabel(), ReportTypeOption.TestLog.toString());
        defaultProperties.put(Keys.METADATA_FUNCTION.getLabel(), "addMetadata");
        //  formats
        defaultProperties.put(Keys.ANALYZE_FORMAT.getLabel(), "json");
        defaultProperties.put(Keys.TEST_BOOK_FORMAT.getLabel(), "html");
        defaultProperties.put(Keys.REPORT_FORMAT.getLabel(), "html");
        // booleans
        defaultProperties.put(Keys.AUTO_SUMMON.getLabel(), true);
        // For every flag with a Boolean default, a get with Boolean.class comes back empty only
        // when the instance map holds a non-null value of another class.
        defaultProperties.put(Keys.BATCH_MODE.getLabel(), false);
        defaultProperties.put(Keys.SAMPLE_OVERWRITE.getLabel(), false);
        defaultProperties.put(Keys.DRY_RUN.getLabel(), false);
        defaultProperties.put(Keys.SELENIUM_MAX_WINDOWS.getLabel(), false);
        defaultProperties.put(Keys.NO_COLOR.getLabel(), false);
        defaultProperties.put(Keys.VERBOSE.getLabel(), false);
        defaultProperties.put(Keys.SELENIUM_SHOW_SESSIONS.getLabel(), false);
        defaultProperties.put(Keys.SELENIUM_LOCATOR_HEALING.getLabel(),true);
        defaultProperties.put(Keys.SELENIUM_AUTO_SCROLL.getLabel(), true);
        defaultProperties.put(Keys.SINGLE_FILE.getLabel(), false);
        defaultProperties.put(Keys.GEN_SCRIPTS_OVERWRITE.getLabel(), false);
        defaultProperties.put(Keys.LOGS_OFFLINE.getLabel(), false);
        defaultProperties.put(Keys.DEV_MODE.getLabel(), false);

        defaultProperties.put(Keys.JUNIT_REPORT.getLabel(), false);
        defaultProperties.put(Keys.REST_API_VALIDATION.getLabel(), false);

    }

    /**
     * Starts with no explicit values, so every get resolves to a default until values are added.
     */
    public Config() {
        properties = new HashMap<>();
    }

    public Config(Map<String, Object> properties) {
        // The caller's map is kept as the backing store rather than copied, so later addValue or
        // overwriteValue calls write into it and outside changes to it show up here.
        this.properties = properties;
    }

    /**
     * Get property from the configuration.
     * @param key The property name, can be built by name constants or by {@link Keys} enum.
     * @param classType The type of the expected value.
     * @return Optional value of the expected type, empty when the value doesn't match the type
     *         (values expected as strings are converted with toString()).
     *         If no such property was defined returns the default value, if exists.
     * @param <T> Expected type.
     */
    public <T> Optional<T> get(String key, Class<T> classType){
        // A key that is present but mapped to null falls through to the default, exactly like an
        // absent key.
        if(properties.containsKey(key)) {
            Object value = properties.get(key);
            if (value != null) {
                // isAssignableFrom also accepts subclasses, so asking for Number.class matches
                // both Integer and Double values, and Object.class matches anything.
                if (classType.isAssignableFrom(value.getClass())) {
                    return Optional.of((T) value);
                } else {
                    // A type mismatch does not fall back to the default: a stored String "100"
                    // requested as Integer returns empty, whereas an Integer 100 requested as
                    // String is converted to "100" below.
                    Main.log.error("Error getting config value '" + key + "': expected value of class " +
                            classType.getCanonicalName() + " actual class: " + value.getClass().getCanonicalName());

                    // Do not generate exception due to runtime type mismatch when expected string.
                    // An attempt is made to convert the result with toString()
                    if (String.class.equals(classType)) {
                        // Only String requests get this conversion; any other mismatch returns
                        // empty on the next branch.
                        return Optional.of((T) value.toString());

                    } else {
                        return Optional.empty();
                    }
                }
            }
        }

        //noinspection unchecked
        return Optional.ofNullable((T) defaultProperties.get(key));
    }

    /**
     * Delegates with the key's label, so Keys.NUM_TESTS and the string "num-tests" read the same
     * entry.
     */
    public <T> Optional<T> get(Keys key, Class<T> classType){
        return this.get(key.getLabel(), classType);
    }

    /**
     * Gets default value by key.
     * @param key default property key (Config.Keys)
     * @return The value.
     */
    public static <T> Optional<T> getDefault(Config.Keys key, Class<T> ignoredClass){
        //noinspection unchecked
        return (Optional<T>) Optional.ofNullable(defaultProperties.get(key.getLabel()));
    }

    /**
     * Adds value to configuration, If key exists does nothing.
     */
    public void addValue(String key, Object value){
        // Map.putIfAbsent also replaces an existing null mapping, so a key explicitly set to null
        // can still be filled, while any non-null value already present is kept.
        this.properties.putIfAbsent(key, value);
    }

    public void addValue(Keys key, Object value){
        this.addValue(key.getLabel(), value);
    }

    /**
     * Use this instead of addValue when a later source must win over one merged earlier.
     */
    public void overwriteValue(Keys key, Object value){
        this.properties.put(key.getLabel(), value);
    }

    public void addValues(Map<String, Object> moreProperties){
        // Each entry goes through addValue, so keys already set are left alone; merging {a=1} and
        // then {a=2} leaves a=1, giving the first source merged precedence.
        moreProperties.forEach(this::addValue);
    }

    public Set<String> getKeys(){
        // Returns the live key view of the instance map, so it lists only explicitly added keys,
        // including ones mapped to null, and none of the defaults.
        return this.properties.keySet();
    }

    public boolean hasNonDefaultValueFor(Keys aKey) {
        // True only for a non-null explicit value, which is the same condition under which get
        // skips the default table.
        return  this.properties.containsKey(aKey.getLabel()) &&
                this.properties.get(aKey.getLabel()) != null;
    }

    public boolean isDefaultValue(Keys key){
        // False both when an explicit value exists and when the key has no default registered, so
        // an unset RANDOM_SEED gives false.
        return !hasNonDefaultValueFor(key) && defaultProperties.containsKey(key.getLabel());
    }
}
