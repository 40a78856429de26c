/*
 * Writes a JUnit XML report. startReport creates the junit folder, each suite page then becomes
 * one file with a testcase per run, and endReport only logs the folder's location. startReport
 * must run first, since root is null until then. The XML is built by string formatting, and esc is
 * applied to every text placed in an attribute.
 */
package torrotro.reports.junit;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import torrotro.Main;
import torrotro.configs.RunOptions;
import torrotro.reports.ExecutionResult.RESULT;
import torrotro.reports.reporterV2.db.SingleRunEntry;
import torrotro.reports.reporterV2.db.SuiteRunEntry;
import torrotro.reports.reporterV2.db.SuiteRunMetadata;
import torrotro.reports.testexecutionlog.TestLogCreator;
import torrotro.reports.testexecutionlog.TestLogReportView;
import torrotro.util.DateTimeUtils;

/**
 * The JUnit form of the test log: one file per suite, junit/suite-&lt;id&gt;.xml under the report
 * folder.
 */
public class JUnitLogView implements TestLogReportView {
    private Path root;

    @Override
    public void startReport(Path baseOut, RunOptions options) throws IOException {
        root = baseOut.resolve("junit");
        Files.createDirectories(root);
    }

    @Override
    public void processSuitePage(RunOptions options, SuiteRunEntry suite, SuiteRunMetadata suiteMd, List<SingleRunEntry> runs) throws IOException {
        // The file name uses the suite id, so a second suite page with the same id overwrites the
        // earlier file.
        writeSuite(root.resolve("suite-" + suite.getId() + ".xml"), suite.getProjectName(), suite.getId(), runs);
    }

    @Override
    public void processRunPage(RunOptions options, SingleRunEntry sre) {
        // Runs are written as test cases of their suite's file.
    }

    @Override
    public void endReport(List<SuiteRunEntry> suites, Map<Integer, SuiteRunMetadata> suiteMetadata, RunOptions options, TestLogCreator.TestsMetaData testsMetaData) {
        // Only logs; all files were already written per suite.
        Main.log.info("JUnit report is ready at: " + root.toAbsolutePath().normalize());
    }

    /**
     * Writes one testsuite element with a testcase per run. FAIL gives a failure, ERROR an error,
     * SKIP and TERMINATED a skipped element.
     */
    static void writeSuite(Path file, String projectName, int suiteId, List<SingleRunEntry> runs) throws IOException {
        StringBuilder cases = new StringBuilder();
        int failures = 0, errors = 0, skipped = 0;
        Duration total = Duration.ZERO;
        for (SingleRunEntry run : runs) {
            // A missing duration counts as zero in both the testcase time and the suite total.
            Duration d = run.getDuration() != null ? run.getDuration() : Duration.ZERO;
            total = total.plus(d);
            // Untitled or blank-titled runs are named by id, for example run-42.
            String name = run.getTitle() == null || run.getTitle().isBlank() ? "run-" + run.getId() : run.getTitle();
            cases.append(String.format("  <testcase name=\"%s\" classname=\"%s\" time=\"%s\"",
                    esc(name), esc(projectName), seconds(d)));
            // A run with no result is treated as TERMINATED and so counted as skipped.
            RESULT result = run.getResult() != null ? run.getResult() : RESULT.TERMINATED;
            // The message is the run's result description if present, else the result's name, for
            // example FAIL.
            String message = esc(run.getDescriptionResult() != null ? run.getDescriptionResult() : result.name());
            switch (result) {
                case FAIL -> {
                    failures++;
                    cases.append(">\n    <failure message=\"").append(message).append("\"/>\n  </testcase>\n");
                }
                case ERROR -> {
                    errors++;
                    cases.append(">\n    <error message=\"").append(message).append("\"/>\n  </testcase>\n");
                }
                case SKIP, TERMINATED -> {
                    skipped++;
                    cases.append(">\n    <skipped message=\"").append(message).append("\"/>\n  </testcase>\n");
                }
                // Any other result closes the testcase empty and is counted in neither failures,
                // errors nor skipped.
                default -> cases.append("/>\n");
            }
        }
        // The counts are the totals from the loop above. The timestamp comes from the first run
        // only and is left out when there are no runs or that run has no start time; the
        // formatter's space becomes T.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + String.format("<testsuite name=\"%s\" id=\"%d\" tests=\"%d\" failures=\"%d\" errors=\"%d\" skipped=\"%d\" time=\"%s\"",
                        esc(projectName + "-suite-" + suiteId), suiteId, runs.size(), failures, errors, skipped, seconds(total))
                + (runs.isEmpty() || runs.get(0).getStartTime() == null ? ""
                        : " timestamp=\"" + runs.get(0).getStartTime().format(DateTimeUtils.DATE_TIME_FORMATTER).replace(' ', 'T') + "\"")
                + ">\n" + cases + "</testsuite>\n";
        // toAbsolutePath ensures there is a parent to create even for a bare file name.
        Files.createDirectories(file.toAbsolutePath().getParent());
        Files.writeString(file, xml, StandardCharsets.UTF_8);
    }

    private static String seconds(Duration d) {
        // Whole seconds and the millisecond part; for example, 62.5 seconds gives "62.500".
        return String.format("%d.%03d", d.toSeconds(), d.toMillisPart());
    }

    private static String esc(String s) {
        // Escapes the XML special characters for attribute text and drops the control characters
        // XML 1.0 forbids, keeping tab, newline and carriage return.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F]", "");
    }
}
