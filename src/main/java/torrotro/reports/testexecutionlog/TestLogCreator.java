/*
 * Builds the test log report: it opens a SQLite-backed storage driver, creates the output folder,
 * picks the report view for the configured format, and feeds it suites and runs loaded from
 * storage. Each view sees startReport once, then for each selected suite processSuitePage followed
 * by processRunPage for each run of that suite, and finally endReport with all suites, their
 * metadata and result counts. The storage driver sits in a field shared by the helper methods and
 * is closed when createReport ends. A query option chooses the suites: all of them, the last one
 * or last N, or a comma-separated list of ids.
 */
package torrotro.reports.testexecutionlog;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import torrotro.Main;
import torrotro.TorrotroException;
import torrotro.app.ExitCode;
import torrotro.configs.Config;
import torrotro.configs.RunOptions;
import torrotro.reports.ExecutionResult;
import torrotro.reports.junit.JUnitLogView;
import torrotro.reports.reporterV2.db.SingleRunEntry;
import torrotro.reports.reporterV2.db.SqliteStorageDriver;
import torrotro.reports.reporterV2.db.StorageDriver;
import torrotro.reports.reporterV2.db.SuiteRunEntry;
import torrotro.reports.reporterV2.db.SuiteRunMetadata;

public class TestLogCreator {
    private StorageDriver storageDriver;

    public void createReport(RunOptions options) throws TorrotroException {
        // Created before the try so the finally block can always close it.
        storageDriver = new SqliteStorageDriver(options);

        try {
            Path defaultOutputFolder = options.getLocation(RunOptions.ProjectLocation.Reports);
            // The destination option, if set, overrides the project's reports location.
            Path outDir = options.getDestination().orElse(defaultOutputFolder).normalize();
            Main.log.info("Generating report in " + outDir.toAbsolutePath().normalize());
            Files.createDirectories(outDir);

            //create format creators for the requested report format
            Set<TestLogReportView> logCreators = createCreators(options);
            for (TestLogReportView lc : logCreators) {
                lc.startReport(outDir, options);
            }

            // An IOException thrown while generating pages also reaches the catch below, which
            // logs it as a directory error and calls Main.halt with the IOError code.
            generateSuitesPages(options, logCreators);

            Main.log.info("Done creating TestLog report");
        } catch(IOException ex) {
            Main.log.error("Error creating report directory").logError(ex);
            Main.halt(ExitCode.IOError);
        } finally {
            storageDriver.close();
        }
    }

    private void generateSuitesPages(RunOptions options, Set<TestLogReportView> logCreators) throws IOException {
        String suiteQuery = options.get(Config.Keys.REPORT_SUITE_QUERY, String.class);
        List<SuiteRunEntry> suites = getSuites(suiteQuery);
        Map<Integer, SuiteRunMetadata> mdMap = new HashMap<>();
        // creating test log metadata
        TestsMetaData testsMetaData = new TestsMetaData();

        for (SuiteRunEntry suite : suites) {
            SuiteRunMetadata md = storageDriver.getSuiteRunMd(suite.getId());
            //extract basic run properties, then load the full run data:
            List<SingleRunEntry> runsInSuite = storageDriver.getAllRuns(suite.getId()).stream().map(run -> {
                //update the number of successful, failed, error, skipped tests. using result from the run
                testsMetaData.addTestResult(run.getResult());
                // Result counts are taken from the basic run records, then each run is reloaded in
                // full, one storage call per run.
                return storageDriver.getFullRun(run.getId());
            }).collect(Collectors.toList());

            // Every view writes the suite page before any run page of that suite.
            for (TestLogReportView c : logCreators) {
                c.processSuitePage(options, suite, md, runsInSuite);
            }
            generateRunsPages(options, logCreators, runsInSuite);
            // Keyed by the metadata's own id.
            mdMap.put(md.getId(), md);
        }
        for (TestLogReportView c : logCreators) {
            c.endReport(suites, mdMap, options, testsMetaData);
        }
    }

    private List<SuiteRunEntry> getSuites(String query) {
        List<SuiteRunEntry> suites;
        // Prefixes are matched case-insensitively, so ":ALL" and ":allSuites" both select every
        // suite.
        if (query.toLowerCase().startsWith(":all")) {
            suites = storageDriver.getAllSuites();
        } else if (query.toLowerCase().startsWith(":last")) {
            // Exactly ":last", in any letter case, selects one suite.
            if (query.equalsIgnoreCase(":last")) {
                suites = storageDriver.getLastSuites(1);
            } else {
                String regex = ":last-(\\d+)";
                Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
                Matcher matcher = pattern.matcher(query);
                int n;
                // The pattern is not anchored: ":last-5" and ":LAST-5x" both give 5, while
                // ":lastx" does not match, logs an error and falls back to 15.
                if (matcher.find()) {
                    n = Integer.parseInt(matcher.group(1));
                } else {
                    Main.log.error("Wrong format: " + "\"" + query + "\"" + "  should be :last-(number), for example :last-15. hence the suites will be the last 15 suites");
                    n = 15;
                }
                suites = storageDriver.getLastSuites(n);
            }
        } else {
            // Any other query is read as ids, so "3, 7,x" selects suites 3 and 7 after "x" is
            // logged and dropped.
            String[] requestedTests = query.split(",");
            List<Integer> testsIds = getTestsIds(requestedTests);
            suites = storageDriver.getSpecificSuites(testsIds);
        }
        return suites;
    }

    private List<Integer> getTestsIds(String[] requestedTests) {
        List<Integer> ids = new ArrayList<>();
        for (String test : requestedTests) {
            try {
                // Whitespace around each id is trimmed; an entry that is not an integer is logged
                // and skipped, so the list may be shorter than the input or empty.
                ids.add(Integer.valueOf(test.trim()));
            } catch (NumberFormatException e) {
                Main.log.error("fail evaluate this number: " + test);
            }
        }
        return ids;
    }

    private void generateRunsPages(RunOptions options, Set<TestLogReportView> logCreators, List<SingleRunEntry> allSingleRuns) throws IOException {
        for (SingleRunEntry run : allSingleRuns) {
            for (TestLogReportView c : logCreators) {
                c.processRunPage(options, run);
            }
        }
    }

    /**
     * Constructs list of {@link TestLogReportView} instances
     * required by user. Supported are {@link HtmlTestLogCreator} and {@link JUnitLogView}.
     * @param options user settings for current run
     * @return Set of instances
     */
    private Set<TestLogReportView> createCreators(RunOptions options) {
        // At most one view is ever added; for the pdf and excel formats the set stays empty, so
        // suites are still loaded but no pages are written.
        Set<TestLogReportView> retVal = new HashSet<>();
        // Lowercased so "HTML" and "html" are treated alike.
        String format = options.get(Config.Keys.REPORT_FORMAT, String.class).toLowerCase();
        switch (format) {
            case "html":
                retVal.add(new HtmlTestLogCreator());
                break;
            case "pdf":
                Main.log.warn("PDF format not supported yet");
                break;
            case "junit":
                retVal.add(new JUnitLogView());
                break;
            case "excel":
            case "xls":
            case "xlsx":
                Main.log.warn("Excel format not supported yet");
                break;
            default:
                Main.log.error("Unknown report format: '" + format + "'");
                // An unknown format is logged as an error, then Main.halt is called with the
                // BadRequest exit code.
                Main.halt(ExitCode.BadRequest);
        }
        return retVal;
    }

    /**
     * Tallies run results over all reported suites for the project page; as an inner class it
     * needs a TestLogCreator instance to be created.
     */
    public class TestsMetaData {
        int successfulTests = 0;
        int failedTests = 0;
        int errorTests = 0;
        int skippedTests = 0;

        /**
         * OK and SUCCESS both count as successful, and TERMINATED and SKIP both count as skipped;
         * a value not listed in the switch leaves every counter unchanged.
         */
        public void addTestResult(ExecutionResult.RESULT result) {
            switch (result) {
                case OK:
                case SUCCESS:
                    successfulTests++;
                    break;
                case FAIL:
                    failedTests++;
                    break;
                case ERROR:
                    errorTests++;
                    break;
                case TERMINATED:
                case SKIP:
                    skippedTests++;
                    break;
            }
        }
        /**
         * Sum of the four counters, so a result not listed in the switch is not included.
         */
        public int getTotalTestCount() {
            return successfulTests + failedTests + errorTests + skippedTests;
        }
        public int getSuccessfulTestCount() {
            return successfulTests;
        }
        public int getFailedTestCount() {
            return failedTests;
        }
        public int getErrorTestCount() {
            return errorTests;
        }
        public int getSkippedTestCount() {
            return skippedTests;
        }
    }
} //class
