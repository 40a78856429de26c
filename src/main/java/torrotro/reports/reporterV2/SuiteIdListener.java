/*
 * Lets the code that stores suites and runs pass each newly created suite id and run id to
 * reporters.
 */
package torrotro.reports.reporterV2;

/**
 * Told the database ids of the suite and run being stored, as soon as they are created.
 */
public interface SuiteIdListener {
    void updateSuiteId(int suiteId);

    void updateRunId(int runId);
}
