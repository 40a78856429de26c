package torrotro.reports.testexecutionlog;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import torrotro.configs.RunOptions;
import torrotro.reports.reporterV2.db.SingleRunEntry;
import torrotro.reports.reporterV2.db.SuiteRunEntry;
import torrotro.reports.reporterV2.db.SuiteRunMetadata;

/**
 * One output format of the test log. TestLogCreator calls startReport once, then for each suite
 * processSuitePage followed by processRunPage for each of its runs, and finally endReport once
 * after all suites.
 */
public interface TestLogReportView {

    /**
     * Prepares new report instance.
     * @param baseOut base output directory for report
     * @param options user settings for current run
     */
    void startReport(Path baseOut, RunOptions options) throws IOException;

    /**
     * Template method to process current suite page including writing it to file
     *
     * @param options user settings for current run
     * @param suite suite whose page is generated
     * @param suiteMd metadata of the suite
     * @param runs full data for runs of the suite
     * @throws IOException if writing to file fails
     */
    void processSuitePage(RunOptions options, SuiteRunEntry suite, SuiteRunMetadata suiteMd, List<SingleRunEntry> runs) throws IOException;

    /**
     * Generates report for a single test.
     *
     * @param options user settings for current run
     * @param sre full data for run
     * @throws IOException thrown when writing to file failed
     */
    void processRunPage(RunOptions options, SingleRunEntry sre) throws IOException;

    /**
     * Does final things at the end of report generation.
     * @param suites - suites to process
     * @param suiteMetadata test suits metadata
     * @param options user settings for current run
     * @param testsMetaData test final results metadata to display in the report
     * @throws IOException  thrown when writing to file failed
     */
    void endReport(List<SuiteRunEntry> suites, Map<Integer, SuiteRunMetadata> suiteMetadata, RunOptions options, TestLogCreator.TestsMetaData testsMetaData) throws IOException;
}
