/*
 * Sends Shift+Tab to a located element in the given session and reports ok.
 */
package torrotro.libraries.selenium.actuators;

import org.mozilla.javascript.NativeObject;
import org.openqa.selenium.Keys;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;

public class PressShiftTabKey extends SeleniumEventActuator {

    public PressShiftTabKey(NativeObject data) {
        this.session = extractSession(data);
        this.selectors = extractSelectors(data);
    }

    @Override
    public ActuationSummary actuate(RunOptions runOptions) {
        WebDriver driver = SessionManager.getDriver(session);
        WebElement element = getElement(driver, selectors);
        // Within one sendKeys call a modifier key stays pressed for the keys after it, so Tab is
        // sent with Shift held down.
        element.sendKeys(Keys.LEFT_SHIFT, Keys.TAB);
        return ActuationSummary.ok();
    }

}
