/*
 * Asserts the visible text of a located element against an expected template. configure loads the
 * session and selectors, and the constructor adds the template and modifiers. actuate evaluates
 * runtime values in the template, passes the element to autoScroll with the run options, then
 * compares its getText output through TextAssertion.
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

public class AssertText extends SeleniumEventActuator {

    Set<TextAssertion.Modifier> modifiers;
    String expectedValueTemplate;

    public AssertText(NativeObject data) {
        configure(data);
        // An absent text key yields an empty template, so the default expectation is what the
        // empty template evaluates to.
        this.expectedValueTemplate = Optional.ofNullable(data.get("text"))
                .map(String::valueOf)
                .orElse("");
        this.modifiers = evalModifiers(data);
    }

    @Override
    public ActuationSummary actuate(RunOptions runOptions) {
        WebDriver driver = SessionManager.getDriver(session);
        WebElement element = getElement(driver, selectors);
        String expectedValue = RuntimeValuesManager.getCurrent().evaluateRtvToString(expectedValueTemplate);
        if (expectedValue == null) {
            if (expectedValueTemplate != null) {
                return ActuationSummary.error(new Exception(String.format("Expected value \"%s\" evaluated to null", expectedValueTemplate)));
            } else {
                return ActuationSummary.error(new Exception("Expected value of a test assertion cannot be null"));
            }
        }
        TextAssertion te = new TextAssertion(expectedValue, modifiers);
        // autoScroll runs before the text is read, since WebDriver's getText returns only the text
        // it treats as displayed.
        autoScroll(runOptions, element);
        String actualValue = element.getText();
        return te.check(actualValue)
                ? ActuationSummary.success()
                : ActuationSummary.fail(expectedValue, actualValue);
    }

}
