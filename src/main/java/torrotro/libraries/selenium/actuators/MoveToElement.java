/*
 * Moves the mouse pointer over a located element using the Actions API and reports ok.
 */
package torrotro.libraries.selenium.actuators;

import org.mozilla.javascript.NativeObject;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;

public class MoveToElement extends SeleniumEventActuator {

    public MoveToElement(NativeObject data) {
        this.session = extractSession(data);
        this.selectors = extractSelectors(data);
    }

    @Override
    public ActuationSummary actuate(RunOptions runOptions) {
        WebDriver driver = SessionManager.getDriver(session);
        Actions actions = new Actions(driver);
        WebElement target = getElement(driver, selectors);
        // No click or scroll is done here; perform alone sends the pointer move to the browser.
        actions.moveToElement(target).perform();
        return ActuationSummary.ok();
    }
}
