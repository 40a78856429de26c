/*
 * Clicks the element located by the step's selectors, first waiting for it to become clickable
 * when the script data gives a timeout.
 */
package torrotro.libraries.selenium.actuators;

import org.mozilla.javascript.NativeObject;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;

public class Click extends SeleniumEventActuator {

    Integer timeout;

    public Click(NativeObject data) {
        configure(data);
        this.timeout = getTimeout(data);
    }

    @Override
    public ActuationSummary actuate(RunOptions runOptions) {
        WebDriver driver = SessionManager.getDriver(session);
        WebElement element = getElement(driver, selectors);
        // With no timeout the click follows the lookup directly, with no clickability wait and no
        // scroll.
        if (timeout != null) {
            waitForElementToBeClickable(driver, element, timeout);
        }
        element.click();
        return ActuationSummary.ok();
    }

}
