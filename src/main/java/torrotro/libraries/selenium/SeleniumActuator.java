/*
 * Turns Selenium events chosen by a BProgram into browser actions and reports each outcome as an
 * ActuationSummary. actuate skips events that SeleniumLibrary does not classify as Selenium events
 * and reads the "type" field from the event's NativeObject data. It then sleeps the configured
 * delay, if any, and uses a static factory map to build the matching SeleniumEventActuator, which
 * receives the shared ElementHealer. The built actuator runs against the run options, and its
 * selector and a screenshot are attached to the summary. Browser sessions are held in
 * SessionManager, which clean() empties.
 */
package torrotro.libraries.selenium;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgram;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;

import org.mozilla.javascript.NativeObject;
import org.openqa.selenium.NoAlertPresentException;
import org.openqa.selenium.NotFoundException;
import org.openqa.selenium.SessionNotCreatedException;
import org.openqa.selenium.WebDriver;

import torrotro.Main;
import torrotro.app.AdaptiveOut;
import torrotro.bprogram.Actuator;
import torrotro.configs.Config;
import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.actuators.AssertDomProperty;
import torrotro.libraries.selenium.actuators.AssertNotEditable;
import torrotro.libraries.selenium.actuators.AssertText;
import torrotro.libraries.selenium.actuators.AssertUrl;
import torrotro.libraries.selenium.actuators.Back;
import torrotro.libraries.selenium.actuators.CheckNonExistence;
import torrotro.libraries.selenium.actuators.Clear;
import torrotro.libraries.selenium.actuators.Click;
import torrotro.libraries.selenium.actuators.CloseSession;
import torrotro.libraries.selenium.actuators.ContextClick;
import torrotro.libraries.selenium.actuators.DoubleClick;
import torrotro.libraries.selenium.actuators.ElementHealer;
import torrotro.libraries.selenium.actuators.FileUpload;
import torrotro.libraries.selenium.actuators.Forward;
import torrotro.libraries.selenium.actuators.HandleAlert;
import torrotro.libraries.selenium.actuators.MoveToElement;
import torrotro.libraries.selenium.actuators.PressShiftTabKey;
import torrotro.libraries.selenium.actuators.PutPropertyInDom;
import torrotro.libraries.selenium.actuators.QuitSession;
import torrotro.libraries.selenium.actuators.Refresh;
import torrotro.libraries.selenium.actuators.RunCode;
import torrotro.libraries.selenium.actuators.Scroll;
import torrotro.libraries.selenium.actuators.SelectByValue;
import torrotro.libraries.selenium.actuators.SelectByVisibleText;
import torrotro.libraries.selenium.actuators.SeleniumEventActuator;
import torrotro.libraries.selenium.actuators.SetWindowSize;
import torrotro.libraries.selenium.actuators.Sleep;
import torrotro.libraries.selenium.actuators.StartSession;
import torrotro.libraries.selenium.actuators.Store;
import torrotro.libraries.selenium.actuators.SwitchFrame;
import torrotro.libraries.selenium.actuators.SwitchTab;
import torrotro.libraries.selenium.actuators.TakeScreenshot;
import torrotro.libraries.selenium.actuators.WaitForClickability;
import torrotro.libraries.selenium.actuators.WaitForInvisibility;
import torrotro.libraries.selenium.actuators.WaitForVisibility;
import torrotro.libraries.selenium.actuators.WriteText;
import torrotro.reports.ActuationSummary;
import torrotro.reports.ExecutionResult;
import torrotro.reports.LoggerArtifact;

public class SeleniumActuator implements Actuator {
	/**
	 * Maps each event "type" string to a constructor. Only StartSession reads the run options (for
	 * the configured browser); every other entry gets just the event data. A type missing from
	 * this map makes getActuator throw, so a new action needs an entry here.
	 */
	private static final Map<String, BiFunction<RunOptions, NativeObject, SeleniumEventActuator>> EVENT_ACTUATOR_FACTORIES = new HashMap<>();
	static {
		EVENT_ACTUATOR_FACTORIES.put("AssertNotEditable", (config, data) -> new AssertNotEditable(data));
		EVENT_ACTUATOR_FACTORIES.put("AssertDomProperty", (config, data) -> new AssertDomProperty(data));
		EVENT_ACTUATOR_FACTORIES.put("AssertUrl", (config, data) -> new AssertUrl(data));
		EVENT_ACTUATOR_FACTORIES.put("Click", (config, data) -> new Click(data));
		EVENT_ACTUATOR_FACTORIES.put("Forward", (config, data) -> new Forward(data));
		EVENT_ACTUATOR_FACTORIES.put("PutPropertyInDom", (config, data) -> new PutPropertyInDom(data));
		EVENT_ACTUATOR_FACTORIES.put("StartSession", (config, data) -> new StartSession(config.get(Config.Keys.SELENIUM_BROWSER, String.class), data));
		EVENT_ACTUATOR_FACTORIES.put("WaitForClickability", (config, data) -> new WaitForClickability(data));
		EVENT_ACTUATOR_FACTORIES.put("AssertText", (config, data) -> new AssertText(data));
		EVENT_ACTUATOR_FACTORIES.put("CloseSession", (config, data) -> new CloseSession(data));
		EVENT_ACTUATOR_FACTORIES.put("HandleAlert", (config, data) -> new HandleAlert(data));
		EVENT_ACTUATOR_FACTORIES.put("QuitSession", (config, data) -> new QuitSession(data));
		EVENT_ACTUATOR_FACTORIES.put("SelectByValue", (config, data) -> new SelectByValue(data));
		EVENT_ACTUATOR_FACTORIES.put("Store", (config, data) -> new Store(data));
		EVENT_ACTUATOR_FACTORIES.put("WaitForInvisibility", (config, data) -> new WaitForInvisibility(data));
		EVENT_ACTUATOR_FACTORIES.put("Back", (config, data) -> new Back(data));
		EVENT_ACTUATOR_FACTORIES.put("ContextClick", (config, data) -> new ContextClick(data));
		EVENT_ACTUATOR_FACTORIES.put("MoveToElement", (config, data) -> new MoveToElement(data));
		EVENT_ACTUATOR_FACTORIES.put("Refresh", (config, data) -> new Refresh(data));
		EVENT_ACTUATOR_FACTORIES.put("SelectByVisibleText", (config, data) -> new SelectByVisibleText(data));
		EVENT_ACTUATOR_FACTORIES.put("SetWindowSize", (config, data) -> new SetWindowSize(data));
		EVENT_ACTUATOR_FACTORIES.put("SwitchFrame", (config, data) -> new SwitchFrame(data));
		EVENT_ACTUATOR_FACTORIES.put("WaitForVisibility", (config, data) -> new WaitForVisibility(data));
		EVENT_ACTUATOR_FACTORIES.put("CheckNonExistence", (config, data) -> new CheckNonExistence(data));
		EVENT_ACTUATOR_FACTORIES.put("DoubleClick", (config, data) -> new DoubleClick(data));
		EVENT_ACTUATOR_FACTORIES.put("RunCode", (config, data) -> new RunCode(data));
		EVENT_ACTUATOR_FACTORIES.put("SwitchTab", (config, data) -> new SwitchTab(data));
		EVENT_ACTUATOR_FACTORIES.put("WriteText", (config, data) -> new WriteText(data));
		EVENT_ACTUATOR_FACTORIES.put("Clear", (config, data) -> new Clear(data));
		EVENT_ACTUATOR_FACTORIES.put("FileUpload", (config, data) -> new FileUpload(data));
		EVENT_ACTUATOR_FACTORIES.put("PressShiftTabKey", (config, data) -> new PressShiftTabKey(data));
		EVENT_ACTUATOR_FACTORIES.put("Scroll", (config, data) -> new Scroll(data));
		EVENT_ACTUATOR_FACTORIES.put("Sleep", (config, data) -> new Sleep(data));
		EVENT_ACTUATOR_FACTORIES.put("TakeScreenshot", (config, data) -> new TakeScreenshot(data));
	}

	private final RunOptions config;
	/**
	 * Milliseconds to sleep before each action except StartSession; empty when
	 * SELENIUM_ACTION_DELAY is not configured.
	 */
	private final Optional<Long> defaultDelay;
	/**
	 * Handed to every actuator built by getActuator; null when locator healing is off, and passed
	 * on as null in that case.
	 */
	private final ElementHealer healer;

	public SeleniumActuator(RunOptions config) {
		this.config = config;
		// The configured value is read as milliseconds, e.g. 500 becomes a 500 ms Duration and
		// then 500L again, so defaultDelay holds the same number as a Long.
		if (config.getOptional(Config.Keys.SELENIUM_ACTION_DELAY, Integer.class).isPresent()) {
			Integer delayInMs = config.getOptional(Config.Keys.SELENIUM_ACTION_DELAY, Integer.class).get();
			Main.log.fine(String.format("Adding implicit wait of %,d milliseconds before each Selenium action", delayInMs));
			defaultDelay = Optional.of(Duration.of(delayInMs, ChronoUnit.MILLIS).toMillis());
		} else {
			defaultDelay = Optional.empty();
		}
		// When healing is on, its history is kept in locator_healing_history.json under the
		// project's internal location.
		healer = config.get(Config.Keys.SELENIUM_LOCATOR_HEALING, Boolean.class) ? new ElementHealer(config.getLocation(RunOptions.ProjectLocation.Internal).resolve("locator_healing_history.json")) : null;
	}

	/**
	 * Returns empty for events that are not Selenium events, meaning no summary was produced for
	 * them.
	 */
	@Override
	public Optional<ActuationSummary> actuate(BProgram bp, BEvent event) {
		if (!SeleniumLibrary.isSeleniumEvent(event)) {
			return Optional.empty();
		}
		NativeObject data = (NativeObject) event.getData();
		// A missing "type" becomes the empty string, which matches no factory key. getActuator
		// then throws IllegalArgumentException before the try block, so that exception is not
		// caught here.
		String type = Optional.ofNullable(data.get("type")).map(String::valueOf).orElse("");
		ActuationSummary actRecord;
		// The delay runs before the actuator is built, so even an unknown type waits before it
		// fails.
		handleDefaultDelay(type);
		SeleniumEventActuator eventActuator = getActuator(type, data);

		try {
			actRecord = eventActuator.actuate(config);
			// When the actuator reports which selector located its element, that selector is
			// recorded in the remarks.
			if (eventActuator.getUsedSelector().isPresent()) {
				actRecord.setRemarks("Identified using " + eventActuator.getUsedSelector().get());
			}
			safeTakeScreenshot(eventActuator, actRecord, event);
		} catch (NotFoundException nfe) {
			actRecord = ActuationSummary.error(nfe);
			safeTakeScreenshot(eventActuator, actRecord, event);
		} catch (SessionNotCreatedException sessionNotCreatedException) {
			String failedMessage = sessionNotCreatedException.getRawMessage();
			Main.log.boldLog(AdaptiveOut.Level.Warn, String.format("Cannot create selenium session: %s", failedMessage));
			actRecord = new ActuationSummary(ExecutionResult.error(sessionNotCreatedException, failedMessage));
		}
		return Optional.of(actRecord);
	}

	/**
	 * takePicture may return empty, and then nothing is added. Otherwise the bytes are attached as
	 * a PNG artifact labelled "After " plus the event name.
	 */
	protected void safeTakeScreenshot(SeleniumEventActuator eventActuator, ActuationSummary actRecord, BEvent event) {
		Optional<byte[]> screenShot = eventActuator.takePicture();
		if (screenShot.isPresent()) {
			actRecord.add(new LoggerArtifact("After " + event.getName(), screenShot.get(), "image/png"));
		}
	}

	/**
	 * StartSession is never delayed. An interrupted sleep is logged, the thread's interrupt status
	 * is restored for its caller, and the action still runs.
	 */
	protected void handleDefaultDelay(String type) {
		if (!"StartSession".equals(type) && defaultDelay.isPresent()) {
			try {
				Thread.sleep(defaultDelay.get());
			} catch (InterruptedException ex) {
				Main.log.error("Interrupted while waiting for Selenium delay").logError(ex);
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Builds a new actuator for every event, so no per-action state carries over from one event to
	 * the next; only the healer is shared.
	 */
	private SeleniumEventActuator getActuator(String type, NativeObject data) {
		if (EVENT_ACTUATOR_FACTORIES.containsKey(type)) {
			SeleniumEventActuator sea = EVENT_ACTUATOR_FACTORIES.get(type).apply(config, data);
			sea.setHealer(healer);
			return sea;
		} else {
			throw new IllegalArgumentException("Unknown selenium event type: \"" + type + "\"");
		}
	}

	/**
	 * switchTo().alert() throws NoAlertPresentException when no dialog is open, and catching it
	 * turns the probe into a boolean. When it returns true, the driver's focus has moved to the
	 * alert.
	 */
	public static boolean switchToDialogIfPresent(WebDriver driver) {
		try {
			driver.switchTo().alert();
			return true;
		} catch (NoAlertPresentException ex) {
			return false;
		}
	}

	@Override
	public void clean() {
		SessionManager.disposeAll();
	}
}
