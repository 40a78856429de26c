/*
 * Checks that a DOM property of one located element matches an expected text. The constructor
 * reads the session, selectors, expected-text template, property name and modifiers from the
 * script data. actuate then finds the element, evaluates runtime values in the template, and
 * compares the two through TextAssertion. It returns success, a fail carrying both values, or an
 * error.
 */
package torrotro.libraries.selenium.actuators;

import java.util.Optional;
import java.util.Set;

import org.mozilla.javascript.NativeObject;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

import torrotro.assertions.TextAssertion;
import torrotro.configs.RunOptions;
import torrotro.libraries.runtimevalues.RuntimeValuesManager;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;

public class AssertDomProperty extends SeleniumEventActuator {

    private final Set<TextAssertion.Modifier> modifiers;
    private final String expectedValueTemplate;
    private final String domPropertyName;

    public AssertDomProperty(NativeObject data) {
        this.session = extractSession(data);
        this.selectors = extractSelectors(data);
        // A missing text key becomes an empty template rather than null, so an absent expectation
        // is compared as whatever the empty template evaluates to.
        this.expectedValueTemplate = Optional.ofNullable(data.get("text"))
                .map(String::valueOf)
                .orElse("");
        // A missing propertyName also defaults to the empty string, which is passed unchanged to
        // getDomProperty.
        this.domPropertyName = Optional.ofNullable(data.get("propertyName"))
                .map(String::valueOf)
                .orElse("");
        this.modifiers = evalModifiers(data);
    }

    @Override
    public ActuationSummary actuate(RunOptions runOptions) {
        WebDriver driver = SessionManager.getDriver(session);
        WebElement element = getElement(driver, selectors);
        String expectedValue = RuntimeValuesManager.getCurrent().evaluateRtvToString(expectedValueTemplate);
        // A null evaluation result is reported as an error rather than a failed assertion, which
        // keeps template problems apart from page mismatches in the report.
        if (expectedValue == null) {
            if (expectedValueTemplate != null) {
                return ActuationSummary.error(new Exception(String.format("Expected value \"%s\" evaluated to null", expectedValueTemplate)));
            } else {
                return ActuationSummary.error(new Exception("Expected test assertion value cannot be null"));
            }
        }

        TextAssertion te = new TextAssertion(expectedValue, modifiers);
        String actualValue = element.getDomProperty(domPropertyName);
        if (te.check(actualValue)) {
            return ActuationSummary.success();
        } else {
            return ActuationSummary.fail(expectedValue, actualValue);
        }

    }
}
