/*
 * Reads the text of the element found by the step's selectors and saves it as a runtime value
 * under the step's "name", which is "key" when absent.
 */
package torrotro.libraries.selenium.actuators;

import java.util.Optional;

import org.mozilla.javascript.NativeObject;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

import torrotro.configs.RunOptions;
import torrotro.libraries.runtimevalues.RuntimeValuesManager;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;

public class Store extends SeleniumEventActuator {
  private final String key;

  public Store(NativeObject data) {
    this.session = extractSession(data);
    this.selectors = extractSelectors(data);
    this.key = Optional.ofNullable(data.get("name")).map(String::valueOf).orElse("key");
  }

  @Override
  public ActuationSummary actuate(RunOptions runOptions) {
    final RuntimeValuesManager runTimeValueManager = RuntimeValuesManager.getCurrent();
    // The name is evaluated for runtime values when the step runs, so a name built from stored
    // values resolves to their current contents.
    final String evaluatedKey = runTimeValueManager.evaluateRtvToString(key);
    final WebDriver driver = SessionManager.getDriver(session);
    final WebElement element = getElement(driver, selectors);

    runTimeValueManager.setRuntimeValue(evaluatedKey, element.getText());

    return ActuationSummary.ok();
  }
}
