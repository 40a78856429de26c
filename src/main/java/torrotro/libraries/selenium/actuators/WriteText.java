/*
 * Types text into the element found by the step's selectors in a session, after scrolling to it
 * and optionally clearing its current content first.
 */
package torrotro.libraries.selenium.actuators;

import java.util.Optional;

import org.apache.commons.exec.OS;
import org.mozilla.javascript.NativeObject;
import org.openqa.selenium.Keys;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

import torrotro.configs.RunOptions;
import torrotro.libraries.runtimevalues.RuntimeValuesManager;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;

public class WriteText extends SeleniumEventActuator {
  private final String text;
  private final boolean clearBeforeWrite;

  public WriteText(NativeObject data) {
    configure(data);

    text = Optional.ofNullable(data.get("text")).map(String::valueOf).orElse("");
    // A present "clearBeforeWrite" entry must be a Boolean or the cast throws ClassCastException,
    // and an absent entry means no clearing.
    clearBeforeWrite = Optional.ofNullable(data.get("clearBeforeWrite")).map(clear -> ((Boolean) clear)).orElse(false);

  }

  @Override
  public ActuationSummary actuate(final RunOptions runOptions) {
    WebDriver driver = SessionManager.getDriver(session);
    WebElement element = getElement(driver, selectors);

    autoScroll(runOptions, element);

    if (clearBeforeWrite) {
      // Clearing sends select-all and Delete as one chord. It uses Command on Mac hosts and
      // Control elsewhere, as decided by the operating system running this program.
      if (OS.isFamilyMac()) {
        element.sendKeys(Keys.chord(Keys.COMMAND, "a", Keys.DELETE));
      } else {
        element.sendKeys(Keys.chord(Keys.CONTROL, "a", Keys.DELETE));
      }
    }
    // The text is evaluated for runtime values when the step runs, and an absent "text" entry
    // types an empty string.
    element.sendKeys(RuntimeValuesManager.getCurrent().evaluateRtvToString(text));

    return ActuationSummary.ok();
  }
}
