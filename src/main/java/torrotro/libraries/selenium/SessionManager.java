/*
 * Keeps a process-wide registry of WebDriver instances keyed by session name, held in one
 * concurrent map shared by every caller. Drivers are registered with setDriver and later looked
 * up, closed or quit by name. getDriver, closeSession and quitSession throw
 * IllegalArgumentException for an unknown name. disposeAll quits every driver and clears the map.
 */
package torrotro.libraries.selenium;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.openqa.selenium.WebDriver;

public class SessionManager {
	private static final Map<String, WebDriver> SESSIONS = new ConcurrentHashMap<>();

	private SessionManager() {
	}

	public static boolean isSessionExists(String session) {
		return SESSIONS.containsKey(session);
	}

	public static WebDriver getDriver(String session) {
		WebDriver remoteWebDriver = SESSIONS.get(session);
		if (remoteWebDriver == null) {
			throw new IllegalArgumentException(String.format("Session %s does not exist", session));
		}
		return remoteWebDriver;
	}

	/**
	 * Returns true only when the session had exactly one window: the driver is then quit and the
	 * session removed. With more windows, e.g. three, only the current window is closed, false is
	 * returned and the session stays registered.
	 */
	public static boolean closeSession(String session) {
		WebDriver remoteWebDriver = SESSIONS.get(session);
		if (remoteWebDriver == null) {
			throw new IllegalArgumentException(String.format("Cannot close session %s since it does not exist", session));
		}
		boolean removeDriver = remoteWebDriver.getWindowHandles().size() == 1;
		if (removeDriver) {
			// quit() closes the last window too, and also stops a driver process started for the session.
			remoteWebDriver.quit();
		} else {
			remoteWebDriver.close();
		}
		if (removeDriver) {
			SESSIONS.remove(session);
			return true;
		}
		return false;
	}

	public static void quitSession(String session) {
		WebDriver remoteWebDriver = SESSIONS.get(session);
		if (remoteWebDriver == null) {
			throw new IllegalArgumentException(String.format("Cannot quit session %s since it does not exist", session));
		}
		remoteWebDriver.quit();
		SESSIONS.remove(session);
	}

	public static void disposeAll() {
		for (WebDriver driver : SESSIONS.values()) {
			driver.quit();
		}
		SESSIONS.clear();
	}

	/**
	 * Replaces any driver already stored under the same name without quitting the old one.
	 */
	public static void setDriver(String session, WebDriver driver) {
		SESSIONS.put(session, driver);
	}
}
