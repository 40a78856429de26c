/*
 * Handles each event the program selects during a test run: runtime values are resolved, the
 * reporter is told, then every actuator is run and the first non-ok summary is taken as the
 * failure. A failure marks the test as failed and switches the handler into failed-test mode,
 * where later events are reported and marked skipped but not actuated. In development mode the run
 * instead pauses for console input that chooses between continuing, going dry or quitting. Each
 * event's elapsed time, including any such pause, is reported when it completes.
 */
package torrotro.runmodes.testexecution;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgram;

import java.util.List;
import java.util.Optional;
import java.util.Scanner;
import java.util.stream.Collectors;

import org.mozilla.javascript.WrappedException;

import torrotro.Main;
import torrotro.app.AdaptiveOut;
import torrotro.app.ExitCode;
import torrotro.bprogram.Actuator;
import torrotro.bprogram.StopActuationException;
import torrotro.configs.Config;
import torrotro.libraries.runtimevalues.RuntimeValuesManager;
import torrotro.reports.ActuationSummary;
import torrotro.reports.reporterV2.SuiteExecutionReporter;
import torrotro.runmodes.TestExecutionMode;

public class ActuationEventHandler extends ActuationHandler {
    protected static final String MSG_SKIPPING_ACTUATION_FAILED_TEST_MODE = "Skipping actuation - failed test mode.";
    private final TestExecutionMode testExecutionMode;
    /**
     * Makes the skipping message appear once per handler rather than once per event.
     */
    private boolean isDryModeMessagePrinted = false;

    public ActuationEventHandler(SuiteExecutionReporter suiteExecutionReporter, TestExecutionMode testExecutionMode) {
        super(suiteExecutionReporter);
        this.testExecutionMode = testExecutionMode;
    }

    @Override
    public void eventSelected(BProgram bProgram, BEvent bEvent) {
        long startTime = System.currentTimeMillis();

        // The evaluated event, not the raw one, is what gets reported and actuated. This call is
        // outside the try, so a failure here is not turned into an actuation failure. Once the test
        // failed, events are only recorded: values that skipped steps would have stored are missing.
        BEvent ebEvent = isFailedTestMode() ? bEvent : RuntimeValuesManager.getCurrent().evaluate(bEvent);
        // The reporter sees the event before any actuation, so per-actuator results are recorded
        // under it.
        getSuiteExecutionReporter().eventSelected(ebEvent, bProgram.getGlobalScope());
        ActuationSummary failedActuation = null;
        try {
            if (isFailedTestMode()) {
                if(!isDryModeMessagePrinted) {
                    Main.log.info(MSG_SKIPPING_ACTUATION_FAILED_TEST_MODE);
                    isDryModeMessagePrinted = true;
                }
                // Every event selected after the switch is recorded as skipped.
                getSuiteExecutionReporter().actuationSkipped(ebEvent);
            } else {
                // Every actuator runs for every event, even after an earlier one fails, because
                // actuate never throws for an Exception; an empty result reports nothing for that
                // actuator.
                List<Optional<ActuationSummary>> results = getActuators().stream().map(actuator ->
                {
                    Optional<ActuationSummary> actuatorRecord = actuate(bProgram, ebEvent, actuator);

                    actuatorRecord.ifPresent(executionResult ->
                            getSuiteExecutionReporter().actuationPerformed(ebEvent, executionResult, actuator));
                    return actuatorRecord;
                }).collect(Collectors.toList());

                // Null when no actuator produced a non-ok summary.
                failedActuation = findFailures(results);

            }
        }
        catch (Exception e) {
            // Covers exceptions outside the per-actuator handling, such as those raised by the
            // reporter.
            failedActuation = ActuationSummary.error(e);
        } finally {
            // Runs after both success and failure; only a failure summary triggers failTest and
            // the mode switch.
            if (failedActuation != null) {
                Main.log.warn(String.format("%s: %s.", failedActuation.getResult().getType(), failedActuation.getResult().getMessage()));
                Main.log.boldLog(AdaptiveOut.Level.Warn, "Switching to test failure mode.");
                testExecutionMode.failTest(failedActuation);

                boolean devMode = Main.options.getBoolean(Config.Keys.DEV_MODE).get();

                if(devMode) {
                    Main.log.info("Development Mode: Test execution paused.");
                    Main.log.info("<enter> - continue");
                    Main.log.info("d       - switch to dry mode");
                    Main.log.info("q       - quit");
                    // System.in is left open so later pauses can read from it again
                    Scanner scanner = new Scanner(System.in);
                    String res = scanner.nextLine();
                    // Trimmed and lowercased, so " D " counts as "d"; an empty line or any other
                    // input clears failed-test mode, so later events are actuated again even
                    // though failTest has already been called.
                    res = res.trim().toLowerCase();
                    if (res.equals("d")) {
                        setFailedTestMode(true);
                    } else if (res.equals("q")) {
                        Main.halt(ExitCode.TestFailuresFound);
                    } else {
                        setFailedTestMode(false);
                    }

                }
                else {
                    // Outside development mode the first failure makes all later events dry.
                    setFailedTestMode(true);
                }


            }

            long endTime = System.currentTimeMillis();

            // Reached on every path through the try, so each selected event gets a completion with
            // its duration.
            getSuiteExecutionReporter().eventCompleted(endTime - startTime);
        }
    }

    /**
     * Turns every outcome of one actuator into a summary so a throwing actuator cannot stop the
     * others. Rhino wraps Java exceptions thrown from script code in WrappedException, so a
     * StopActuationException is unwrapped there to keep its own summary; other wrapped or plain
     * exceptions become error summaries.
     */
    private static Optional<ActuationSummary> actuate(BProgram bProgram, BEvent ebEvent, Actuator actuator) {
        Optional<ActuationSummary> actuatorRecord;
        try {
            actuatorRecord = actuator.actuate(bProgram, ebEvent);
        } catch (WrappedException e) {
            if(e.getWrappedException() instanceof StopActuationException) {
                StopActuationException stopActuationException = (StopActuationException) e.getWrappedException();
                actuatorRecord = Optional.of(stopActuationException.getActuationSummary());
            }
            else {
                actuatorRecord = Optional.of(ActuationSummary.error(e));
            }
        } catch (StopActuationException e) {
            actuatorRecord = Optional.of(e.getActuationSummary());
        } catch (Exception e) {
            actuatorRecord = Optional.of(ActuationSummary.error(e));
        }
        return actuatorRecord;
    }

    /**
     * Example: results [empty, ok, notOk A, notOk B] give A, the first failure in actuator order.
     */
    private ActuationSummary findFailures(List<Optional<ActuationSummary>> results) {
        return results.stream().filter(Optional::isPresent).map(Optional::get).filter(ActuationSummary::notOk).findFirst().orElse(null);
    }
}
