/*
 * Runs test scenarios of a BPjs b-program and reports their results, taking the scenarios from a
 * random run, a run trace stored in SQLite, or a decoded JSON source file. go drives the suite: it
 * checks the run id, builds the program, reporter and actuation handler in internalSetup, runs the
 * setup script, the chosen tests and the teardown script, and turns the reporter's error and
 * failure flags into an exit code. Each test runs a before-test script, sends its events through
 * the actuation handler, calls the metadata function, then runs an after-success or after-failure
 * script. failReason is the shared per-test failure state: failTest writes it, and runTrace and
 * getRunResult read it.
 */
package torrotro.runmodes;

import il.ac.bgu.cs.bp.bpjs.BPjs;
import il.ac.bgu.cs.bp.bpjs.execution.BProgramRunner;
import il.ac.bgu.cs.bp.bpjs.execution.listeners.InMemoryEventLoggingListener;
import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.output.TeeOutputStream;
import org.apache.commons.lang3.ArrayUtils;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

import torrotro.Main;
import torrotro.TorrotroException;
import torrotro.app.AdaptiveOut;
import torrotro.app.ExitCode;
import torrotro.bprogram.TorrotroBProgram;
import torrotro.bprogram.TorrotroBProgramBuilder;
import torrotro.configs.Config;
import torrotro.configs.RunOptions;
import torrotro.libraries.runtimevalues.RuntimeValuesManager;
import torrotro.reports.ActuationSummary;
import torrotro.reports.ExecutionResult;
import torrotro.reports.ExecutionSummary;
import torrotro.reports.ScriptSummary;
import torrotro.reports.junit.JUnitReporter;
import torrotro.reports.reporterV2.LogReporter;
import torrotro.reports.reporterV2.MultiReporter;
import torrotro.reports.reporterV2.StorageReporter;
import torrotro.reports.reporterV2.SuiteExecutionReporter;
import torrotro.reports.reporterV2.db.DbTraceDecoder;
import torrotro.reports.reporterV2.db.EventSelectionEntry;
import torrotro.reports.reporterV2.db.SqliteStorageDriver;
import torrotro.reports.reporterV2.db.StorageDriver;
import torrotro.runmodes.testexecution.ActuationEventHandler;
import torrotro.runmodes.testexecution.ActuationHandler;
import torrotro.runmodes.testexecution.DryRunActuationHandler;
import torrotro.runmodes.testexecution.ExecutionProgressPrinter;
import torrotro.runmodes.testexecution.LimitEventNumberListener;
import torrotro.runsourceio.JsonTraceCodec;
import torrotro.scenarios.Scenario;
import torrotro.util.EnvironmentUtils;
import torrotro.util.StreamConnector;

/**
 * One instance holds the b-program, actuation handler and reporter for a run; internalSetup
 * replaces all three, so they stay null until it is called.
 */
public class TestExecutionMode implements RunMode {

	/**
	 * Name of the JavaScript constant that internalSetup appends after the model sources and
	 * handleMetaData looks up in the global scope, to call with each scenario.
	 */
	public static final String PVG_META_DATA_FUNCTION = "__pvg_metaDataFunction";

	private TorrotroBProgram bprog;
	private ActuationHandler actuationHandler;
	private SuiteExecutionReporter reporter;
	/**
	 * Null means the current test has not failed so far. failTest sets it, the random-run error
	 * path sets it, and it is cleared at the start of internalSetup and in every runSingleTest.
	 */
	protected final AtomicReference<ExecutionSummary> failReason = new AtomicReference<>();

	/**
	 * Typical startup logic:<br> Configuration and argument parsing -&gt; Program
	 * load already in configuration -&gt; Running mode (this)
	 */
	protected void internalSetup(final RunOptions options) throws TorrotroException {
		// Clears any failure left over from an earlier setup, so getRunResult starts from success.
		failReason.set(null);
		TorrotroBProgramBuilder torrotroBProgramBuilder = new TorrotroBProgramBuilder(options);
		String addMetadataFunction = options.get(Config.Keys.METADATA_FUNCTION, String.class);
		// With the default option value, the generated line uses the named function when the model
		// defines it and falls back to ScenarioUtils.addMetadata otherwise. For a name f it yields
		// "const __pvg_metaDataFunction=(typeof f!=='undefined' ? f :
		// ScenarioUtils.addMetadata);".
		if (options.isDefaultValue(Config.Keys.METADATA_FUNCTION)) {

			torrotroBProgramBuilder.addStringAfterSource(String
					.format("const %s=(typeof %s!=='undefined' ? %s : ScenarioUtils.addMetadata);",
							PVG_META_DATA_FUNCTION,
							addMetadataFunction, addMetadataFunction));
		} else {
			// A name the user gave is bound as it stands, with no fallback, so a missing function
			// is not replaced by ScenarioUtils.addMetadata.
			torrotroBProgramBuilder.addStringAfterSource(
					"const " + PVG_META_DATA_FUNCTION + " =" + addMetadataFunction + ";");
		}

		// The metadata line is added to the builder before it is handed to setupBProgram.
		bprog = Main.setupBProgram(options, torrotroBProgramBuilder);
		// getBoolean returns an Optional and .get() expects the dry-run key to have a value. A dry
		// run gets only a log reporter and a handler that does not actuate.
		if (options.getBoolean(Config.Keys.DRY_RUN).get()) {
			reporter = new LogReporter();
			actuationHandler = new DryRunActuationHandler(getReporter());
		} else {
			reporter = createReporter();
			actuationHandler = new ActuationEventHandler(getReporter(), this);
		}

		// Each library in use may supply an actuator for these options. Present ones are
		// registered with the handler chosen above, so this step must come after the handler is
		// created.
		torrotroBProgramBuilder.getLibrariesInUse().stream()
				.map(library -> (library.getActuator(options)))
				.filter(Optional::isPresent)
				.map(Optional::get)
				.forEach(actuator -> actuationHandler.addActuator(actuator));
	}

	/**
	 * Creates the reporter used for a non-dry run: log and storage reporters, plus
	 * a JUnit reporter when enabled.
	 */
	private SuiteExecutionReporter createReporter() throws TorrotroException {
		// The log and storage reporters are always added. The storage reporter is kept in a local
		// because the JUnit reporter may need to listen to it.
		final MultiReporter multiReporter = new MultiReporter();
		multiReporter.addReporter(new LogReporter());
		final StorageReporter storageReporter = new StorageReporter(Main.options);
		multiReporter.addReporter(storageReporter);

		// The JUnit reporter is added only when the option is present and true. It is both a
		// reporter in the multi-reporter and a listener on the storage reporter.
		Main.options.getBoolean(Config.Keys.JUNIT_REPORT)
				.filter(x -> x)
				.ifPresent(x -> {
					final JUnitReporter jUnitReporter = new JUnitReporter(Main.options);
					multiReporter.addReporter(jUnitReporter);
					storageReporter.addListener(jUnitReporter);
				});

		return multiReporter;
	}

	/**
	 * Executes a test based on arguments and configuration.
	 */
	@Override
	public void go(final RunOptions options) throws TorrotroException {
		Main.log.swapStage("RUN");
		Main.log.info("Preparing to run");
		// With no scenario source given, the run is random.
		final String runSource = options.getOptional(Config.Keys.SCENARIO_SOURCE, String.class).orElse(":random");
		final Optional<Integer> runId = options.getOptional(Config.Keys.RUN_ID, Integer.class);

		final String projectName = options.getProjectPath().getFileName().toString();
		StorageDriver db = null;

		// -1 only marks a missing id. The checks below test runId.isPresent() rather than this
		// value.
		int runIdValue = runId.orElse(-1);
		boolean executionFailed = false;

		// ":log" replays a stored run, so it cannot proceed without an id.
		if (runId.isEmpty() && ":log".equals(runSource)) {
			Main.log.error("Run source :log requires specifying a run id, via --run-id");
			Main.halt(ExitCode.BadRequest);
		}

		// Ids are 1-based. In the source-file case, id n selects the nth decoded test.
		if (runId.isPresent() && runIdValue <= 0) {
			Main.log.error("Run ids must be 1 or larger.");
			Main.halt(ExitCode.BadRequest);
		}

		// One Rhino context covers the whole suite and is closed by the try-with-resources. It is
		// passed down so JavaScript functions can be called per test.
		try (Context ctx = BPjs.enterRhinoContext()) {
			internalSetup(options);

			// Any value other than ":random" or ":log" is treated as a file source.
			switch (runSource) {
				case ":random":
					startSuite(options, runSource, projectName);
					Main.log.pushStage("random");
					runRandomTest(options, ctx);
					break;

				case ":log":
					Main.log.pushStage("log:" + runIdValue);
					db = new SqliteStorageDriver(options);
					// The trace is fetched and checked before the suite starts. An empty trace
					// means no stored run has this id, and the exception thrown is caught below,
					// where it sets executionFailed.
					final List<EventSelectionEntry> eventsEntries = db.getRunTrace(runIdValue);

					if (eventsEntries.isEmpty()) {
						throw new TorrotroException(
								String.format("Illegal test Id number: %d, please check test Id number.", runIdValue));
					}

					startSuite(options, runSource, projectName);
					// The b-program is set up before the stored entries are decoded against it
					// into a scenario.
					getBprog().setup();
					Scenario trace = DbTraceDecoder.convertToTrace(eventsEntries, getBprog());

					runSingleTest(options, runIdValue, trace, ctx);
					break;

				default:
					Main.log.pushStage(runSource);
					var sourcePath = options.getScenarioSourceFilePath("ensemble.json");

					if (sourcePath == null || !Files.exists(sourcePath)) {
						var errorMessage = sourcePath == null ? "Missing Source File"
								: "Source file does not exist: "
										+ sourcePath.toAbsolutePath().normalize();
						Main.log.error(errorMessage);
						Main.halt(ExitCode.BadRequest);
					}

					List<Scenario> tests = getSourceBEvents(sourcePath);
					if (runId.isPresent()) {
						// With 5 decoded tests, run id 5 gives subList(4, 5), the fifth test
						// alone, while run id 6 throws. Ids of 0 or less were already rejected
						// above.
						if (runIdValue > tests.size()) {
							throw new TorrotroException(String
									.format("Illegal test Id number: %d, please check test Id number.", runIdValue));
						}

						tests = tests.subList(runIdValue - 1, runIdValue);
					}

					// The suite starts only after the source is decoded and the test selected, so
					// a bad source fails before the setup script runs.
					startSuite(options, runSource, projectName);
					Main.log.info(String.format("Read %d tests from %s", tests.size(), sourcePath));
					runTestList(options, tests, ctx);
					break;
			}

			// Pops the stage pushed in whichever case ran.
			Main.log.popStage();
			// Teardown runs only when the switch finished without an exception. Its result is
			// reported but does not change the exit code directly.
			runIfSpecified(options, Config.Keys.TEARDOWN)
					.ifPresent(sr -> getReporter().suiteScriptPerformed(sr.getHeadline(), sr.getScript(),
							sr.getScriptOutput(), sr.getExitCode(), sr.getResult()));
		} catch (TorrotroException x) {
			// Only TorrotroException is caught here. Other exceptions still pass through the
			// finally block and propagate.
			Main.log.error("Error on Execution: " + x.getMessage());
			executionFailed = true;
		} finally {
			// The database is opened only in the ":log" case, so it is null otherwise.
			if (db != null)
				db.close();

			// A null reporter means internalSetup threw before a reporter was created.
			if (getReporter() != null) {
				getReporter().suiteCompleted();
				internalTearDown();
				// Exit code: bit 1 for errors, bit 2 for failures
				var suiteErrors = getReporter().isHadErrors();
				var suiteFailed = getReporter().isHadFailures();
				// Errors without failures give 1, which maps to TestExecutionErrors. Both together
				// give 1 + 2 = 3, which maps to TestExecutionErrorsAndFailures.
				short bitField = 0;
				bitField += suiteErrors ? 1 : 0;
				bitField += suiteFailed ? 2 : 0;

				ExitCode res = switch (bitField) {
					case 0 -> ExitCode.AllGood;
					case 1 -> ExitCode.TestExecutionErrors;
					case 2 -> ExitCode.TestFailuresFound;
					case 3 -> ExitCode.TestExecutionErrorsAndFailures;
					default -> ExitCode.TestExecutionErrorsAndFailures;
				};

				// A run that stopped on an error (e.g. an unknown run id) must not exit as AllGood.
				if (res == ExitCode.AllGood && executionFailed)
					res = ExitCode.ExecutionError;
				// For AllGood, Main.halt is not called and go returns normally.
				if (res != ExitCode.AllGood)
					Main.halt(res);
			} else {
				Main.log.error("Error saving execution results.");
				Main.halt(ExitCode.ExecutionError);
			}
		}
	}

	/**
	 * Reports the suite start, then runs the setup script. A non-ok setup script is reported first
	 * and then halts with ExecutionError.
	 */
	private void startSuite(final RunOptions options, final String runSource, final String projectName)
			throws TorrotroException {
		getReporter().suiteStarted(projectName, LocalDateTime.now(), runSource);
		runIfSpecified(options, Config.Keys.SETUP).ifPresent(sr -> {
			getReporter().suiteScriptPerformed(sr.getHeadline(), sr.getScript(), sr.getScriptOutput(), sr.getExitCode(),
					sr.getResult());

			if (sr.getResult().notOk()) {
				Main.log.error(String.format("Due to the %s failure, this test is ending.",
						Config.Keys.SETUP.getPrettyName()));
				Main.halt(ExitCode.ExecutionError);
			}
		});
	}

	/**
	 * The program is set up first, and the JSON scenarios at the path are decoded against it.
	 */
	private List<Scenario> getSourceBEvents(final Path path) throws TorrotroException {
		getBprog().setup();
		var jsonTraceCodec = new JsonTraceCodec(getBprog());
		return jsonTraceCodec.decode(path);
	}

	/**
	 * ActuationEventHandler receives this instance and can call this, as do the test loops here. A
	 * later call overwrites an earlier reason and keeps the handler in failed-test mode.
	 */
	public void failTest(ExecutionSummary reason) {
		failReason.set(reason);
		getActuationHandler().setFailedTestMode(true);
	}

	/**
	 * Called from go's finally block after suiteCompleted.
	 */
	private void internalTearDown() {
		if (getReporter() != null) getReporter().close();
	}

	/**
	 * LimitEventNumberListener caps the run at MAX_LENGTH events. The actuation handler listens to
	 * each selected event, and the in-memory logger records the events, which form the scenario
	 * after the run ends.
	 */
	protected void runRandomTest(final RunOptions options, final Context ctx) throws TorrotroException {
		final int maxDepth = options.get(Config.Keys.MAX_LENGTH, Integer.class);
		BProgramRunner rnr = new BProgramRunner(getBprog());
		rnr.addListener(new LimitEventNumberListener(maxDepth, rnr));
		rnr.addListener(new ExecutionProgressPrinter());
		rnr.addListener(getActuationHandler());
		// addListener returns the listener it added, which is kept here to read the logged events
		// after the run.
		InMemoryEventLoggingListener eventLogger = rnr.addListener(new InMemoryEventLoggingListener());

		final LocalDateTime startTime = LocalDateTime.now();
		// A failing before-test script only marks the test as failed. The run itself still goes
		// ahead.
		getReporter().testStarted(startTime, bprog);
		getActuationHandler().setup(options);
		runIfSpecified(options, Config.Keys.BEFORE_TEST).ifPresent(sr -> {
			getReporter().runScriptPerformed(sr.getHeadline(), sr.getScript(), sr.getScriptOutput(), sr.getExitCode(),
					sr.getResult());
			if (sr.getResult().notOk()) failTest(sr);
		});
		// Each test gets its own runtime values manager, bound to this context and program.
		RuntimeValuesManager.setCurrent(new RuntimeValuesManager(ctx, getBprog()));
		// A dry run stores no runtime values, so references to them are evaluated softly.
		RuntimeValuesManager.getCurrent().setSoftMode(options.getBoolean(Config.Keys.DRY_RUN).get());
		try {
			rnr.run();
			// A failed b-program assertion fails the test, as a failed check does.
			if (rnr.hasFailedAssertion()) failTest(ActuationSummary.fail(rnr.getFailedAssertion().getMessage()));
			// The scenario is built after the run from the events that were actually selected, so
			// the metadata describes the completed run.
			Scenario scenario = new Scenario(eventLogger.getEvents());
			Scriptable scope = getBprog().getGlobalScope();
			handleMetaData(options, ctx, scenario, scope);
			// Any failure recorded so far, by a check, an assertion or the before-test script,
			// selects the after-failure script.
			Config.Keys key = failReason.get() == null ? Config.Keys.AFTER_SUCCESS : Config.Keys.AFTER_FAILURE;
			runIfSpecified(options, key)
					.ifPresent(sr -> getReporter().runScriptPerformed(sr.getHeadline(), sr.getScript(),
							sr.getScriptOutput(), sr.getExitCode(), sr.getResult()));
		} catch (final Exception e) {
			// Exceptions whose message contains the marker string are not logged here. Exceptions
			// with a null message are not logged either.
			if (e.getMessage() != null && !e.getMessage().contains("ProvengoJsException")) {
				Main.log.logError(e);
			}

			// failReason is set before the after-failure script runs. failTest then records the
			// error again and turns on failed-test mode.
			failReason.set(new ActuationSummary(ExecutionResult.error(e)));
			runIfSpecified(options, Config.Keys.AFTER_FAILURE)
					.ifPresent(sr -> getReporter().runScriptPerformed(sr.getHeadline(), sr.getScript(),
							sr.getScriptOutput(), sr.getExitCode(), sr.getResult()));
			failTest(ActuationSummary.error(e));
		} finally {
			// Runs even after an exception, so the handler is always cleaned and the test is
			// always reported, with its result taken from failReason.
			getActuationHandler().clean();
			getReporter().testCompleted(startTime, LocalDateTime.now(), getRunResult());
		}
	}

	protected void runSingleTest(final RunOptions options, final int runId, final Scenario trace, final Context ctx)
			throws TorrotroException {
		// Converts the numeric id to the string used in runTrace's log message.
		runSingleTest(options, Integer.toString(runId), trace, ctx);
	}

	protected void runSingleTest(final RunOptions options, final String runId, final Scenario trace, final Context ctx)
			throws TorrotroException {
		RuntimeValuesManager.setCurrent(new RuntimeValuesManager(ctx, getBprog()));
		RuntimeValuesManager.getCurrent().setSoftMode(options.getBoolean(Config.Keys.DRY_RUN).get());

		LocalDateTime startTime = LocalDateTime.now();
		// Unlike the random run, metadata here is computed from the given trace before any event
		// is actuated.
		getReporter().testStarted(startTime, trace, bprog);
		Scriptable scope = getBprog().getGlobalScope();
		handleMetaData(options, ctx, trace, scope);
		getActuationHandler().setup(options);
		// Cleared after handler setup so a failure from the previous test does not carry into this
		// one. A before-test failure after this point still counts.
		failReason.set(null);
		runIfSpecified(options, Config.Keys.BEFORE_TEST).ifPresent(sr -> {
			getReporter().runScriptPerformed(sr.getHeadline(), sr.getScript(), sr.getScriptOutput(), sr.getExitCode(),
					sr.getResult());
			if (sr.getResult().notOk()) failTest(sr);
		});
		// The result returned by runTrace, not getRunResult, chooses the after-script and is the
		// result reported.
		ExecutionResult result = runTrace(runId, trace);
		LocalDateTime endTime = LocalDateTime.now();

		if (result.notOk()) {
			runIfSpecified(options, Config.Keys.AFTER_FAILURE)
					.ifPresent(sr -> getReporter().runScriptPerformed(sr.getHeadline(), sr.getScript(),
							sr.getScriptOutput(), sr.getExitCode(), sr.getResult()));
		} else {
			runIfSpecified(options, Config.Keys.AFTER_SUCCESS)
					.ifPresent(sr -> getReporter().runScriptPerformed(sr.getHeadline(), sr.getScript(),
							sr.getScriptOutput(), sr.getExitCode(), sr.getResult()));
		}

		getActuationHandler().clean();
		getReporter().testCompleted(startTime, endTime, result);
	}

	/**
	 * Calls the bound metadata function with the scenario as its only argument, then passes the
	 * updated scenario to the reporter. A value that is not a Function, or a null lookup, calls
	 * Main.halt with ModelIntegrity.
	 */
	private void handleMetaData(final RunOptions options, final Context ctx, final Scenario trace,
			final Scriptable scope) {
		String addMetadataFunction = options.get(Config.Keys.METADATA_FUNCTION, String.class);
		Optional<Object> metaDataFunction = Optional.ofNullable(scope.get(PVG_META_DATA_FUNCTION, scope));
		metaDataFunction.ifPresentOrElse(namingFunction -> {
			if (namingFunction instanceof Function) {
				((Function) namingFunction).call(ctx, scope, scope, new Object[] { trace });
				getReporter().updateScenarioMetadata(trace);
			} else {
				Main.log.error("\"" + addMetadataFunction
						+ "\" is not function, please make sure this is function before you execute again.");
				Main.halt(ExitCode.ModelIntegrity);
			}
		}, () -> {
			Main.log.error("\"" + addMetadataFunction
					+ "\" is missing, please make sure this function exists before you execute again.");
			Main.halt(ExitCode.ModelIntegrity);
		});
	}



	/**
	 * The result stays SUCCESS until failReason is set, then follows its latest reason. An
	 * exception stops the loop at once.
	 */
	protected ExecutionResult runTrace(final String runId, final Scenario trace) {
		ExecutionResult result = ExecutionResult.SUCCESS;
		RuntimeValuesManager rtm = RuntimeValuesManager.getCurrent();
		for (BEvent event : trace.getEvents()) {
			try {
				// Each event is resolved through the current runtime values before it is actuated.
				// The resolved event replaces the original. Once the test failed, events are only
				// recorded, as ActuationEventHandler does, so they are not resolved either.
				event = getActuationHandler().isFailedTestMode() ? event : rtm.evaluate(event);
				getActuationHandler().eventSelected(getBprog(), event);
				// After a failure is recorded, the remaining events are still dispatched; the
				// handler keeps failed-test mode (or leaves it on a dev-mode "continue"). The
				// result takes the current failure reason.
				if (failReason.get() != null) {
					ExecutionSummary reason = failReason.get();
					result = reason.getResult();
				}
			} catch (final Exception ex) {
				// The remaining events of the trace are not dispatched after an exception.
				getActuationHandler().setFailedTestMode(true);
				Main.log.error("Fail running test id " + runId).logError(ex);
				return ExecutionResult.error(ex);
			}
		}

		return result;
	}

	protected void runTestList(final RunOptions options, final List<Scenario> tests, final Context ctx)
			throws TorrotroException {
		// testNumber is 1-based, matching the run ids accepted for file sources.
		for (int i = 0; i < tests.size(); i++) {
			int testNumber = i + 1;
			Main.log.swapStage("TEST-" + testNumber);
			// With 20 tests, test 2 gives 2*100/20 = 10 and test 3 gives 15, so without verbose
			// mode only even-numbered tests are logged. With 3 tests the values are 33, 66 and
			// 100, so only test 3 is logged.
			int percentage = testNumber * 100 / tests.size();
			if (Main.isVerbose() || percentage % 10 == 0) {
				Main.log.info("Executing test number " + testNumber);
			}
			runSingleTest(options, testNumber, tests.get(i), ctx);
		}
	}

	/**
	 * No recorded reason means the test succeeded.
	 */
	private ExecutionResult getRunResult() {
		final ExecutionSummary whyFail = failReason.get();
		return whyFail == null ? ExecutionResult.SUCCESS : whyFail.getResult();
	}

	/**
	 * Run a script from the config if specified And log the scriptErrors/output
	 */
	protected Optional<ScriptSummary> runIfSpecified(final RunOptions options, final Config.Keys key)
			throws TorrotroException {
		// A dry run never runs scripts and reports none.
		if (options.getBoolean(Config.Keys.DRY_RUN).get()) return Optional.empty();
		// Any other key is a programming error and raises an unchecked exception, not a
		// TorrotroException.
		if (!EnumSet.of(Config.Keys.BEFORE_TEST, Config.Keys.AFTER_FAILURE, Config.Keys.AFTER_SUCCESS, Config.Keys.SETUP, Config.Keys.TEARDOWN)
				.contains(key)) throw new IllegalArgumentException("Accepted keys are only for test-related scripts");
		Optional<String> specifiedScript = options.getOptional(key, String.class);
		// An unset key yields an empty Optional. A set key runs its script from the project
		// directory.
		return specifiedScript.map(script -> executeProcess(key.getPrettyName(), script, options.getProjectPath()));
	}

	/**
	 * Runs the command through the shell command built by EnvironmentUtils. A zero exit code gives
	 * SUCCESS, and any other code gives a fail result whose message includes that code.
	 */
	private ScriptSummary executeProcess(String commandTitle, final String command, final Path workingDirectory) {

		final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

		ScriptSummary rc;
		try {
			Main.log.pushStage(commandTitle);
			Main.log.info("Running " + commandTitle + " command: " + command);

			File processCwd = (workingDirectory == null) ? null : workingDirectory.toFile();

			// Both tees write into the same buffer, so the captured output mixes stdout and stderr
			// in arrival order, while the log gets stderr at Error level and stdout at Fine level.
			OutputStream outputStreamErr = new TeeOutputStream(outputStream, Main.log.asStream(AdaptiveOut.Level.Error));
			OutputStream outputStreamFine = new TeeOutputStream(outputStream, Main.log.asStream(AdaptiveOut.Level.Fine));

			// A null environment makes the child inherit this process's environment. A null
			// directory makes it run in the JVM's working directory.
			Process process = Runtime.getRuntime()
					.exec(EnvironmentUtils.getShellCommand(command), null, processCwd);

			// Run a reader thread that pipes the process's error to the logger
			StreamConnector errStreamGobbler = new StreamConnector(process.getErrorStream(), outputStreamErr);

			// Run a reader thread that pipes the process's output to the logger
			StreamConnector outStreamGobbler = new StreamConnector(process.getInputStream(), outputStreamFine);

			outStreamGobbler.start();
			errStreamGobbler.start();

			// After the process exits, each reader gets up to 10 seconds to drain its stream, so
			// the buffer is complete before it is copied.
			final int exitCode = process.waitFor();
			outStreamGobbler.await(10, TimeUnit.SECONDS);
			errStreamGobbler.await(10, TimeUnit.SECONDS);

			Main.log.info("Done running " + commandTitle + " command: " + command);
			if (exitCode != 0) {
				String failMessage = "Running " + commandTitle + " exit with an error (exit code = " + exitCode + ")";
				rc = new ScriptSummary(commandTitle, command, outputStream.toByteArray(), exitCode,
						ExecutionResult.fail(failMessage));
			} else {
				rc = new ScriptSummary(commandTitle, command, outputStream.toByteArray(), exitCode,
						ExecutionResult.SUCCESS);
			}
		} catch (final Exception e) {
			Main.log.error(e.getMessage());
			byte[] scriptOutput;
			// Exit code -1 and an error result mark a command that failed in Java, for example one
			// that could not start or whose wait was interrupted.
			if (outputStream.size() == 0) {
				// No output was captured (e.g. the command could not be started),
				// so the exception message is used as the output
				scriptOutput = e.getMessage().getBytes();
			} else {
				// Output captured before the exception is kept, and the exception message is
				// appended after a blank line.
				String errorMessage = "\n\nError:\n" + e.getMessage();
				scriptOutput = ArrayUtils.addAll(outputStream.toByteArray(), errorMessage.getBytes());
			}
			rc = new ScriptSummary(commandTitle, command, scriptOutput, -1, ExecutionResult.error(e));
			return rc;
		} finally {
			Main.log.popStage();
		}
		return rc;
	}

	public ActuationHandler getActuationHandler() {
		return actuationHandler;
	}

	/**
	 * internalSetup overwrites the handler, so a replacement must be set after setup to take
	 * effect.
	 */
	public void setActuationHandler(ActuationHandler actuationHandler) {
		this.actuationHandler = actuationHandler;
	}

	protected TorrotroBProgram getBprog() {
		return bprog;
	}

	/**
	 * Null before internalSetup has created a reporter, which go's finally block checks for.
	 */
	protected SuiteExecutionReporter getReporter() {
		return reporter;
	}
}
