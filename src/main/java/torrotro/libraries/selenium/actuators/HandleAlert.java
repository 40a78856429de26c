/*
 * Waits for a browser alert and either accepts it, optionally typing prompt text first, or
 * dismisses it. Script data is mapped onto the four-argument constructor, which can also be called
 * directly with a session, action, timeout and prompt text.
 */
package torrotro.libraries.selenium.actuators;

import java.time.Duration;
import java.util.Optional;

import org.mozilla.javascript.NativeObject;
import org.openqa.selenium.Alert;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

import torrotro.configs.RunOptions;
import torrotro.libraries.runtimevalues.RuntimeValuesManager;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;

public class HandleAlert extends SeleniumEventActuator {

    /**
     * Action names in script data must match these constants exactly, since Enum.valueOf is
     * case-sensitive and throws IllegalArgumentException otherwise.
     */
    public enum AlertAction {ACCEPT, DISMISS}

    private final int timeoutMillis;
    private final AlertAction action;
    private final String promptText;

    public HandleAlert(NativeObject data) {
        // A missing action defaults to ACCEPT and a missing promptText stays null, meaning no text
        // is typed into the alert.
        this(extractSession(data),
                Optional.ofNullable(data.get("action"))
                        .map(a -> AlertAction.valueOf(a.toString()))
                        .orElse(AlertAction.ACCEPT),
                getTimeout(data),
                Optional.ofNullable(data.get("promptText"))
                        .map(String::valueOf)
                        .orElse(null)
        );
    }

    public HandleAlert(String session, AlertAction action, int timeoutMillis, String promptText) {
        this.action = action;
        this.session = session;
        this.timeoutMillis = timeoutMillis;
        this.promptText = promptText;
    }

    @Override
    public ActuationSummary actuate(RunOptions runOptions) {
        WebDriver driver = SessionManager.getDriver(session);
        // If no alert appears within timeoutMillis, WebDriverWait throws a TimeoutException out of
        // actuate.
        Alert alert = new WebDriverWait(driver, Duration.ofMillis(timeoutMillis))
                .until(ExpectedConditions.alertIsPresent());
        if (action == AlertAction.ACCEPT) {
            // Prompt text is evaluated for runtime values and sent only on accept; a dismiss
            // ignores it.
            if (promptText != null) {
                alert.sendKeys(RuntimeValuesManager.getCurrent().evaluateRtvToString(promptText));
            }
            alert.accept();
        } else {
            alert.dismiss();
        }
        return ActuationSummary.ok();
    }

}
