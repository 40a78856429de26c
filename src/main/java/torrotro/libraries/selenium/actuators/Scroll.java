package torrotro.libraries.selenium.actuators;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.interactions.WheelInput;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;

/** Scrolls the web page or some elements on it. */
public class Scroll extends SeleniumEventActuator {

  /** Type of the scroll. */
  public enum Type {
    /** Scroll to the top of the document. */
    TOP,

    /** Scroll to the bottom (end) of document. */
    BOTTOM,

    /** Scroll the browser window to make the given elements in view. */
    TO_ELEMENT,

    /** Scroll the document by the provided amount. Not provided means keep current position. */
    BY_AMOUNT,

    /** Scroll the document starting (pointing) at some element or document offset, then moving by a specified amount. */
    FROM_ORIGIN,
  }

  private final Type type;

  /** Horizontal scroll amount. */
  private final int deltaX;

  /** Vertical scroll amount. Values greater zero scroll downwards. */
  private final int deltaY;

  /** If origin is specified, the x offset from the origin. */
  private final int offsetX;

  /** If origin is specified, the y offset from the origin. */
  private final int offsetY;

  /** Extract scroll parameters. */
  public Scroll(final NativeObject data) {
    this.session = extractSession(data);
    // Defaults to TOP. A string is resolved by exact enum name, and an unknown name makes valueOf
    // throw IllegalArgumentException.
    this.type = Optional.ofNullable(data.get("target"))
            .map(t -> t instanceof Type ? (Type)t : Type.valueOf(t.toString()))
            .orElse(Type.TOP);
    // Explicit selectors take precedence; otherwise the origin is used, given as a single string
    // or an array.
    this.selectors = data.containsKey("selectors") ? this.extractSelectors(data) : getOrigin(data);

    // Amounts must be Numbers when present and are truncated by intValue; for example, 2.7 becomes
    // 2. Absent amounts are 0.
    this.deltaX = Optional.ofNullable(data.get("deltaX")).map(d -> ((Number)d).intValue()).orElse(0);
    this.deltaY = Optional.ofNullable(data.get("deltaY")).map(d -> ((Number)d).intValue()).orElse(0);

    this.offsetX = Optional.ofNullable(data.get("offsetX")).map(d -> ((Number)d).intValue()).orElse(0);
    this.offsetY = Optional.ofNullable(data.get("offsetY")).map(d -> ((Number)d).intValue()).orElse(0);
  }

  private static List<String> getOrigin(final NativeObject data) {
    return Optional.ofNullable(data.get("origin")).map(x -> {
      if (x instanceof CharSequence) {
        return List.of(x.toString());
      } else {
        return Arrays.stream(((NativeArray)x).toArray())
                .map(String::valueOf)
                .collect(Collectors.toList());
      }
    }).orElse(new LinkedList<>());
  }

  @Override
  public ActuationSummary actuate(final RunOptions runOptions) {
    final WebDriver driver = SessionManager.getDriver(this.session);
    // No lookup happens for an empty selector list or one containing "viewport"; the element is
    // then null.
    final WebElement element =
            this.selectors.isEmpty() || this.selectors.stream().anyMatch(given -> "viewport".equals(given))
            ? null
            : this.getElement(driver, this.selectors);

    // TOP and BOTTOM need JavaScript; the other types use the WebDriver wheel actions.
    switch (this.type) {
      case TOP:
        if (driver instanceof JavascriptExecutor) {
          ((JavascriptExecutor)driver).executeScript("window.scrollTo(0, 0)");
        } else {
          return ActuationSummary.error(new IllegalStateException(),
                  String.format("Selenium session %s does not support JavaScript execution, and so cannot scroll to the top of the page. Try scrolling by a fixed amount, or to a specific element in the page.", this.session));
        }
        break;
      case BOTTOM:
        if (driver instanceof JavascriptExecutor) {
          ((JavascriptExecutor)driver).executeScript("window.scrollTo(0, document.body.scrollHeight)");
        } else {
          return ActuationSummary.error(new IllegalStateException(),
                  String.format("Selenium session %s does not support JavaScript execution, and so cannot scroll to the bottom of the page. Try scrolling by a fixed amount, or to a specific element in the page.", this.session));
        }
        break;
      case TO_ELEMENT:
        new Actions(driver).scrollToElement(element).perform();
        break;
      case BY_AMOUNT:
        new Actions(driver).scrollByAmount(this.deltaX, this.deltaY).perform();
        break;
      case FROM_ORIGIN:
        // A "viewport" entry anywhere in the selectors makes the offsets relative to the viewport
        // instead of the element.
        if (this.selectors.stream().anyMatch(given -> "viewport".equals(given))) {
          new Actions(driver)
                  .scrollFromOrigin(WheelInput.ScrollOrigin.fromViewport(this.offsetX, this.offsetY), this.deltaX, this.deltaY)
                  .perform();
        } else {
          new Actions(driver)
                  .scrollFromOrigin(WheelInput.ScrollOrigin.fromElement(element, this.offsetX, this.offsetY), this.deltaX, this.deltaY)
                  .perform();
        }
        break;
    }

    // Every scroll that does not return an error reports ok.
    return ActuationSummary.ok();
  }
}
