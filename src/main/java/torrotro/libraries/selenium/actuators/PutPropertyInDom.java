/*
 * Writes a DOM property of a located element back onto the element as an HTML attribute of the
 * same name, using a JavaScript setAttribute call. Drivers that cannot run scripts get an error
 * summary before any element lookup.
 */
package torrotro.libraries.selenium.actuators;

import java.util.Optional;

import org.mozilla.javascript.NativeObject;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

import torrotro.Main;
import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;

public class PutPropertyInDom extends SeleniumEventActuator {

    private final String property;

    public PutPropertyInDom(NativeObject data) {
        this.session = extractSession(data);
        // A missing property key defaults to the empty string.
        this.property = Optional.ofNullable(data.get("property"))
                .map(String::valueOf)
                .orElse("");
        this.selectors = extractSelectors(data);
    }

    @Override
    public ActuationSummary actuate(RunOptions runOptions) {
        WebDriver driver = SessionManager.getDriver(session);
        if (!(driver instanceof JavascriptExecutor)) {
            return ActuationSummary.error(
                    new IllegalStateException(),
                    String.format("Selenium session %s does not support JavaScript execution", session)
            );
        }
        WebElement element = getElement(driver, selectors);
        // The arguments bind in order to the element, the property name and that property's
        // current value from getDomProperty. For example, a value property holding "abc" sets the
        // attribute value="abc".
        String cmd = "arguments[0].setAttribute(arguments[1], arguments[2])";
        Main.log.info(String.format("Setting property %s.%s in DOM to %s.", element, property, element.getDomProperty(property)));
        ((JavascriptExecutor) driver).executeScript(cmd, element, property, element.getDomProperty(property));
        return ActuationSummary.ok();
    }

}
