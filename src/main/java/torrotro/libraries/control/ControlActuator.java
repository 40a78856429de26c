/*
 * Carries out the "Ctrl" library events that a running BProgram selects: sleeping, pausing for the
 * user, and writing markers or placeholders to the log. The batch-mode flag read in setup is the
 * only state shared across calls, and actuate relies on it being set first. Any event from another
 * library gets an empty result; any Ctrl event gets a summary, including an error summary for an
 * unknown verb.
 */
package torrotro.libraries.control;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgram;

import java.util.Optional;
import java.util.Scanner;

import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptableObject;

import torrotro.Main;
import torrotro.app.AdaptiveOut;
import torrotro.bprogram.Actuator;
import torrotro.bprogram.BpHelper;
import torrotro.configs.Config;
import torrotro.configs.RunOptions;
import torrotro.libraries.runtimevalues.RuntimeValuesManager;
import torrotro.reports.ActuationSummary;

public class ControlActuator implements Actuator {

	/**
	 * When true, "pause" does not wait for the user; it stays false if setup has not run.
	 */
	private boolean isBatchMode;

	@Override
	public Optional<ActuationSummary> setup(RunOptions runOptions) {
		// The batch-mode option must be present, because get() on an empty Optional throws.
		isBatchMode = runOptions.getBoolean(Config.Keys.BATCH_MODE).get();

		return Actuator.super.setup(runOptions);
	}

	public static boolean isControlEvent(BEvent event) {
		// The library name comes from the event, and only the exact name "Ctrl" counts.
		return BpHelper.getLibraryName(event)
				.filter(libName -> libName.equals("Ctrl"))
				.isPresent();
	}

	@Override
	public Optional<ActuationSummary> actuate(BProgram bp, BEvent event) {
		if (isControlEvent(event)) {
			NativeObject data = (NativeObject) event.getData();
			Object verb = data.get("verb");
			// The value is null when the event data has no "value" field.
			Object value = data.getOrDefault("value", null);

			ActuationSummary result;
			
			if ("sleep".equals(verb)) {
				try {
					if (value instanceof Number milliSec) {
						Thread.sleep(milliSec.longValue());
						result = ActuationSummary.ok();
					} else if (value instanceof String) {
						Object runTimeValue = RuntimeValuesManager.getCurrent().evaluateRtvToObject(value.toString());

						if (runTimeValue instanceof Number milliSec) {
							Thread.sleep(milliSec.longValue());
							result = ActuationSummary.ok();
						} else {
							result = ActuationSummary.error(new ClassCastException("Sleep duration '" + runTimeValue + "' is not a number."),
									"Sleep duration must evluate to a number. It evaluated to a "
											+ runTimeValue.getClass().getSimpleName() + " instead.");
						}
					} else {
						// A null value also reaches this branch: calling getClass on it throws
						// NullPointerException, which the catch below reports as a missing value.
						result = ActuationSummary.error(new ClassCastException("Sleep duration '" + value + "' must be a number or a runtime expression that evaluates to one."),
								"Sleep duration '" + value + "' must be a number or a runtime expression that evaluates to one. Got a " +
										value.getClass().getSimpleName() + " instead.");
					}
				} catch (InterruptedException e) {
					result = ActuationSummary.error(e, "Fail on Ctrl.sleep(" + value + ")");
				} catch (ClassCastException e) {
					result = ActuationSummary.error(e, "millisecond value is of an illegal type, it should be a numeric value");
				} catch (NullPointerException e) {
					result = ActuationSummary.error(e, "millisecond value is missing");
				}
			} else if ("pause".equals(verb)) {
				// In batch mode the pause becomes a no-op, so unattended runs never block on the
				// console.
				if (isBatchMode == false) {
					String message = getStringFromJsObject(value);
					if (message != null && !message.equals("")) {
						Main.log.boldLog(AdaptiveOut.Level.Info, message);
					}
					Main.log.info("Run paused, Press <enter> to continue.");
					// Blocks until a full line, ending in enter, is read from standard input.
					Scanner scanner = new Scanner(System.in);
					scanner.nextLine();
				}

				result = ActuationSummary.ok();

			} else if ("marker".equals(verb)) {
				String markedValue = getStringFromJsObject(value);
				Main.log.mark(markedValue);
				result = ActuationSummary.ok();

			} else if ("placeholder".equals(verb)) {
				String placeholder = getStringFromJsObject(value);
				Main.log.placeholder(placeholder);
				result = ActuationSummary.ok();

			} else {
				// The unknown verb is logged as a warning and also returned as an error.
				Main.log.warn("Ctrl: Unknown verb '" + verb + "'");
				result = ActuationSummary.error(new RuntimeException("Ctrl: Unknown verb '" + verb + "'"));
			}
			return Optional.of(result);
		}
		return Optional.empty();
	}

	@Override
	public void clean() {
	}

	private String getStringFromJsObject(Object value) {
		// Scriptable values have their fields evaluated as runtime values; anything else is turned
		// into a string and evaluated. A null value becomes the string "null", and a null result
		// becomes "undefined".
		Object markedValue = value instanceof ScriptableObject ? RuntimeValuesManager.getCurrent().evaluateRtvFields((ScriptableObject) value) : RuntimeValuesManager.getCurrent().evaluateRtvToObject(String.valueOf(value));
		return markedValue != null ? markedValue.toString() : "undefined";
	}
}
