/*
 * Finds the element for the step's selectors in a session and passes it to autoScroll with the run
 * options. It then waits through waitForElementToBeClickable, using the step's optional timeout.
 */
package torrotro.libraries.selenium.actuators;

import org.mozilla.javascript.NativeObject;
import org.openqa.selenium.WebDriver;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;

public class WaitForClickability extends SeleniumEventActuator {
  private final Integer timeoutInMillis;

  public WaitForClickability(final NativeObject data) {
    configure(data);

    this.timeoutInMillis = getTimeout(data);
  }

  @Override
  public ActuationSummary actuate(final RunOptions runOptions) {
    final WebDriver driver = SessionManager.getDriver(session);

    // The element is looked up before the clickability wait begins.
    autoScroll(runOptions, getElement(driver, selectors));

    waitForElementToBeClickable(driver, timeoutInMillis);

    return ActuationSummary.ok();
  }
}
