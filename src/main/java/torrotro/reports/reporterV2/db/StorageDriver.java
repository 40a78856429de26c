/*
 * Defines the persistence contract for test reporting: writers for suites, runs, scripts, events,
 * actuations and logged artifacts, plus readers that load them back by suite, run or event id.
 * updateRunTitle, updateRunTags and updateEventDuration take no identifier, so they act on the run
 * or event the implementation currently holds.
 */
package torrotro.reports.reporterV2.db;

import java.io.Closeable;
import java.util.List;

import torrotro.TorrotroException;
import torrotro.reports.LoggerArtifact;
import torrotro.reports.reporterV2.SuiteIdListener;
import torrotro.util.TagTrie;

public interface StorageDriver extends Closeable {
    String getDbVersion();

    void createDatabase() throws TorrotroException;

    void addSuite(SuiteRunEntry suite);

    void addRun(SingleRunEntry run);

    void updateRunTitle(String title);

    void updateRunTags(TagTrie tags);

    void addSuiteScript(ScriptRecordEntry script);

    void addSingleRunScript(ScriptRecordEntry script);

    void addEvent(EventSelectionEntry event);

    void updateEventDuration(long duration);

    void actuationPerformed(ExecutionRecordEntry actuation);

    void endRun(SingleRunEntry run);

    LoggedArtifactsEntry addLoggedArtifacts(LoggerArtifact artifact);

    List<SuiteRunEntry> getAllSuites();

    List<SuiteRunEntry> getLastSuites(int count);

    List<SuiteRunEntry> getSpecificSuites(List<Integer> suiteIds);

    List<SingleRunEntry> getAllRuns(int suiteRunId);

    SingleRunEntry getFullRun(int singleRunId);

    SuiteRunMetadata getSuiteRunMd(int suiteRunId);

    List<EventSelectionEntry> getRunTrace(int singleRunId);

    List<ExecutionRecordEntry> getAllActuations(int eventId);

    List<LoggedArtifactsEntry> getAllArtifacts(int suiteRunId, int singleRunId, int executionRecordId);

    void addListener(SuiteIdListener listener);

    /**
     * Narrows Closeable.close so that it throws no IOException, so callers need no checked
     * handling.
     */
    @Override
    void close();
}
