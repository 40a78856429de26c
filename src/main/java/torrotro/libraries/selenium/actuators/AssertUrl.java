/*
 * Compares the current URL of a session with an expected string through TextAssertion and its
 * modifiers, returning success or a fail that carries both URLs.
 */
package torrotro.libraries.selenium.actuators;

import java.util.Optional;
import java.util.Set;

import org.mozilla.javascript.NativeObject;
import org.openqa.selenium.WebDriver;

import torrotro.assertions.TextAssertion;
import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;

public class AssertUrl extends SeleniumEventActuator {

    String expectedUrl;
    Set<TextAssertion.Modifier> modifiers;

    public AssertUrl(NativeObject data) {
        this.session = extractSession(data);
        this.selectors = extractSelectors(data);
        // Unlike the element text assertions, expectedUrl is used as written, with no
        // runtime-value evaluation; a missing key gives the empty string.
        this.expectedUrl = Optional.ofNullable(data.get("expectedUrl"))
                .map(String::valueOf)
                .orElse("");
        this.modifiers = evalModifiers(data);
    }

    @Override
    public ActuationSummary actuate(RunOptions runOptions) {
        WebDriver driver = SessionManager.getDriver(session);
        // The URL is read once, at the moment actuate runs, with no wait in this method.
        String actualUrl = driver.getCurrentUrl();
        TextAssertion te = new TextAssertion(expectedUrl, modifiers);
        if (te.check(actualUrl)) {
            return ActuationSummary.success();
        } else {
            return ActuationSummary.fail(expectedUrl, actualUrl);
        }
    }

}
