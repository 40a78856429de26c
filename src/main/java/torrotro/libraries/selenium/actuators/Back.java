/*
 * Moves the session's browser one step back in its history and reports ok; only the session is
 * read from the script data, since no element is involved.
 */
package torrotro.libraries.selenium.actuators;

import org.mozilla.javascript.NativeObject;
import org.openqa.selenium.WebDriver;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;

public class Back extends SeleniumEventActuator {

    public Back(NativeObject data) {
        this.session = extractSession(data);
    }

    @Override
    public ActuationSummary actuate(RunOptions runOptions) {
        WebDriver driver = SessionManager.getDriver(session);
        driver.navigate().back();
        return ActuationSummary.ok();
    }

}
