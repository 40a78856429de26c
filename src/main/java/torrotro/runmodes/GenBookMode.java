/*
 * Produces test books from an ensemble file by replaying each decoded scenario through a newly
 * built b-program. Each program's playback strategy selects exactly that trace's events followed
 * by an end event, while the configured JavaScript test-book function fills a TestBookScenario.
 * Every creator gets startBook, then each scenario in run-source order, then endBook. An error
 * during a replay aborts the whole book. A failed assertion is instead recorded in that scenario
 * and stops only its replay. IO errors, evaluation errors and a missing test-book function map to
 * separate exit codes.
 */
package torrotro.runmodes;

import il.ac.bgu.cs.bp.bpjs.BPjs;
import il.ac.bgu.cs.bp.bpjs.exceptions.BPjsCodeEvaluationException;
import il.ac.bgu.cs.bp.bpjs.execution.BProgramRunner;
import il.ac.bgu.cs.bp.bpjs.execution.listeners.BProgramRunnerListenerAdapter;
import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgram;
import il.ac.bgu.cs.bp.bpjs.model.SafetyViolationTag;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EcmaError;

import torrotro.Main;
import torrotro.TorrotroException;
import torrotro.app.ExitCode;
import torrotro.bprogram.PlaybackESS;
import torrotro.bprogram.TestPlan;
import torrotro.bprogram.TorrotroBProgram;
import torrotro.bprogram.TorrotroBProgramBuilder;
import torrotro.configs.Config;
import torrotro.configs.RunModeOption;
import torrotro.configs.RunOptions;
import torrotro.libraries.runtimevalues.RuntimeValuesActuator;
import torrotro.libraries.runtimevalues.RuntimeValuesManager;
import torrotro.runsourceio.JsonTraceCodec;
import torrotro.scenarios.Scenario;
import torrotro.testbooks.HPQCXlsTestBookCreator;
import torrotro.testbooks.HtmlTestBookCreator;
import torrotro.testbooks.StepElement;
import torrotro.testbooks.TestBookCreator;
import torrotro.testbooks.TestBookScenario;

public class GenBookMode implements RunMode {

	@Override
	public void go(RunOptions options) throws TorrotroException {
		Main.log.swapStage("GEN-BOOK");

		Path runSourcePath = RunMode.getEnsembleFilePath(options);

		if (!Files.exists(runSourcePath)) {
			Main.log.error(String.format("Specified scenario source file '%s' not found", runSourcePath));
			Main.halt(ExitCode.BadRequest);
			return;
		}

		// Strips ".json" case-insensitively: "Ensemble.JSON" becomes "Ensemble", while other names
		// stay whole and form the book's base name under the TestBook location.
		String outputFileName = runSourcePath.getFileName().toString();
		if (outputFileName.toLowerCase().endsWith(".json")) {
			outputFileName = outputFileName.substring(0, outputFileName.length() - 5);
		}

		Path defaultOutputPath = options.getLocation(RunOptions.ProjectLocation.TestBook).resolve(outputFileName);
		Path outFile = options.getDestinationFilePath(defaultOutputPath);

		Main.log.info("Generating test docs in " + outFile.toAbsolutePath());
		RunMode.handleOutputDirectory(defaultOutputPath, outFile);

		// Inserted verbatim as the initializer in the script appended below; if it names nothing
		// defined, evaluation raises the ReferenceError handled at the end of go.
		String testBookFunction = options.get(Config.Keys.GEN_BOOK_GENERATOR, String.class);

		try (Context rhinoCtxt = BPjs.enterRhinoContext()) {
			TorrotroBProgramBuilder tbpBuilder = new TorrotroBProgramBuilder(options);
			tbpBuilder.setRunMode(RunModeOption.GenTestBook);

			tbpBuilder.setBProgramName(options.getProjectPath().normalize().getFileName().toString());
			tbpBuilder.setProjectDirectory(options.getProjectPath());
			tbpBuilder.addResource("freeMarkerTemplates/templates/testBooks/test-book-connect.js");

			tbpBuilder.addStringAfterSource("const __pvg_testBookFunction =" + testBookFunction + ";");

			// This first build only serves to set up a program for the codec to decode events;
			// each scenario later gets its own build from the same builder.
			TorrotroBProgram bprog = tbpBuilder.build();
			bprog.setup();

			JsonTraceCodec jsonTraceCodec = new JsonTraceCodec(bprog);
			Main.log.info("Reading run source " + runSourcePath.toAbsolutePath().normalize());

			List<Scenario> ensembleTraces = jsonTraceCodec.decode(runSourcePath);
			TestPlan ensemble = new TestPlan(ensembleTraces);

			Main.log.info("read " + ensemble.getSize() + " scenarios");

			Set<TestBookCreator> bookCreators = createCreators(options);

			bookCreators.forEach(c -> c.startBook(ensemble, outFile, options));

			// One event instance is shared by all replays and exposed under the same global name,
			// so the script can recognise the appended end of each trace.
			BEvent testDocEndEvent = new BEvent("TEST_BOOK_END_EVENT");

			int counter = 1;
			List<TestBookScenario> scenarios = new ArrayList<>(ensemble.getSize());

			// In run-source order, so "Test N" is the N-th scenario, as gen-scripts numbers them.
			for (Scenario trace : ensembleTraces) {
				// Each replay runs on a newly built program rather than one left over from the
				// previous scenario.
				bprog = tbpBuilder.build();

				bprog.putInGlobalScope("TEST_BOOK_END_EVENT", testDocEndEvent);
				Scenario terminatedTrace = getTerminatedTrace(testDocEndEvent, trace);

				// Event selection is forced along the terminated trace.
				PlaybackESS ess = new PlaybackESS(terminatedTrace);
				bprog.setEventSelectionStrategy(ess);

				TestBookScenario curScenario = new TestBookScenario();
				curScenario.setTitle("Test " + counter);
				bprog.putInGlobalScope("TEST_SCENARIO", curScenario);

				BProgramRunner rnr = new BProgramRunner(bprog);
				// Carries an error out of the listener callback; it is rethrown after run,
				// aborting the whole book rather than skipping one scenario.
				AtomicReference<TorrotroException> tRef = new AtomicReference<>();
				rnr.addListener(new BProgramRunnerListenerAdapter() {
					@Override
					public void error(BProgram bp, Exception ex) {
						tRef.set(new TorrotroException("Error in book creation logic: " + ex.getLocalizedMessage(), ex));
					}

					@Override
					public void assertionFailed(BProgram bp, SafetyViolationTag theFailedAssertion) {
						curScenario.setViolationMessage(theFailedAssertion.getMessage());
						curScenario.addTag("Violation");
						curScenario.addElement(new StepElement("Violation", theFailedAssertion.getMessage()));
						// Stops only this replay; the scenario is still passed to the creators and
						// kept, tagged as a violation.
						rnr.halt();
					}
				});

				// The current runtime-values manager is rebound to each new program before its
				// run, with soft mode set before run starts.
				RuntimeValuesManager.setCurrent(new RuntimeValuesManager(rhinoCtxt, bprog));
				rnr.addListener(new BProgramRunnerListenerAdapter() {
					final RuntimeValuesActuator rtv = new RuntimeValuesActuator();

					@Override
					public void eventSelected(BProgram bp, BEvent theEvent) {
						rtv.actuate(bp, theEvent);
					}
				});

				RuntimeValuesManager.getCurrent().setSoftMode(true);

				rnr.run();

				if (tRef.get() != null) {
					throw tRef.get();
				}
				curScenario.generateHeaderTablesFromTags();

				bookCreators.forEach(c -> c.processSingleScenario(curScenario, trace, options));
				scenarios.add(curScenario);
				counter++;

				// counter is one ahead of the number of tests created so far
				if ((counter - 1) % 20 == 0) {
					Main.log.info((counter - 1) + " tests created.");
				}
			}

			bookCreators.forEach(c -> c.endBook(scenarios, ensemble, options));

			// With several creators, the path comes from an arbitrary one because set order is
			// unspecified; with none, it falls back to outFile.
			String testBookPath = bookCreators.stream()
											  .findAny()
											  .map(TestBookCreator::getTestBookPath)
											  .orElse(outFile)
											  .toAbsolutePath()
											  .normalize()
											  .toString();

			Main.log.info(String.format("Done creating %,d tests.\nTest book is ready at %s", counter-1, testBookPath));
		} catch (IOException ex) {
			Main.log.error("Error reading ensemble").logError(ex);
			Main.halt(ExitCode.IOError);
		} catch (BPjsCodeEvaluationException ex) {
			Main.log.error("js error:").logError(ex);
			Main.halt(ExitCode.ExecutionError);
		} catch (EcmaError ecmaError) {
			// Only the missing-function ReferenceError is turned into a ModelIntegrity halt; any
			// other ECMA error propagates.
			if (!ecmaError.getMessage().startsWith("ReferenceError: \"" + testBookFunction + "\" is not defined"))
				throw ecmaError;
			Main.log.error("\"" + testBookFunction + "\" function of test book generation is missing, for more information https://docs.example/main/site/Cli/0.9.5/subcommands/gen-book.html#_description");
			Main.halt(ExitCode.ModelIntegrity);

		}
	}

	/**
	 * Copies the events into a list sized for one extra entry and appends the end event, leaving
	 * the input scenario unchanged.
	 */
	private static Scenario getTerminatedTrace(BEvent testDocEndEvent, Scenario trace) {
		List<BEvent> terminatedTraceEvents = new ArrayList<>(trace.getLength() + 1);
		terminatedTraceEvents.addAll(trace.getEvents());
		terminatedTraceEvents.add(testDocEndEvent);
		return new Scenario(terminatedTraceEvents);
	}

	/**
	 * With no formats configured, only an HTML book is made. Formats are lowercased before
	 * matching. Unknown formats are skipped silently. Excel and PDF only warn, so the set can end
	 * up empty, in which case no creator receives any calls.
	 */
	private Set<TestBookCreator> createCreators(RunOptions options) {

		if (options.getOutputFormats(Config.Keys.TEST_BOOK_FORMAT)
				   .isEmpty()) {
			return Collections.singleton(new HtmlTestBookCreator());
		}

		Set<TestBookCreator> retVal = new HashSet<>();
		for (String format : options.getOutputFormats(Config.Keys.TEST_BOOK_FORMAT)) {
			format = format.toLowerCase();
			switch (format) {
			case "html":
				retVal.add(new HtmlTestBookCreator());
				break;
			case "xls":
			case "xlsx":
			case "excel":
				// TODO implement this
				Main.log.warn("Excel format not supported yet");
				break;
			case "pdf":
				// TODO implement this
				Main.log.warn("PDF format not supported yet");
				break;
			case "qc-xls":
				retVal.add(new HPQCXlsTestBookCreator());
				break;
			}
		}
		return retVal;
	}
}
