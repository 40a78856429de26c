/*
 * Reloads the current page in the named session through the driver's navigation interface and
 * reports ok; only the session is read from the script data.
 */
package torrotro.libraries.selenium.actuators;

import org.mozilla.javascript.NativeObject;
import org.openqa.selenium.WebDriver;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;

public class Refresh extends SeleniumEventActuator {

    public Refresh(NativeObject data) {
        this.session = extractSession(data);
    }

    @Override
    public ActuationSummary actuate(RunOptions runOptions) {
        WebDriver driver = SessionManager.getDriver(session);
        driver.navigate().refresh();
        return ActuationSummary.ok();
    }

}
