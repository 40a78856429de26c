/*
 * Waits until any one of the step's selectors locates an element, then records which selector
 * matched and lets an optional healer learn from it. Each selector becomes an ExpectedVisibility
 * condition, which sets its own flag when its lookup succeeds. ExpectedConditions.or combines
 * these conditions in a FluentWait, and after the wait the flags show which selector matched. On
 * timeout, a healer, when present, gets one more attempt before a failure listing every selector
 * is returned.
 */
package torrotro.libraries.selenium.actuators;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.mozilla.javascript.NativeObject;
import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.ExpectedCondition;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.FluentWait;

import torrotro.Main;
import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;

public class WaitForVisibility extends SeleniumEventActuator {
  private final Integer timeoutInMillis;

  public WaitForVisibility(final NativeObject data) {
    this.session = extractSession(data);
    this.selectors = extractSelectors(data);

    this.timeoutInMillis = getTimeout(data);
  }

  @Override
  public ActuationSummary actuate(final RunOptions runOptions) {
    final WebDriver driver = SessionManager.getDriver(session);
    // Ignoring NoSuchElementException turns a failed lookup into another poll instead of ending
    // the wait, and without a step timeout the wait's default applies.
    FluentWait<WebDriver> wait = new FluentWait<>(driver).ignoring(NoSuchElementException.class);

    if (timeoutInMillis != null) {
      wait = wait.withTimeout(Duration.ofMillis(timeoutInMillis));
    }

    List<ExpectedVisibility> conditions = new ArrayList<>();

    for (String locator : selectors) {
      conditions.add(new ExpectedVisibility(getBy(locator), locator));
    }
    try {
      wait.until(ExpectedConditions.or(conditions.toArray(ExpectedCondition[]::new)));

      // check whether any of the locator succeeded and perform healing if so
      Optional<ExpectedVisibility> successfulCnd =
              conditions.stream().filter(ExpectedVisibility::found).findAny();

      if (successfulCnd.isPresent()) {
        // at least one of the conditions was satisfied
        ExpectedVisibility matched = successfulCnd.get();
        // The matched locator becomes the used selector. The healer stores it against the original
        // selector string, together with the element found again through that locator.
        setUsedSelectorBy(matched.getLocator());
        getHealer().ifPresent(
                h -> h.storeSuccessfulLocatorMatch(matched.getOriginalLocator(), driver.findElement(matched.getLocator()))
        );
      }
      return ActuationSummary.ok();
    } catch (TimeoutException tex) {
      // A selector set that matched nothing can still succeed through the healer, and the used
      // selector is then reported as "(healing)".
      if (getHealer().isPresent()) {
        Main.log.fine("Element not found. Attempting to find it using healing.");
        final Optional<WebElement> healedElement = healer.get().findElementWithHealing(driver, selectors);
        if (healedElement.isPresent()) {
          usedSelector = "(healing)";
          return ActuationSummary.ok();
        }
      }
      return ActuationSummary.fail(String.format("Element not found: [%s]", selectors.stream().collect(Collectors.joining(", "))));
    }
  }

  // similar to the implementation in expectedConditions.java
  static class ExpectedVisibility implements ExpectedCondition<WebElement> {
    private final By locator;
    private final String originalLocator;
    /**
     * Starts false for each new condition and is set only when apply's lookup returns, so it marks
     * selectors that matched during this wait.
     */
    private boolean elementFound = false;

    public ExpectedVisibility(By locator, String originalLocator) {
      this.locator = locator;
      this.originalLocator = originalLocator;
    }

    public boolean found() {
      return elementFound;
    }

    public By getLocator() {
      return locator;
    }

    public boolean isElementFound() {
      return elementFound;
    }

    public void setElementFound(boolean elementFound) {
      this.elementFound = elementFound;
    }

    public String getOriginalLocator() {
      return originalLocator;
    }

    /**
     * Only checks that findElement returns an element, not whether it is displayed. A missing
     * element throws NoSuchElementException, which the wait ignores.
     */
    @Override
    public WebElement apply(WebDriver driver) {
      WebElement webElement = driver.findElement(locator);
      elementFound = true;
      return webElement;
    }

    @Override
    public String toString() {
      return "presence of element located by: " + getLocator().toString();
    }

  }
}
