/*
 * Clears the value of the element found by the step's selectors in the given session and reports
 * ok; exceptions from lookup or clear propagate to the caller.
 */
package torrotro.libraries.selenium.actuators;

import org.mozilla.javascript.NativeObject;
import org.openqa.selenium.WebDriver;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;

public class Clear extends SeleniumEventActuator {

    public Clear(NativeObject data) {
        this.session = extractSession(data);
        this.selectors = extractSelectors(data);
    }

    @Override
    public ActuationSummary actuate(RunOptions runOptions) {
        WebDriver driver = SessionManager.getDriver(session);
        getElement(driver, selectors).clear();
        return ActuationSummary.ok();
    }

}
