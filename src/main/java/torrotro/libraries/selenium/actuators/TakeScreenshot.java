/*
 * Captures a PNG screenshot of a session's browser view and returns it, inside a successful
 * summary, as an artifact labelled with the session name.
 */
package torrotro.libraries.selenium.actuators;

import org.mozilla.javascript.NativeObject;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;
import torrotro.reports.LoggerArtifact;

public class TakeScreenshot extends SeleniumEventActuator {

  public TakeScreenshot(NativeObject data) {
    this.session = extractSession(data);
  }

  @Override
  public ActuationSummary actuate(final RunOptions runOptions) {
    final WebDriver driver = SessionManager.getDriver(session);
    // The session's driver must implement TakesScreenshot, or this cast throws ClassCastException.
    byte[] src = ((TakesScreenshot) driver).getScreenshotAs(OutputType.BYTES);
    ActuationSummary retVal = ActuationSummary.ok();
    retVal.add(new LoggerArtifact("Session " + session, src, "image/png"));
    return retVal;
  }
}
