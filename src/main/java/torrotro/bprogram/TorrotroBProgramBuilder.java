package torrotro.bprogram;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import torrotro.TorrotroException;
import torrotro.app.AdaptiveOut;
import torrotro.configs.Config;
import torrotro.configs.RunModeOption;
import torrotro.configs.RunOptions;
import torrotro.libraries.LibraryManager;
import torrotro.libraries.TorrotroLibrary;

import static torrotro.Main.getRunOptions;
import static torrotro.Main.halt;
import static torrotro.Main.log;
import static torrotro.app.ExitCode.BadRequest;

/**
 * Collects user sources, libraries and DSLs, then turns them into an ordered list of build stages
 * for one TorrotroBProgram. Stages are fixed on the first build call, so sources added afterwards
 * do not reach later products.
 */
public class TorrotroBProgramBuilder {

    public static final String TORROTRO_ANNOTATION = "@torrotro"; //todo: remove, deprecated token
    /**
     * Current directive token; like the older one, it only counts on a comment line and only when
     * a space follows it.
     */
    public static final String PROVENGO_ANNOTATION = "@provengo";
    /**
     * Shared by every builder and used only when no name is set, so unnamed products get
     * "ProvengoBProgram-1", "ProvengoBProgram-2" and so on across instances.
     */
    private static int BPROG_COUNT = 0;

    /**
     * Final ordered stages; an empty list means loadAllStages has not run yet (see firstBuild).
     */
    private final List<BuildStage> buildStages = new ArrayList<>();
    /**
     * Sources in the order they were added; library-detected stages from setProjectDirectory come
     * before the directory files.
     */
    private final List<BuildStage> userSource = new ArrayList<>();
    /**
     * Strings that orderBuildStages places after every user source.
     */
    private final List<BuildStage> afterSource = new ArrayList<>();

    /**
     * EnumSet iterates in declaration order, so the Storylines resource is staged before
     * StateMachines whatever order they were added in.
     */
    private final Set<DSL> dslsInUse = EnumSet.noneOf(DSL.class);
    /**
     * HashSet iteration order decides the order of library code resources in buildStages, not the
     * order in which libraries were added.
     */
    private final Set<TorrotroLibrary> librariesInUse = new HashSet<>();
    private String bprogramName;
    /**
     * One counter for both string kinds: addString then addStringAfterSource yields "Added source
     * #1" and "After source #2".
     */
    private int addedCnt = 0;
    private RunModeOption runMode;
    private final RunOptions runOptions;
    /**
     * Maps each source location to the file suffix that counts as a source there; filled by
     * loadSourceLocation before each check.
     */
    private static final EnumMap<RunOptions.ProjectLocation, String> sourcesLocations = new EnumMap<>(RunOptions.ProjectLocation.class);

    public TorrotroBProgramBuilder(RunOptions someOptions) {
        runOptions = someOptions;
    }

    public TorrotroBProgramBuilder() {
        runOptions = getRunOptions();
    }
    
    /**
     * put replaces existing keys, so repeated calls leave the same three entries.
     */
    private static void loadSourceLocation(){
        sourcesLocations.put(RunOptions.ProjectLocation.JsSourceFiles, ".js");
        sourcesLocations.put(RunOptions.ProjectLocation.BpmnSourceFiles, ".bpmn");
        sourcesLocations.put(RunOptions.ProjectLocation.CombiesSourceFiles, ".combi");
    }

    /**
     * Adds a file from path
     */
    public TorrotroBProgramBuilder addFile(Path aPath) throws TorrotroException {

        // Existence is checked before readability so the message tells a missing file apart from a
        // permission problem.
        if (!java.nio.file.Files.exists(aPath)) {
            throw new TorrotroException("File " + aPath.toAbsolutePath() + " does not exist");
        }

        if (!java.nio.file.Files.isReadable(aPath)) {
            throw new TorrotroException("File " + aPath.toAbsolutePath() + " is not readable (might be a permission issue)");
        }

        // The stage holds only the path; ProgramLoader reads the content later, during
        // loadAllStages.
        userSource.add(new PathStage(aPath));

        // Lower-cased so that "Main.STORY.JS" still matches the "story.js" suffix.
        String name = aPath.getFileName().toString().toLowerCase();

        // The labelled break stops both loops at the first matching suffix, so one file enables at
        // most one DSL; "plan.plotlines.js" enables Storylines.
        outer:
        for (TorrotroBProgramBuilder.DSL dsl : TorrotroBProgramBuilder.DSL.values()) {
            for (String suffix : dsl.suffixes) {
                if (name.endsWith(suffix)) {
                    dslsInUse.add(dsl);
                    break outer;
                }
            }
        }
        return this;
    }

    /**
     * Adds a directory and all files within
     * @param aPath
     * @return this builder
     * @throws TorrotroException
     * @throws IOException 
     */
    public TorrotroBProgramBuilder setProjectDirectory(Path aPath) throws TorrotroException, IOException {
        // Add the libraries first.
        for (TorrotroLibrary library : LibraryManager.instance().getAll()) {
            // Library stages go in first, ahead of every file loaded from the folders below.
            userSource.addAll(library.detectAndLoad(runOptions));
        }

        List<String> messages = new ArrayList<>();
        Path lib = runOptions.getLocation(RunOptions.ProjectLocation.Lib);
        // Passing false lets a missing Lib folder be skipped without a message.
        messages.addAll(loadAllFilesInPath(lib, false));

        Path data = runOptions.getLocation(RunOptions.ProjectLocation.Data);
        messages.addAll(loadAllFilesInPath(data, false));

        Path source = runOptions.getLocation(RunOptions.ProjectLocation.JsSourceFiles);
        // A missing source folder gives false here, so it is skipped like the optional folders,
        // while an existing one is listed.
        messages.addAll(loadAllFilesInPath(source, Files.exists(source)));

        // loadMetaSpec returns true, so the MetaSpec folder is always considered.
        if(loadMetaSpec()){
            Path metaSpec = runOptions.getLocation(RunOptions.ProjectLocation.MetaSpec);
            messages.addAll(loadAllFilesInPath(metaSpec, false));
        }

        // Problems from every folder are reported together, comma-joined; files that loaded before
        // the exception stay in userSource.
        if (!messages.isEmpty()) {
            throw new TorrotroException("Errors loading " + aPath + ":\n" + String.join(",", messages));
        }


        return this;
    }

    // TODO get this information from RunOptions
    private boolean loadMetaSpec(){
        return true;
    }

    // returns error messages from loading, if any
    private List<String> loadAllFilesInPath(Path aPath, boolean isMandatory) throws IOException {
        List<String> messages = new ArrayList<>();

        // An optional folder that does not exist yields no messages; a mandatory one that is
        // missing makes Files.list throw an IOException.
        if (!isMandatory && !Files.exists(aPath)){
            return messages;
        }
        // try-with-resources closes the directory stream, which holds an open directory handle.
        try (Stream<Path> dirFiles = java.nio.file.Files.list(aPath)) {
            // Only regular files ending in ".js" in any case, sorted by case-sensitive name, so
            // "B.js" loads before "a.js" and the load order stays stable.
            messages = dirFiles
                    .filter(p -> p.getFileName().toString().toLowerCase().endsWith(".js"))
                    .filter(java.nio.file.Files::isRegularFile)
                    .sorted(Comparator.comparing(path -> path.getFileName().toString())) // lexical order of ALL files before adding to bProgram.
                    .map(p -> {
                        try {
                             // addFile repeats the existence and readability checks; success maps
                             // to an empty string, which the filter below drops, and a failure
                             // maps to its message.
                             addFile(p);
                            return "";
                        } catch (TorrotroException te) {
                            return te.getMessage();
                        }
                    }).filter(s -> s.length() > 0)
                    .collect(Collectors.toList());
        }
        return messages;
    }

    public static void verifyDirStructure(RunOptions runOptions) throws TorrotroException {

        // Checks run in order; the first failing check logs an error and calls halt with
        // BadRequest.
        Path aPath = runOptions.getProjectPath();

        if (!java.nio.file.Files.exists(aPath)) {
            log.error("Directory " + aPath.toAbsolutePath() + " does not exist");
            halt(BadRequest);
        }

        if (!java.nio.file.Files.isDirectory(aPath)) {
            log.error("Path " + aPath.toAbsolutePath() + " does not point to a directory");
            halt(BadRequest);
        }

        // A provengo.yml at the project root marks the older layout and is rejected even if the
        // Config folder is valid.
        Path oldYmlPath = aPath.resolve("provengo.yml");
        if (java.nio.file.Files.exists(oldYmlPath)) {
            log.error("provengo.yml file was detected at the top level of the project folder: " + oldYmlPath.toAbsolutePath() + ".\n" +
                    "This probably means the project uses an outdated structure, and needs to be updated.\n" +
                    "Please refer to the documentation for further details. http://docs.example/cli/project-structure.html");
            halt(BadRequest);
        }

        // The configuration file must sit inside the Config location.
        Path ymlPath = runOptions.getLocation(RunOptions.ProjectLocation.Config).resolve("provengo.yml");
        if (!java.nio.file.Files.exists(ymlPath)) {
            log.error("Missing provengo.yml file in path: " + ymlPath.getParent().toAbsolutePath() + ", please check again if this is Provengo project folder.");
            halt(BadRequest);
        }

        // Checked last; unlike the checks above, it throws instead of calling halt.
        if (!sourceFoldersContainsSourceFiles(runOptions)) {
            throw new MissingSourceFilesException(aPath.toAbsolutePath().toString());
        }
    }

    /**
     * Added as is: no DSL detection and no file checks, unlike addFile.
     */
    public TorrotroBProgramBuilder add(BuildStage aStage) {
        userSource.add(aStage);
        return this;
    }

    /**
     * Add a string as a file from user to the program (mostly for tests)
     */
    public TorrotroBProgramBuilder addString(String source) {
        // Pre-increment makes the first added string "Added source #1".
        userSource.add(new StringStage("Added source #" + ++addedCnt, source));
        return this;
    }

    /**
     * Add a string as a file from user to the program (mostly for tests)
     * */
    public TorrotroBProgramBuilder addStringAfterSource(String source){
        // Goes to afterSource, which orderBuildStages appends after all user sources.
        afterSource.add(new TorrotroBProgramBuilder.StringStage("After source #" + ++addedCnt,  source));
        return this;
    }

    /**
     * Adds a string as a file from resources to the program (mostly for tests)
     */
    public TorrotroBProgramBuilder addResource(String resourceName) {
        // Only the name is stored; the loader fetches the resource text during the first build.
        userSource.add(new ResourceStage(resourceName));
        return this;
    }

    public TorrotroBProgram build() throws TorrotroException {
        // Stages are built once; later calls reuse buildStages as they are.
        if ( firstBuild() ){
            loadAllStages();
        }

        // A name set by setBProgramName is reused for every build; otherwise each call draws a new
        // number from the shared counter.
        TorrotroBProgram product = new TorrotroBProgram(buildStages, bprogramName == null ? "ProvengoBProgram-" + (++BPROG_COUNT) : bprogramName);
        // Each product gets the shared prioritized strategy from TorrotroPrioritizedEss.
        product.setEventSelectionStrategy(TorrotroPrioritizedEss.get());

        // Runs on every build, so each product is pre-processed by every library in use, including
        // ones added by summons.
        librariesInUse.forEach(l -> l.preProcess(product));

        return product;
    }

    public boolean firstBuild(){
        // orderBuildStages always adds the two base resources, so after one load this returns
        // false.
        return buildStages.isEmpty();
    }

    private void loadAllStages() throws TorrotroException {

        // preprocess all user files

        List<String> errors = new ArrayList<>();
        // One loader instance serves both the first pass over user sources and the later pass over
        // the ordered stages, and shares the error list with the scanner.
        ProgramLoader programloader = new ProgramLoader(errors);

        // List.of fixes the order: the loader visits every user source first to fill content
        // caches, then the scanner reads them; content that failed to load stays null and the
        // scanner skips it.
        List.of(programloader, new PragmaScanner(errors))
                .forEach( op -> userSource.forEach(s -> s.accept(op)) );

        // Ordering runs after scanning so that libraries added by summon directives are staged
        // too.
        orderBuildStages();

        //builder logging
        if (log.getLevel() == AdaptiveOut.Level.Fine) {
            // The visitor below only logs one line per stage, by stage kind.
            log.fine("Build Stages:");
            BuildStageVisitor printer = new BuildStageVisitor() {
                @Override
                public void visit(StringStage sts) {
                    log.fine(" - String");
                }

                @Override
                public void visit(ResourceStage rss) {
                    log.fine(String.format(" - Resource %s", rss.getName()));
                }

                @Override
                public void visit(PathStage ps) {
                    log.fine(String.format(" - File %s", ps.getName()));
                }
            };
            buildStages.forEach(s->s.accept(printer));
        }

        // caching resources etc.
        buildStages.forEach(bs -> bs.accept(programloader));

        // Errors from both passes are newline-joined; buildStages is already filled here, so a
        // later build call will not load again.
        if ( !errors.isEmpty() ){
            throw new TorrotroException("Errors during build: " + String.join("\n", errors));
        }
    }

    private void orderBuildStages() {

        // The two base resources are always first and are added without the duplicate check.
        buildStages.add(new ResourceStage("dsls/bp-base.js"));
        buildStages.add(new ResourceStage("dsls/scenarioUtils.js"));

        for (TorrotroLibrary library : librariesInUse) {
            // addBuildStage skips names already staged, so a resource shared by two libraries
            // appears once.
            library.getCodeResources().stream().map(ResourceStage::new).forEach(this::addBuildStage);
        }

        for (TorrotroBProgramBuilder.DSL dsl : dslsInUse) {
            // Also deduplicated by name, so a DSL path that a library already staged is not added
            // again.
            addBuildStage(new ResourceStage(dsl.getPath()));
        }

        // User sources are appended without any duplicate check.
        buildStages.addAll(userSource); //todo: verify. this should come after dsls/libs. tests vs. user source.
        buildStages.addAll(afterSource);
    }

    private void addBuildStage(ResourceStage resourceStage) {
        // A linear scan by name over the stages added so far.
        if (buildStages.stream().noneMatch(x -> x.getName().equals(resourceStage.getName()))) {
            buildStages.add(resourceStage);
        }
    }

    private static boolean sourceFoldersContainsSourceFiles(RunOptions runOptions){
        loadSourceLocation();
        // True as soon as any one location holds a file with its suffix; for example, a single
        // ".bpmn" file is enough.
        return sourcesLocations.keySet()
                .stream()
                .anyMatch(source -> {
                    String suffix =  sourcesLocations.get(source);
                    Path sourcePath =  runOptions.getLocation(source);
                    try {
                        return isAnySourceFilesExist(sourcePath, suffix);
                    } catch (IOException e){
                        // An I/O error counts as no files for that location only; the other
                        // locations are still checked.
                        log.warn(String.format("An error occurred while trying to verify that there are source files on %s path because: %s", sourcePath.toAbsolutePath().normalize(), e.getMessage()));
                        return false;
                    }
                });
    }

    private static boolean isAnySourceFilesExist(Path sourcePath, String suffix) throws IOException{
        // A missing folder counts as empty, and only direct children are examined, not subfolders.
        if (Files.exists(sourcePath)) {
            try (Stream<Path> folderContent = Files.list(sourcePath)) {
                // Lower-cased with Locale.ROOT, so "App.JS" matches ".js".
                return folderContent.anyMatch(
                        f -> f.getFileName()
                                .toString()
                                .toLowerCase(Locale.ROOT)
                                .endsWith(suffix));
            }
        }
        return false;
    }

    // Predefined DSLs
    public enum DSL {
        /**
         * Each constant holds its resource path followed by the file-name suffixes that enable it
         * through addFile.
         */
        Storylines("dsls/storylines.js", "story.js", "plotlines.js"),
        StateMachines("libs/stateMachines.js", "states.js", "statemachines.js");

        final Set<String> suffixes;
        final String path;

        DSL(String path, String... someSuffixes) {
            // Set.of throws IllegalArgumentException on duplicate suffixes, which would fail enum
            // initialisation.
            suffixes = Set.of(someSuffixes);
            this.path = path;
        }

        public String getPath() {
            return path;
        }
    }

    public TorrotroBProgramBuilder add(TorrotroLibrary aLibrary) {
        librariesInUse.add(aLibrary);
        return this;
    }

    public TorrotroBProgramBuilder add(TorrotroBProgramBuilder.DSL aDsl) {
        dslsInUse.add(aDsl);
        return this;
    }

    public String getBProgramName() {
        return bprogramName;
    }

    public TorrotroBProgramBuilder setBProgramName(String bprogramName) {
        this.bprogramName = bprogramName;
        return this;
    }

    public RunModeOption getRunMode() {
        return runMode;
    }

    public TorrotroBProgramBuilder setRunMode(RunModeOption runMode) {
        this.runMode = runMode;
        return this;
    }

    public Set<DSL> getDslsInUse() {
        // Returns the live set, so a caller's changes affect the next first build.
        return dslsInUse;
    }

    public Set<TorrotroLibrary> getLibrariesInUse() {
        return librariesInUse;
    }

    /**
     * Double dispatch: each stage's accept calls the overload for its own type, so visitors need
     * no type checks.
     */
    public interface BuildStageVisitor {
        void visit(StringStage sts);
        void visit(ResourceStage rss);
        void visit(PathStage ps);
    }

    /**
     * A stage in the build process of TorrotroBProgram.
     */
    public static abstract class BuildStage {
        private final String name;
        /**
         * StringStage sets this in its constructor; other stages stay null until the loader fills
         * them.
         */
        private String contentCache;

        protected BuildStage(String name) {
            this.name = name;
        }

        /**
         * Package-private, so only code in this package can drive visitors over stages.
         */
        abstract void accept(BuildStageVisitor visitor);

        public String getName() {
            return name;
        }

        public String getContentCache() {
            return contentCache;
        }

        /**
         * Final so that the StringStage constructor calls a method subclasses cannot override.
         */
        public final void setContentCache(String contentCache) {
            this.contentCache = contentCache;
        }
    }

    public static class StringStage extends BuildStage {
        public StringStage(String name, String source) {
            super(name);
            setContentCache(source);
        }

        @Override
        public void accept(BuildStageVisitor visitor) {
            visitor.visit(this);
        }

        @Override
        public String toString() {
            // The name is not included, unlike the other stage kinds.
            return "[Stage addString]";
        }
    }

    public static class ResourceStage extends BuildStage {
        public ResourceStage(String name) {
            super(name);
        }

        @Override
        public void accept(BuildStageVisitor visitor) {
            visitor.visit(this);
        }

        @Override
        public String toString() {
            return "[Stage addResource " + getName() + "]";
        }
    }

    public static class PathStage extends BuildStage {
        final public Path path; 

        public PathStage(Path aPath) {
            // The path string is the stage name, used in logs and in the name-based duplicate
            // check.
            super(aPath.toString());
            path = aPath;
        }

        @Override
        public void accept(BuildStageVisitor visitor) {
            visitor.visit(this);
        }

        @Override
        public String toString() {
            return "[Stage addFile " + getName() + "]";
        }
        
    }

    /** TODO move to Library
     * Goes over all content a user has added to analyze pragmas and add libs.
     */
    class PragmaScanner implements BuildStageVisitor {

        /**
         * The same list the ProgramLoader writes to; loadAllStages reports both together.
         */
        private final List<String> errorList;

        public PragmaScanner(List<String> errorList){
            this.errorList = errorList;
        }

        @Override
        public void visit(StringStage sts) {
            log.fine("- scanning String");
            scanForDirectives(sts.getContentCache());
        }

        @Override
        public void visit(ResourceStage rss) {
            log.fine("- scanning resource "+rss.getName());
            scanForDirectives( rss.getContentCache() );
        }

        @Override
        public void visit(PathStage ps) {
            log.fine("- scanning file "+ps.getName());
            // The file name is passed so auto-summon messages can say which file caused them.
            scanForDirectives( ps.getContentCache(), ps.path.getFileName());
        }

        void scanForDirectives(String input){
            scanForDirectives(input, null);
        }

        void scanForDirectives(String input, Path path){
            if (input == null) {
                return; // content failed to load; the loader has recorded the error
            }
            // Explicit directives come first, so libraries they add are already in use and are
            // filtered out of auto-summoning.
            userSummon(input);

            // AutoLibSummon logic is here
            if ((TorrotroBProgramBuilder.this.runOptions != null) && TorrotroBProgramBuilder.this.runOptions.getBoolean(Config.Keys.AUTO_SUMMON).orElse(false)) {
                // Runs only when the AUTO_SUMMON key is present and true; a missing key or missing
                // options means off.
                autoSummon(input, path);
            }
        }

        /**
         * For a given input, check if there is a library associate-phrase keyword in the code. If so - summon it automatically.
         * @param input, the code to search for the keyword inside.
         */
        private void autoSummon(String input, Path path){
            // A plain substring test over the whole text, so the associate phrase also matches
            // inside comments or strings.
            LibraryManager.instance()
                    .getAll()
                    .stream()
                    .filter(library -> !librariesInUse.contains(library)) // If the library already in use, we don't need to summon it again
                    .forEach(library -> {
                        if(input.contains(library.getAssociatePhrase())){

                            // The enclosing builder's add(TorrotroLibrary), so the library joins
                            // librariesInUse before the stages are ordered.
                            add(library);
                            log.fine(library.getName() + " library was imported.");
                            String userInfo;

                            if (path == null) {
                                userInfo = String.format("Library '%s' summoned automatically. Add \"//@provengo summon %s\" to the top of the file to explicitly summon it. Set the auto-summon configuration key to false to disable this behavior", library.getName(), LibraryManager.instance().getSummonName(library));
                            } else {
                                // normalize removes "." and ".." segments so the message shows a
                                // cleaner path.
                                String pathStr = path.normalize().toString();
                                userInfo = String.format("%s: Library '%s' summoned automatically. Add \"//@provengo summon %s\" to the top of the file to explicitly summon it. Set the auto-summon configuration key to false to disable this behavior", pathStr, library.getName(), LibraryManager.instance().getSummonName(library));
                            }

                            log.info(userInfo);
                        }
                    });
        }

        /**
         * For a given input, check if there is explicit summon directive by the use. If so, parse the directive and summon the library.
         * @param input, the code to search for the keyword inside.
         */
        private void userSummon(String input){
            // Splits on "\n" only; the trim below drops a trailing "\r" from Windows line endings.
            try ( Scanner lineMaker = new Scanner(input).useDelimiter("\n") ) {
                for (String line; lineMaker.hasNext();) {
                    // Lower-cased, so "@Provengo Summon X" matches and the library name reaches
                    // LibraryManager in lower case.
                    line = lineMaker.next().trim().toLowerCase();

                    //todo: parse only JS?
                    if (line.startsWith("//") || line.startsWith("/*")) {

                        // Both tokens are checked on their own, so a line holding both runs two
                        // directives.
                        if ( line.contains(TORROTRO_ANNOTATION+" ") ){
                            log.info( "@torrotro is deprecated, please change to @provengo" );
                            directiveFound(line, TORROTRO_ANNOTATION);
                        }

                        if ( line.contains(PROVENGO_ANNOTATION+" ") ) {
                            directiveFound(line, PROVENGO_ANNOTATION);
                        }
                    }
                }
            }
        }

        private void directiveFound(String line, String annotation){
            // The text before the token is cut off, so it becomes the first word for the Scanner
            // below.
            int loc = line.toLowerCase().indexOf(annotation);
            line = line.substring(loc);

            int endOfCmt = line.indexOf("*/");
            if (endOfCmt > -1) {
                line = line.substring(0, endOfCmt);
            }

            try (Scanner directiveScn = new Scanner(line) ) {
                // Skips the annotation token itself.
                directiveScn.next();

                // A bare annotation gives an empty directive, which ends up in the
                // unknown-directive error.
                String directive = directiveScn.hasNext() ? directiveScn.next() : "";
                // The rest of the line, trimmed, is the library name and may contain spaces.
                String args = directiveScn.hasNext() ? directiveScn.nextLine().trim() : "";

                if ("summon".equalsIgnoreCase(directive)) {
                    // A name that is not found adds an error, which loadAllStages throws after
                    // both passes.
                    TorrotroLibrary lib = LibraryManager.instance().get(args);
                    if (lib == null) {
                        errorList.add("Cannot find library '" + args + "'");
                    } else {
                        add(lib);
                    }
                } else {
                    errorList.add("Unknown directive: '" + directive + "' in: " + line);
                }
            }
        }

    }

}
