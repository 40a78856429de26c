/*
 * Selects an option of a page's select element by its visible text: the constructor stores
 * session, selectors and the raw text, and actuate locates the element, scrolls to it when
 * enabled, then resolves runtime values in the text and selects.
 */
package torrotro.libraries.selenium.actuators;

import java.util.Optional;

import org.mozilla.javascript.NativeObject;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.Select;

import torrotro.configs.RunOptions;
import torrotro.libraries.runtimevalues.RuntimeValuesManager;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;

/** Selects a select option by its text. */
public class SelectByVisibleText extends SeleniumEventActuator {

  /** The text of the option. */
  private final String text;

  /** Reads data from script object. */
  public SelectByVisibleText(final NativeObject data) {
    this.configure(data);
    // A missing text becomes an empty string.
    this.text = Optional.ofNullable(data.get("text")).map(String::valueOf).orElse("");
  }

  @Override
  public ActuationSummary actuate(final RunOptions runOptions) {
    final WebDriver driver = SessionManager.getDriver(this.session);
    final WebElement element = this.getElement(driver, this.selectors);
    this.autoScroll(runOptions, element);
    // Resolving runtime values here, not in the constructor, lets values set by earlier steps
    // apply.
    new Select(element).selectByVisibleText(RuntimeValuesManager.getCurrent().evaluateRtvToString(this.text));
    return ActuationSummary.ok();
  }
}
