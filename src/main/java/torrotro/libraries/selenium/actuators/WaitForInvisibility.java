/*
 * Waits, polling every 200 milliseconds, until the element found by the step's selectors is no
 * longer visible. It uses the step's timeout when one is given and the wait's default otherwise.
 */
package torrotro.libraries.selenium.actuators;

import java.time.Duration;

import org.mozilla.javascript.NativeObject;
import org.openqa.selenium.ElementNotInteractableException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.FluentWait;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;

public class WaitForInvisibility extends SeleniumEventActuator {
  private final Integer timeoutInMillis;

  public WaitForInvisibility(final NativeObject data) {
    configure(data);

    this.timeoutInMillis = getTimeout(data);
  }

  @Override
  public ActuationSummary actuate(final RunOptions runOptions) {
    final WebDriver driver = SessionManager.getDriver(session);
    FluentWait<WebDriver> wait = new FluentWait<>(driver).pollingEvery(Duration.ofMillis(200));

    if (timeoutInMillis != null) {
      wait = wait.withTimeout(Duration.ofMillis(timeoutInMillis));
    }

    // The element is resolved once before the wait, so the wait follows that same element and does
    // not repeat the selector lookup.
    final WebElement element = getElement(driver, selectors);

    try {
      // A scroll that fails because the element cannot be interacted with is ignored, so the step
      // still reaches the invisibility wait.
      autoScroll(runOptions, element);
    } catch (ElementNotInteractableException ignored) {
    }

    wait.until(ExpectedConditions.invisibilityOf(element));

    return ActuationSummary.ok();
  }
}
