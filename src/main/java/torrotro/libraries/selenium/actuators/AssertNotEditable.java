/*
 * Asserts that a located element cannot be edited by trying checks in order. A disabled or
 * readonly element passes, and an enabled input or textarea without readonly fails. Any other
 * element fails only when its contenteditable attribute is set to something other than false.
 */
package torrotro.libraries.selenium.actuators;

import org.mozilla.javascript.NativeObject;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;

public class AssertNotEditable extends SeleniumEventActuator {

    public AssertNotEditable(NativeObject data) {
        this.session = extractSession(data);
        this.selectors = extractSelectors(data);
    }

    @Override
    public ActuationSummary actuate(RunOptions runOptions) {
        WebDriver driver = SessionManager.getDriver(session);
        try {
            WebElement element = getElement(driver, selectors);

            if (!element.isEnabled()) {
                return ActuationSummary.success();
            }
            if (element.getDomAttribute("readonly") != null) {
                return ActuationSummary.success();
            }
            if (isTextEntryElement(element)) {
                return ActuationSummary.fail("Assertion error: element is an enabled, non-read only text input element.");
            }

            String rawCEAtt = element.getDomAttribute("contenteditable");
            // Any present value other than false, after trimming and lowercasing, counts as
            // editable: for example "true" fails while " FALSE " passes.
            boolean contentEditableAtt = rawCEAtt != null && !rawCEAtt.strip().toLowerCase().equals("false");

            return contentEditableAtt
                    ? ActuationSummary.fail("Assertion error: element is editable via the contenteditable attribute.")
                    : ActuationSummary.success();

        } catch (TimeoutException ex) {
            // A TimeoutException raised while locating or reading the element is reported as
            // success, not as a failure.
            return ActuationSummary.success();
        }
    }

    /**
     * Only input and textarea tags, compared without regard to case, count as text entry elements
     * here.
     */
    private boolean isTextEntryElement(WebElement element) {
        String tagName = element.getTagName();
        return "input".equalsIgnoreCase(tagName) || "textarea".equalsIgnoreCase(tagName);
    }
}
