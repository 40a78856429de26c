/*
 * Switches a session's driver to the window or tab at a zero-based "tabIndex", which defaults to
 * 0. It first polls every 200 milliseconds until enough windows are open, and a step timeout, when
 * given, replaces the wait's default.
 */
package torrotro.libraries.selenium.actuators;

import java.time.Duration;
import java.util.Objects;
import java.util.Optional;

import org.mozilla.javascript.NativeObject;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.support.ui.ExpectedCondition;
import org.openqa.selenium.support.ui.FluentWait;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;

public class SwitchTab extends SeleniumEventActuator {
  private final int tabIndex;
  private final Integer timeoutInMillis;

  public SwitchTab(NativeObject data) {
    this.session = extractSession(data);
    this.timeoutInMillis = getTimeout(data);
    this.tabIndex = Optional.ofNullable(data.get("tabIndex")).map(t -> ((Number) t).intValue()).orElse(0);
  }

  @Override
  public ActuationSummary actuate(RunOptions runOptions) {
    final WebDriver driver = SessionManager.getDriver(session);
    FluentWait<WebDriver> wait = new FluentWait<>(driver).pollingEvery(Duration.ofMillis(200));

    if (timeoutInMillis != null) {
      wait = wait.withTimeout(Duration.ofMillis(timeoutInMillis));
    }
    // The condition needs more handles than the index, so index 2 waits for at least three open
    // windows.
    wait.until(numberOfWindowsMustBeAtLeast(tabIndex));
    // The tab is chosen by its position in the array built from getWindowHandles, so the index
    // follows that set's iteration order.
    driver.switchTo().window(Objects.toString(driver.getWindowHandles().toArray()[tabIndex]));
    return ActuationSummary.ok();
  }

  private static ExpectedCondition<Boolean> numberOfWindowsMustBeAtLeast(int expectedNumberOfWindows) {
    return new ExpectedCondition<>() {
      @Override
      public Boolean apply(final WebDriver driver) {
        try {
          return driver.getWindowHandles().size() > expectedNumberOfWindows;
        } catch (WebDriverException e) {
          return false;
        }
      }

      @Override
      public String toString() {
        return "number of open windows/tabs should be at least " + expectedNumberOfWindows;
      }
    };
  }
}
