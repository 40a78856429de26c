/*
 * Moves the focus of a session's driver into the frame element found by the step's selectors, or
 * back to the top-level document.
 */
package torrotro.libraries.selenium.actuators;

import org.mozilla.javascript.NativeObject;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;

public class SwitchFrame extends SeleniumEventActuator {

  public SwitchFrame(NativeObject data) {
    this.session = extractSession(data);
    this.selectors = extractSelectors(data);

  }

  @Override
  public ActuationSummary actuate(final RunOptions runOptions) {
    final WebDriver driver = SessionManager.getDriver(session);
    // A selector equal to the exact text "Main Frame" takes precedence over all the others and
    // skips the element lookup.
    if (selectors.stream().anyMatch(selector -> "Main Frame".equals(selector))) {
      driver.switchTo().defaultContent();
    } else {
      final WebElement element = getElement(driver, selectors);
      driver.switchTo().frame(element);
    }
    return ActuationSummary.ok();
  }
}
