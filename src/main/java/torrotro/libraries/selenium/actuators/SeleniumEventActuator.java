package torrotro.libraries.selenium.actuators;

import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.json.JSONPropertyIgnore;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.FluentWait;

import torrotro.Main;
import torrotro.assertions.TextAssertion;
import torrotro.configs.Config;
import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SeleniumActuator;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;

/**
 * Base class for Selenium actuators.
 */
public abstract class SeleniumEventActuator {

  /**
   * LocatorType is an enum type class that is used for detection, cleaning, and generation of
   * Selenium locators.
   */
  public enum LocatorType {
    XPATH {
      @Override
      String cleanup(final String locator) {
        // The prefix check ignores case; "XPATH:://div" gives "//div". A bare name gets "//", so
        // "div" becomes "//div". An empty locator makes charAt throw.
        if (locator.toLowerCase().startsWith(XPATH_PREFIX)) {
          return locator.substring(XPATH_PREFIX.length());
        } else {
          return (Character.isAlphabetic(locator.charAt(0))) ? "//" + locator : locator;
        }
      }

      @Override
      By getByQuery(final String locator) {
        return By.xpath(this.cleanup(locator));
      }
    },

    CSS {
      @Override
      String cleanup(final String locator) {
        final String l = locator.toLowerCase();
        // The prefix check ignores case; "CSS::#id" gives "#id" with the rest left unchanged.
        return (l.startsWith(CSS_PREFIX)) ? locator.substring(CSS_PREFIX.length()) : locator;
      }

      @Override
      By getByQuery(final String locator) {
        return By.cssSelector(this.cleanup(locator));
      }
    };

    abstract String cleanup(String locator);

    abstract By getByQuery(String locator);
  }

  /**
   * Used with matches(), so the whole string must fit. "#main" and ".btn" count as CSS, but
   * "div.btn" or "#a .b" fall through to XPath.
   */
  private static final Pattern CSS_GIVEAWAY = Pattern.compile("[#\\.][\\w]+");

  /*
   * To force a selector string to be recognized by Torrotro as a CSS selector, prepend it with the
   * prefix "css::".
   */
  private static final String CSS_PREFIX = "css::";

  /*
   * Prefix to force locators to be recognized by Torrotro as XPath locators, used like CSS_PREFIX.
   */
  private static final String XPATH_PREFIX = "xpath::";

  /** Flag to take screenshots for the current actuators. */
  private boolean takePicture;

  /** The currently used Selenium session to query node element. */
  protected String session;

  /** A list of selectors used to query element. */
  protected List<String> selectors;

  /** An element healer used as a last resort when locating elements the normal way fails. */
  protected Optional<ElementHealer> healer = Optional.empty();

  /** The currently used selector (available only after actuation attempt). */
  protected String usedSelector;

  /**
   * We implement a weak caching system here. If Torrotro resolves a selector to an element, then it
   * will remember the element it resolves to. Otherwise, the resolution is re-done at every call.
   */
  protected WebElement cachedElement;

  /** Create the actuator with a session, selectors, and picture taking option. */
  protected SeleniumEventActuator(
          final String session, final List<String> selectors, final boolean takePicture) {
    this.takePicture = takePicture;
    this.session = session;
    // Null selectors are replaced by an empty immutable list.
    this.selectors = selectors != null ? selectors : List.of();
  }

  /** Create the actuator with picture taking enabled. */
  protected SeleniumEventActuator() {
    this(true);
  }

  /** Create the actuator and specify whether to take pictures. */
  protected SeleniumEventActuator(final boolean takePicture) {
    this(null, List.of(), takePicture);
  }

  protected void configure(final NativeObject data) {
    this.session = extractSession(data);
    this.selectors = extractSelectors(data);
  }

  protected void autoScroll(final RunOptions runOptions, final WebElement element) {
    // Auto-scroll is on unless the option is explicitly false.
    if (runOptions.getBoolean(Config.Keys.SELENIUM_AUTO_SCROLL).orElse(Boolean.TRUE)) {
      new Actions(SessionManager.getDriver(this.session))
              .moveToElement(element)
              .perform();
    }
  }

  protected static Integer getTimeout(final NativeObject data) {
    // An absent timeout yields null. A fractional value is truncated, and a non-Number throws
    // ClassCastException.
    return Optional.ofNullable(data.get("timeout")).map(x -> (Number)x).map(Number::intValue).orElse(null);
  }

  protected static String extractSession(final NativeObject data) {
    return Optional.ofNullable(data.get("session")).map(String::valueOf).orElse("");
  }

  /** Convert NativeArray of selectors to java list. */
  protected List<String> extractSelectors(final NativeObject data) {
    // Selectors must be a NativeArray; each entry is converted with String.valueOf.
    return Optional.ofNullable(data.get("selectors"))
            .map(x -> Arrays.stream(((NativeArray) x).toArray())
                          .map(String::valueOf).collect(Collectors.toList()))
            .orElse(new LinkedList<>());
  }

  public boolean getTakePicture() {
    return this.takePicture;
  }

  public void setTakePicture(final boolean takePicture) {
    this.takePicture = takePicture;
  }

  public String getSession() {
    return this.session;
  }

  public void setSession(final String aSession) {
    this.session = aSession;
  }

  public List<String> getSelectors() {
    return this.selectors;
  }

  public void setSelectors(final List<String> selectors) {
    this.selectors = selectors;
  }

  @JSONPropertyIgnore
  public Optional<String> getUsedSelector() {
    return Optional.ofNullable(this.usedSelector);
  }

  private void setUsedSelector(final String usedSelector) {
    this.usedSelector = usedSelector;
  }

  public void setUsedSelectorBy(final By by) {
    // "By.cssSelector: #id" is stored as "cssSelector: #id".
    this.setUsedSelector(by.toString().replaceAll("By\\.", ""));
  }

  /**
   * Main execution method.
   *
   * @param runOptions options for the running.
   * @return status code, status message, and evidence on a successful execution
   */
  public abstract ActuationSummary actuate(RunOptions runOptions);

  protected LocatorType detectLocatorType(final String locator) {
    final String l = locator.toLowerCase();

    // Explicit prefixes win over the CSS heuristic, and anything unrecognised is treated as XPath.
    if (l.startsWith(CSS_PREFIX)) {
      return LocatorType.CSS;
    } else if (l.startsWith(XPATH_PREFIX)) {
      return LocatorType.XPATH;
    } else if (CSS_GIVEAWAY.matcher(l).matches()) {
      return LocatorType.CSS;
    } else {
      return LocatorType.XPATH;
    }
  }

  /** Returns the web element matched by the first working locator, falling back to healing. */
  protected WebElement getElement(final WebDriver driver, final List<String> locators) {
    // Once set, the cached element is returned for any locators argument; nothing in this class
    // resets it.
    if (this.cachedElement != null) {
      return this.cachedElement;
    }

    WebDriverException lastException = null;
    // Locators are tried in list order and the first match wins. The used selector is recorded
    // only on this path, not after healing.
    for (final String selector : locators) {
      final By by = this.getBy(selector);
      try {
        final WebElement webElement = driver.findElement(by);
        this.setUsedSelectorBy(by);
        this.healer.ifPresent(h -> h.storeSuccessfulLocatorMatch(selector, webElement));
        this.cachedElement = webElement;
        return webElement;
      } catch (final WebDriverException webDriverException) {
        lastException = webDriverException;
      }
    }

    if (this.healer.isPresent()) {
      Main.log.info(String.format("Failed to locate element using locators: [%s]. Attempting healing.",
              locators.stream().collect(Collectors.joining(", "))));
      final Optional<WebElement> healedElement = this.healer.get().findElementWithHealing(driver, locators);
      if (healedElement.isPresent()) {
        Main.log.info("Located element using healing: " + healedElement);
        this.cachedElement = healedElement.get();
        return this.cachedElement;
      } else {
        Main.log.info("Could not locate element, event with healing.");
      }
    }

    // Rethrows the last locator's failure. An empty list with no healing result gives
    // NoSuchElementException.
    throw lastException != null
            ? lastException
            : new NoSuchElementException("No matching element found for any selector.");
  }

  /** Make an action wait for an element to be clickable. */
  protected void waitForElementToBeClickable(final WebDriver driver, final Integer timeout) {
    this.waitForElementToBeClickable(driver, this.getElement(driver, this.selectors), timeout);
  }

  protected void waitForElementToBeClickable(
      final WebDriver driver, final WebElement element, final Integer timeout) {
    // Polls every 200 ms. The timeout is in milliseconds; when it is null, FluentWait's default
    // timeout applies.
    FluentWait<WebDriver> wait = new FluentWait<>(driver).pollingEvery(Duration.ofMillis(200));
    if (timeout != null) {
      wait = wait.withTimeout(Duration.ofMillis(timeout));
    }
    wait.until(ExpectedConditions.elementToBeClickable(element));
  }

  /** Convert a query to a By query. */
  protected By getBy(final String locator) {
    return this.detectLocatorType(locator).getByQuery(locator);
  }

  /** Get a screenshot as binary array. */
  public Optional<byte[]> takePicture() {
    if (this.takePicture && this.session != null && SessionManager.isSessionExists(this.session)) {
      final WebDriver driver = SessionManager.getDriver(this.session);
      // No screenshot is taken while a dialog is present.
      if (SeleniumActuator.switchToDialogIfPresent(driver)) {
        return Optional.empty();
      }
      // The driver must implement TakesScreenshot, or this cast throws ClassCastException.
      final byte[] res = ((TakesScreenshot) driver).getScreenshotAs(OutputType.BYTES);
      return Optional.of(res);
    } else {
      return Optional.empty();
    }
  }

  /**
   * Serializes this actuator to JSON.
   *
   * @return the JSON representation of this actuator
   */
  public JSONObject toJson() {
    // Serialized from public getters; getUsedSelector is excluded by its annotation.
    return new JSONObject(this);
  }

  /**
   * getHealer.
   *
   * @return a {@link java.util.Optional} object.
   */
  public Optional<ElementHealer> getHealer() {
    return this.healer;
  }

  /**
   * setHealer.
   *
   * @param healer the healer to use, or null for none.
   */
  public void setHealer(final ElementHealer healer) {
    this.healer = Optional.ofNullable(healer);
  }

  protected Set<TextAssertion.Modifier> evalModifiers(final NativeObject data) {
    // Missing modifiers yield an empty set. Entries may be enum values or names resolved through
    // getEnumIgnoreCase, and duplicates collapse in the set.
    final NativeArray someModifiers =
            Optional.ofNullable(data.get("modifiers"))
                    .map(m -> (NativeArray) m)
                    .orElse(new NativeArray(0));
    final Stream<TextAssertion.Modifier> modifiers =
            someModifiers.stream().map(m -> {
               final TextAssertion.Modifier modifier;
               if (m instanceof TextAssertion.Modifier) {
                 modifier = (TextAssertion.Modifier) m;
               } else {
                 modifier = TextAssertion.Modifier.getEnumIgnoreCase(String.valueOf(m));
               }
               return modifier;
             });
    return modifiers.collect(Collectors.toSet());
  }
}
