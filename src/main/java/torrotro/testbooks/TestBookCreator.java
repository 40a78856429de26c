/*
 * Defines the order a test book format is driven in: startBook before any scenario,
 * processSingleScenario once per scenario with its trace, then endBook with the whole list.
 */
package torrotro.testbooks;

import java.nio.file.Path;
import java.util.List;

import torrotro.bprogram.TestPlan;
import torrotro.configs.RunOptions;
import torrotro.scenarios.Scenario;

/**
 * Writes a test book in one format. Called once to start, once per scenario, and once to end.
 */
public interface TestBookCreator {

    void startBook(TestPlan ensemble, Path baseOut, RunOptions options);

    void processSingleScenario(TestBookScenario scenario, Scenario trace, RunOptions options);

    void endBook(List<TestBookScenario> scenarios, TestPlan ensemble, RunOptions options);

    /** The file a reader should open first. */
    Path getTestBookPath();
}
