/*
 * Double-clicks a located element with the Actions API after passing it to autoScroll, optionally
 * waiting for clickability when the data gives a timeout.
 */
package torrotro.libraries.selenium.actuators;

import org.mozilla.javascript.NativeObject;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;

public class DoubleClick extends SeleniumEventActuator {

    private final Integer timeout;

    public DoubleClick(NativeObject data) {
        configure(data);
        this.timeout = getTimeout(data);
    }

    @Override
    public ActuationSummary actuate(RunOptions runOptions) {
        WebDriver driver = SessionManager.getDriver(session);
        WebElement element = getElement(driver, selectors);
        autoScroll(runOptions, element);
        // When no timeout is given, the double click follows the scroll directly.
        if (timeout != null) {
            waitForElementToBeClickable(driver, timeout);
        }
        Actions actions = new Actions(driver);
        // The Actions sequence does nothing until perform sends it to the browser.
        actions.doubleClick(element).perform();
        return ActuationSummary.ok();
    }

}
