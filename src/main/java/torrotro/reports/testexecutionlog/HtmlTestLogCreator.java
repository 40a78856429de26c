/*
 * Renders an HTML test log from stored run data with FreeMarker templates: one index page per
 * suite, one index page per run nested under its suite's folder, and a project index at the report
 * root. startReport must run first, because it sets the charset, timestamp and root directory that
 * every later call reads. Each suite and run page gets a sibling JSON file holding the raw event
 * data of its runs, which the page offers as a download. The script outputs and artifacts a page
 * refers to are copied into an artifact folder beside that page. Template and write errors inside
 * the page-rendering blocks are logged instead of thrown, so later pages still get written.
 */
package torrotro.reports.testexecutionlog;

import freemarker.core.Environment;
import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.OptionalDouble;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;

import torrotro.Main;
import torrotro.app.AdaptiveOut;
import torrotro.configs.Config;
import torrotro.configs.RunOptions;
import torrotro.reports.ExecutionResult;
import torrotro.reports.reporterV2.db.EventSelectionEntry;
import torrotro.reports.reporterV2.db.LoggedArtifactsEntry;
import torrotro.reports.reporterV2.db.ScriptRecordEntry;
import torrotro.reports.reporterV2.db.SingleRunEntry;
import torrotro.reports.reporterV2.db.SuiteRunEntry;
import torrotro.reports.reporterV2.db.SuiteRunMetadata;
import torrotro.util.CollectionHelper;
import torrotro.util.DateTimeUtils;
import torrotro.util.EnvironmentUtils;
import torrotro.util.ResourceUtils;
import torrotro.util.TagTrie;

/**
 * Holds per-report state set once in startReport (charset, timestamp, root) and one FreeMarker
 * configuration shared by all three page methods; the artifact subfolder name is a public
 * constant.
 */
public class HtmlTestLogCreator implements TestLogReportView {
    /** Configuration of templating engine. */
    private final Configuration ftlCfg = ResourceUtils.createFreeMarkerConfiguration("");

    /** Character set for all reports. */
    private Charset charset;

    /** Timestamp of report start. Presumably, can reflect all generated pages. */
    private String timestamp;

    /** Root directory of the HTML report. */
    private Path root;

    /** Key name of "artifact" subfolder constant. */
    public static final String ARTIFACT = "artifact";

    /**
     * Must be called before any other method, because charset and root are null until then.
     * Charset.forName throws for an unknown or unsupported name given in the CHARSET option.
     */
    @Override
    public void startReport(Path baseOut, RunOptions options) {
        charset = Charset.forName(options.get(Config.Keys.CHARSET, String.class));
        // Taken once, so every page of a report shows the same generation time instead of the time
        // each page was rendered.
        timestamp = LocalDateTime.now().format(DateTimeUtils.DATE_TIME_FORMATTER);
        // Every page path is resolved against this directory.
        root = baseOut;
    }

    /**
     * Writes suites/suite-<id>/index.html and its sample JSON, passes the template summary figures
     * computed over all runs of the suite, then copies the setup and teardown script outputs
     * beside the page.
     */
    @Override
    public void processSuitePage(RunOptions options, SuiteRunEntry suite, SuiteRunMetadata suiteMd, List<SingleRunEntry> runs) throws IOException {
        Path pagePath = pathForSuitePage(suite);
        // For suite 7 this gives suites/suite-7/suite-7-sample.json, next to the page.
        Path samplePath = pagePath.resolveSibling("suite-" + suite.getId() + "-sample.json");
        // A failed directory creation is already logged by tryCreateDirectories, so the suite is
        // silently skipped and nothing is written for it.
        if (!tryCreateDirectories(pagePath.getParent())) return;  // skip this suite
        // Written outside the try below, so an IOException here propagates to the caller instead
        // of being logged.
        createRunSourceJson(samplePath, runs);

        try (Writer outWrt = Files.newBufferedWriter(pagePath, charset)) {
            // Setup and teardown are found by matching each record's headline against the option's
            // pretty name; either is null when no record matches, and the template then receives
            // null.
            ScriptRecordEntry setup = suite.getScriptsRecord().stream().filter(s -> Config.Keys.SETUP.getPrettyName().equals(s.getHeadline())).findAny().orElse(null);
            ScriptRecordEntry teardown = suite.getScriptsRecord().stream().filter(s -> Config.Keys.TEARDOWN.getPrettyName().equals(s.getHeadline())).findAny().orElse(null);
            Template tpt = ftlCfg.getTemplate("templates/testLogReport/TestLogSuitePage.ftl");
            Map<String, Object> variables = new HashMap<>();
            Map<String, Integer> errorMap = getErrorsMap(runs);

            // Merging every run's tags into one trie gives the union of tags and labels across the
            // whole suite.
            TagTrie allTags = new TagTrie();
            runs.forEach(r -> allTags.merge(r.getTags()));
            // Copied into a new list because the result is sorted in place next.
            List<String> tags = new ArrayList<>(allTags.get(List.of()));  //tags with no labels
            tags.sort(String::compareTo);
            // tag types: ordered lists of keys:
            List<List<String>> sortedLabelKeys = allTags.getKeyList();
            // those are not in order, keys need to be ordered appropriately:
            Map<List<String>, Set<String>> labelSetList = allTags.getEntryMap();
            // Each label key path keeps its values, converted from a set to a list by
            // CollectionHelper.toOrderedList.
            Map<List<String>, List<String>> labels = labelSetList.entrySet().stream().collect(
                    Collectors.toMap(Map.Entry::getKey, e -> CollectionHelper.toOrderedList(e.getValue())));
            // The same labels keyed by the key path joined with slashes, so ["env","os"] becomes
            // "env/os", which templates can use as a plain string key.
            Map<String, List<String>> strIndexedLabels = labels.entrySet().stream().collect(
                    Collectors.toMap(e -> e.getKey().stream().collect(Collectors.joining("/")), Map.Entry::getValue));

            // Distinct results of the suite in enum declaration order; runs with FAIL, OK, FAIL
            // yield just those two constants, each once.
            List<ExecutionResult.RESULT> results = runs.stream().map(r -> r.getResult())
                    .distinct().sorted().collect(Collectors.toList());

            //top header values:
            long totalInteractions = runs.stream().mapToLong(r -> r.sutInteractionCount()).sum();
            long totalChecks = runs.stream().mapToLong(r -> r.sutCheckCount()).sum();
            // Summed pairwise; an empty run list yields Duration.ZERO instead of an empty
            // Optional.
            Duration totalDuration = runs.stream().map(r -> r.getDuration()).reduce((d1, d2) -> d1.plus(d2)).orElse(Duration.ZERO);
            // Empty for a suite with no runs, which the formatting below turns into 0.
            OptionalDouble averageDurationMillis = runs.stream().mapToLong(r -> r.getDuration().toMillis()).average();
            // Both extremes default to zero for an empty suite, so the header still shows values.
            Duration minDuration = runs.stream().map(r -> r.getDuration()).collect(Collectors.minBy((d1, d2) -> d1.compareTo(d2))).orElse(Duration.ZERO);
            Duration maxDuration = runs.stream().map(r -> r.getDuration()).collect(Collectors.maxBy((d1, d2) -> d1.compareTo(d2))).orElse(Duration.ZERO);

            variables.put("charset", charset.name());
            variables.put("suite", suite);
            variables.put("suiteMd", suiteMd);
            variables.put("start", DateTimeUtils.format(suite.getStartTime()));
            variables.put("runCount", runs.size());
            variables.put("interactionCount", totalInteractions);
            variables.put("checkCount", totalChecks);
            variables.put("totalDuration", DateTimeUtils.format(totalDuration));
            variables.put("minDuration", DateTimeUtils.format(minDuration));
            variables.put("maxDuration", DateTimeUtils.format(maxDuration));
            // The average is truncated to whole milliseconds and digit-grouped, so 1234.8 becomes
            // "1,234 msec" under a locale that groups with commas.
            variables.put("averageDurationMillis", String.format("%,d msec", (long) averageDurationMillis.orElse(0)));
            variables.put("runs", runs);
            // Passing the entry set lets the template iterate message and count pairs directly.
            variables.put("errorMap", errorMap.entrySet());
            variables.put("setupScript", setup);
            variables.put("teardownScript", teardown);
            variables.put("timestamp", timestamp);
            variables.put("sortedLabelKeys", sortedLabelKeys);
            variables.put("labels", labels);
            variables.put("strIdxLabels", strIndexedLabels);
            variables.put("tags", tags);

            variables.put("results", results);

            variables.put("modelName", suite.getProjectName());
            // Only the file name is passed, so the download link is relative and resolves to the
            // JSON written beside this page.
            variables.put("download", samplePath.getFileName());
            variables.put("offline", options.getBoolean(Config.Keys.LOGS_OFFLINE).get());
            // An explicit processing environment is used so the output encoding can be set to the
            // writer's charset before rendering.
            Environment env = tpt.createProcessingEnvironment(variables, outWrt);
            env.setOutputEncoding(charset.name());
            env.process();
            // Nulls are dropped so a suite without setup or teardown copies only what exists; the
            // copy happens after the page is rendered.
            List<Path> scriptsRecordsOutput = Stream.of(setup, teardown).filter(Objects::nonNull).map(ScriptRecordEntry::getPath).collect(Collectors.toList());
            copyArtifactsFiles(pagePath, scriptsRecordsOutput);
        } catch (IOException iox) {
            // The error is logged briefly at error level and in full at Fine level, and the method
            // returns normally so the caller goes on to the next suite.
            Main.log.error("Error writing suite-level report file").logError(iox);
            Main.log.log(AdaptiveOut.Level.Fine, iox);
        } catch (TemplateException ex) {
            Main.log.error("Error processing test suite index page").logError(ex);
            Main.log.log(AdaptiveOut.Level.Fine, ex);
        }
    }

    /**
     * Counts occurrences of error description strings in the input sequence of tests (scenarios)
     * @param runs input test run results
     * @return map of occurrences of all error messages
     */
    private Map<String, Integer> getErrorsMap(List<SingleRunEntry> runs) {
        // Example: runs FAIL "timeout", ERROR "timeout", FAIL with a null description and SUCCESS
        // "timeout" give {"timeout": 2}, since only FAIL and ERROR runs count and null
        // descriptions are skipped.
        Map<String, Integer> output = new HashMap<>();
        for (SingleRunEntry entry : runs) {
            if (entry.getResult().equals(ExecutionResult.RESULT.ERROR) || entry.getResult().equals(ExecutionResult.RESULT.FAIL)) {
                if (entry.getDescriptionResult() == null) continue;
                output.put(entry.getDescriptionResult(), output.getOrDefault(entry.getDescriptionResult(), 0) + 1);
            }
        }
        return output;
    }

    /**
     * Writes suites/suite-<suite id>/runs/run-<id>/index.html and its sample JSON, then copies
     * every artifact logged by the run's actuations and every script record output into the page's
     * artifact folder.
     */
    @Override
    public void processRunPage(RunOptions options, SingleRunEntry sre) throws IOException {
        Path pagePath = pathForRunPage(sre);
        Path samplePath = pagePath.resolveSibling("run-" + sre.getId() + "-sample.json");
        if (!tryCreateDirectories(pagePath.getParent())) return;  // skip this scenario
        Main.log.fine("test id: " + sre.getId());
        // A single-element list gives the same array-of-arrays shape as the suite file, here
        // [[events of this run]].
        createRunSourceJson(samplePath, List.of(sre));
        try (Writer outWrt = Files.newBufferedWriter(pagePath, charset)) {

            // The before-test record is the first one whose headline matches BEFORE_TEST, or null
            // if none does.
            ScriptRecordEntry before = sre.getScriptsRecord().stream()
                    .filter(s -> Config.Keys.BEFORE_TEST.getPrettyName().equals(s.getHeadline()))
                    .findFirst().orElse(null);
            // Only one after-test record is shown: whichever after-success or after-failure record
            // comes first in the record list.
            ScriptRecordEntry after = sre.getScriptsRecord().stream()
                    .filter(s -> Config.Keys.AFTER_SUCCESS.getPrettyName().equals(s.getHeadline()) || Config.Keys.AFTER_FAILURE.getPrettyName().equals(s.getHeadline()))
                    .findFirst().orElse(null);

            Template tpt = ftlCfg.getTemplate("templates/testLogReport/TestLogRunPage.ftl");
            Map<String, Object> variables = new HashMap<>();
            variables.put("charset", charset.name());
            variables.put("run", sre);
            variables.put("beforeTest", before);
            variables.put("allEvents", sre.getEvents());
            variables.put("afterTest", after);
            variables.put("start", DateTimeUtils.format(sre.getStartTime()));
            variables.put("duration", DateTimeUtils.format(sre.getDuration()));

            variables.put("result", sre.getResult());
            variables.put("timestamp", timestamp);
            variables.put("download", samplePath.getFileName());
            variables.put("offline", options.getBoolean(Config.Keys.LOGS_OFFLINE).get());
            Environment env = tpt.createProcessingEnvironment(variables, outWrt);
            env.setOutputEncoding(charset.name());
            env.process();

            // output actuations artifacts:
            List<Path> artifacts = sre.getEvents().stream()
                    .filter(e -> e.getActuations() != null)
                    .flatMap(e -> e.getActuations().stream())
                    .filter(a -> a.getArtifactsEntries() != null)
                    .flatMap(a -> a.getArtifactsEntries().stream())
                    .map(LoggedArtifactsEntry::getPath)
                    .collect(Collectors.toList());
            // The artifact paths come from every actuation of every event, skipping events without
            // actuations and actuations without artifact entries.
            copyArtifactsFiles(pagePath, artifacts);
            // Unlike the suite page, all script records of the run are copied, not only the before
            // and after ones.
            List<Path> scriptsRecordsOutput = sre.getScriptsRecord().stream()
                    .map(ScriptRecordEntry::getPath)
                    .collect(Collectors.toList());
            copyArtifactsFiles(pagePath, scriptsRecordsOutput);
        } catch (IOException iox) {
            Main.log.error("Error writing file").logError(iox);
        } catch (TemplateException ex) {
            Main.log.error("Error processing test suite index scenario template").logError(ex);
            // Any underlying cause is logged as a separate entry after the template error.
            if (ex.getCause() != null) Main.log.error("Caused by: ").logError(ex.getCause());
        }
    }

    /**
     * Copies each given file into an artifact folder beside the page and creates that folder on
     * first need. An empty list returns before any folder is made, and null paths are skipped. The
     * true flag keeps each file's last-modified date. An IOException here is thrown to the page
     * methods, which catch and log it.
     */
    private static void copyArtifactsFiles(Path pagePath, List<Path> paths) throws IOException {
        if (paths.isEmpty()) return;
        Path scriptDir = pagePath.getParent().resolve(ARTIFACT);
        if (!Files.exists(scriptDir)) {
            Files.createDirectories(scriptDir);
        }
        for (Path path : paths) {
            if (path != null) {
                FileUtils.copyFileToDirectory(path.toFile().getAbsoluteFile(), scriptDir.toFile(), true);
            }
        }
    }

    /**
     * Writes index.html at the report root listing all suites, then opens it in a viewer unless
     * batch mode is on.
     */
    @Override
    public void endReport(List<SuiteRunEntry> suites, Map<Integer, SuiteRunMetadata> suiteMetadata, RunOptions options, TestLogCreator.TestsMetaData testsMetaData) {
        Path indexPath = root.resolve("index.html");
        // The JSON rows are ordered by ascending suite id regardless of input order, while the
        // suites variable keeps the given order.
        JSONArray suitesJson = new JSONArray(suites.stream()
                .sorted(Comparator.comparing(SuiteRunEntry::getId))
                .map(SuiteRunEntry::toJson)
                .toArray());
        //convert key integers to strings for html report format
        HashMap<String, SuiteRunMetadata> suiteMdStr = new HashMap<>();
        // The template looks up metadata by string key, so metadata for suite 3 is stored under
        // "3".
        suiteMetadata.forEach((key, value) -> suiteMdStr.put(Integer.toString(key), value));

        // The project name comes from any suite; with no suites it falls back to the last element
        // of the normalized project path, so "work/shop/." gives "shop".
        String projectName = suites.stream().findAny().map(SuiteRunEntry::getProjectName).orElse(options.getProjectPath().normalize().getFileName().toString());

        try (Writer outWrt = Files.newBufferedWriter(indexPath, charset)) {
            Template tpt = ftlCfg.getTemplate("templates/testLogReport/TestLogProjectPage.ftl");
            Map<String, Object> variables = new HashMap<>();
            variables.put("charset", charset.name());
            variables.put("rowsJson", suitesJson);
            variables.put("suites", suites);
            variables.put("suiteMds", suiteMdStr);
            variables.put("timestamp", timestamp);
            variables.put("modelName", projectName);
            variables.put("modelPath", options.getProjectPath().toAbsolutePath().toString());
            variables.put("offline", options.getBoolean(Config.Keys.LOGS_OFFLINE).get());
            variables.put("testsMetaData", testsMetaData);

            Environment env = tpt.createProcessingEnvironment(variables, outWrt);
            env.setOutputEncoding(charset.name());
            env.process();

            Main.log.info("Test Log Report is ready at: " + root.resolve("index.html").toAbsolutePath().normalize());
        } catch (IOException iox) {
            Main.log.error("Error writing file").logError(iox);
        } catch (TemplateException ex) {
            Main.log.error("Error processing test suite index scenario template").logError(ex);
        }

        // Runs whether or not the index page was written, since it sits outside the try; when the
        // viewer option is absent, null is passed to openFile.
        boolean autoOpenFile = !options.getBoolean(Config.Keys.BATCH_MODE).get();
        if (autoOpenFile) {
            String outputBrowser = options.getOptional(Config.Keys.VIEWER_HTML, String.class).orElse(null);
            EnvironmentUtils.openFile(indexPath, outputBrowser);
        }
    }

    /**
     * Creates file path for report entry page.
     * @param sre entry whose page is going to be created
     * @return file path for page
     */
    Path pathForRunPage(SingleRunEntry sre) {
        // For suite 3 and run 42 this gives root/suites/suite-3/runs/run-42/index.html, nesting
        // each run under its suite's folder.
        return root.resolve("suites").resolve("suite-" + sre.getSuiteRunId()).resolve("runs").resolve("run-" + sre.getId()).resolve("index.html");
    }

    /**
     * Creates file path for report suite page.
     * @param sre entry whose page is going to be created
     * @return file path for page
     */
    Path pathForSuitePage(SuiteRunEntry sre) {
        // For suite 3 this gives root/suites/suite-3/index.html, the folder that also holds that
        // suite's runs folder.
        return root.resolve("suites").resolve("suite-" + sre.getId()).resolve("index.html");
    }

    /**
     * Creates directories for given path, if they don't exist yet.
     * @param p path for directories
     * @return true if creation succeeded, false otherwise
     */
    private boolean tryCreateDirectories(Path p) {
        // Returns false only when creation throws; an existing directory returns true without
        // being touched.
        try {
            if (!Files.exists(p)) Files.createDirectories(p);
            return true;
        } catch (IOException iox) {
            Main.log.error("Error creating directory '" + p.toAbsolutePath() + "'")
                    .logError(iox);
            return false;
        }
    }

    /**
     * Creates a JSON file of specified path with run source data for user to explore/download.
     *
     * @param samplePath path of JSON file
     * @param samples    executed runs whose event data is written
     * @throws IOException is thrown when writing files fails
     */
    private void createRunSourceJson(Path samplePath, List<SingleRunEntry> samples) throws IOException {
        // Event JSON strings are appended verbatim inside nested arrays, one inner array per run.
        // Runs with two and zero events produce [[e1,e2],[]], and no runs produce []. The file is
        // always UTF-8, whatever the report charset.
        try (BufferedWriter out = Files.newBufferedWriter(samplePath, StandardCharsets.UTF_8)) {
            out.append("[");
            int sampleCount = 0;
            for (SingleRunEntry scn : samples) {
                int eventCount = 0;
                out.append("[");
                List<EventSelectionEntry> events = scn.getEvents();
                for (EventSelectionEntry ese : events) {
                    out.append(ese.getEventDataJson());
                    eventCount++;
                    // A comma is written only between items, never after the last; this depends on
                    // the count being compared with events.size().
                    if (eventCount < events.size()) out.append(",");
                }
                out.append("]");
                sampleCount++;
                if (sampleCount < samples.size()) out.append(",");
            }
            out.append("]");
        }
    }
} //class
