/*
 * Selects an option of a page's select element by its value attribute: the constructor stores
 * session, selectors and the raw value, and actuate locates the element, scrolls to it when
 * enabled, then resolves runtime values in the value and selects.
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

/** Selects a select option by its value attribute string. */
public class SelectByValue extends SeleniumEventActuator {

  /** The value of the option to select. */
  private final String value;

  /** Reads data from script object. */
  public SelectByValue(final NativeObject data) {
    this.configure(data);
    // A missing value becomes an empty string.
    this.value = Optional.ofNullable(data.get("value")).map(String::valueOf).orElse("");
  }

  @Override
  public ActuationSummary actuate(final RunOptions runOptions) {
    final WebDriver driver = SessionManager.getDriver(this.session);
    final WebElement element = this.getElement(driver, this.selectors);
    this.autoScroll(runOptions, element);
    // Resolving runtime values here, not in the constructor, lets values set by earlier steps
    // apply.
    new Select(element).selectByValue(RuntimeValuesManager.getCurrent().evaluateRtvToString(this.value));
    return ActuationSummary.ok();
  }
}
