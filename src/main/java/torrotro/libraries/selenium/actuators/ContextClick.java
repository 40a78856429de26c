/*
 * Right-clicks a located element through the Actions API after passing it to autoScroll,
 * optionally preceded by a script-driven click.
 */
package torrotro.libraries.selenium.actuators;

import org.mozilla.javascript.NativeObject;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;

public class ContextClick extends SeleniumEventActuator {

    public ContextClick(NativeObject data) {
        configure(data);
    }

    @Override
    public ActuationSummary actuate(RunOptions runOptions) {
        WebDriver driver = SessionManager.getDriver(session);
        WebElement ele = getElement(driver, selectors);
        autoScroll(runOptions, ele);
        // When the driver can run JavaScript, a script calls click() on the element first, so it
        // receives a DOM click event before the right-click; other drivers skip this step.
        if (driver instanceof JavascriptExecutor) {
            ((JavascriptExecutor) driver).executeScript("arguments[0].click();", ele);
        }
        Actions actions = new Actions(driver);
        actions.contextClick(ele).perform();
        return ActuationSummary.ok();
    }

}
