/*
 * Waits until every given selector matches no visible element, polling every 200 ms, and fails on
 * the first selector that stays visible past the timeout.
 */
package torrotro.libraries.selenium.actuators;

import java.time.Duration;

import org.mozilla.javascript.NativeObject;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.FluentWait;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;

public class CheckNonExistence extends SeleniumEventActuator {

    private final Integer timeoutInMillis;

    public CheckNonExistence(NativeObject data) {
        this.session = extractSession(data);
        this.selectors = extractSelectors(data);
        this.timeoutInMillis = getTimeout(data);
    }

    @Override
    public ActuationSummary actuate(RunOptions runOptions) {
        WebDriver driver = SessionManager.getDriver(session);
        FluentWait<WebDriver> wait = new FluentWait<>(driver)
                .pollingEvery(Duration.ofMillis(200));

        // Without a timeout in the data, the FluentWait default timeout applies.
        if (timeoutInMillis != null) {
            wait = wait.withTimeout(Duration.ofMillis(timeoutInMillis));
        }
        for (String selector : selectors) {
            try {
                // invisibilityOfElementLocated is satisfied both when nothing matches and when the
                // match is hidden, so absent and hidden elements both pass.
                wait.until(ExpectedConditions.invisibilityOfElementLocated(getBy(selector)));
            } catch (Exception e) {
                // Any exception, such as the wait's TimeoutException, ends the loop at once, and
                // the remaining selectors are not checked.
                return ActuationSummary.fail(selector, e.getMessage());
            }
        }
        return ActuationSummary.ok();
    }

}
