/*
 * Opens a new browser session under a session name, navigates it to the supplied URLs and sizes
 * its window. The constructor fixes the session name, the URL list and optionally the browser.
 * actuate resolves the browser from run options when none was given, builds options through
 * createOptions and gets a local or remote driver through createDriver. It then registers that
 * driver with SessionManager and applies the implicit wait, navigation and window size. The
 * resolved browser is kept in the field, so a later actuate reuses it.
 */
package torrotro.libraries.selenium.actuators;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.mozilla.javascript.NativeObject;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.chromium.ChromiumOptions;
import org.openqa.selenium.edge.EdgeOptions;
import org.openqa.selenium.firefox.FirefoxOptions;
import org.openqa.selenium.remote.AbstractDriverOptions;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.safari.SafariOptions;

import torrotro.Main;
import torrotro.configs.Config;
import torrotro.configs.RunOptions;
import torrotro.configs.SeleniumBrowserType;
import torrotro.libraries.runtimevalues.RuntimeValuesManager;
import torrotro.libraries.selenium.SessionManager;
import torrotro.libraries.selenium.WebDriverManagerType;
import torrotro.reports.ActuationSummary;

public class StartSession extends SeleniumEventActuator {
  private SeleniumBrowserType browser;

  public StartSession(String browserType, NativeObject data) {
    this.session = extractSession(data);
    this.selectors = extractSelectors(data);

    // A "browser" entry in the step data overrides the browser type passed in by the caller.
    if (data.containsKey("browser")) {
      browserType = String.valueOf(data.get("browser"));
    }

    // The literal strings "undefined" and "null" count as no choice, which leaves browser null so
    // actuate falls back to the configured SELENIUM_BROWSER.
    if ("undefined".equals(browserType) || "null".equals(browserType)) {
      browserType = null; // reset to null if user introduced invalid literal
    }
    this.browser = browserType == null ? null : SeleniumBrowserType.parse(browserType);
  }

  @Override
  public ActuationSummary actuate(final RunOptions runOptions) {
    try {
      // This step's selectors are the URLs to open, so an empty list cannot start a session.
      if (selectors.isEmpty()) {
        return ActuationSummary.error(
                new IllegalArgumentException("Cannot open new browser window for session " + session + ": no URL supplied."));
      }
      // Session names must be unique, so a second start under the same name is reported as an
      // error and the registered driver is not replaced.
      if (SessionManager.isSessionExists(session)) {
        return ActuationSummary.error(
                new RuntimeException("Cannot open a session named '" + session + "': a session with this name already exists."));
      }

      if (browser == null) {
        browser = SeleniumBrowserType.parse(runOptions.get(Config.Keys.SELENIUM_BROWSER, String.class));
      }
      final AbstractDriverOptions<?> drvOptions = createOptions(runOptions);
      if (drvOptions == null) {
        return ActuationSummary.error(new IllegalArgumentException("Browser type '" + browser + "' is not supported"));
      }
      final WebDriver driver = createDriver(runOptions, drvOptions);
      if (driver == null) {
        return ActuationSummary.error(new RuntimeException("Cannot create web driver for session '" + session + "'."));
      }
      // The driver is registered before sizing, because the SetWindowSize step below looks the
      // driver up by session name.
      SessionManager.setDriver(session, driver);

      // An unset SELENIUM_IMPLICIT_WAIT gives a 5000 millisecond implicit wait.
      final Duration implicitWaitDuration = Duration.ofMillis(runOptions.getOptional(Config.Keys.SELENIUM_IMPLICIT_WAIT, Integer.class).orElse(5000));
      driver.manage().timeouts().implicitlyWait(implicitWaitDuration);

      openBrowserWindow(driver, selectors);

      // Maximizing is the default, and only an explicit false switches to the configured fixed
      // size.
      if (runOptions.getBoolean(Config.Keys.SELENIUM_MAX_WINDOWS).orElse(Boolean.TRUE)) {
        driver.manage().window().maximize();
      } else {

        // open the browser at the specified size

        String windowSize = Config.getDefault(Config.Keys.SELENIUM_WINDOW_SIZE, String.class).get();
        // If the run option cannot be read as a String, the configured default size is kept.
        try {
          windowSize = runOptions.get(Config.Keys.SELENIUM_WINDOW_SIZE, String.class);
        } catch (ClassCastException cce) {
          Main.log.fine("Exception reading window size: " + cce.getMessage());
          Main.log.fine(cce);
        }
        // Reuses SetWindowSize so the size string is parsed as in a size step, and an unrecognized
        // size throws IllegalArgumentException out of actuate.
        SetWindowSize sws = new SetWindowSize();
        sws.parseWindowSize(windowSize);
        sws.setSession(session);
        sws.setTakePicture(false);
        sws.actuate(runOptions);
      }
    } catch (MalformedURLException | URISyntaxException e) {
      // A malformed server address raised inside createDriver is reported here together with the
      // configured SELENIUM_SERVER value.
      return ActuationSummary.error(new RuntimeException(
              String.format("Cannot create remote Selenium session: Malformed URL '%s'", runOptions.get(Config.Keys.SELENIUM_SERVER, String.class))));
    }
    return ActuationSummary.ok();
  }

  /**
   * Visits each URL in list order after evaluating runtime values in it, so the window ends on the
   * last URL.
   */
  private void openBrowserWindow(WebDriver driver, List<String> selectors) {
    for (String url : selectors) {
      driver.navigate().to(RuntimeValuesManager.getCurrent().evaluateRtvToString(url));
    }
  }

  private WebDriver createDriver(final RunOptions runOptions, final AbstractDriverOptions<?> driverOptions)
          throws URISyntaxException, MalformedURLException {
    final Optional<String> seleniumServerUri = runOptions.getOptional(Config.Keys.SELENIUM_SERVER, String.class);
    // With no SELENIUM_SERVER option, the driver runs in this process and is obtained from the
    // browser type with the configured driver manager.
    if (seleniumServerUri.isEmpty()) {
      Main.log.fine("Seleninum: using in-app driver (not a remote Selenium server)");
      String driverManagerName = runOptions.get(Config.Keys.SELENIUM_DRIVER_MANAGER, String.class);
      Main.log.fine("Selenium driver manager configuration: " + driverManagerName);
      WebDriverManagerType driverManagerType = WebDriverManagerType.parse(driverManagerName);
      Main.log.fine("Selenium driver manager in use: " + driverManagerType);
      return browser.getDriver(driverManagerType, driverOptions);
    } else {
      final URL serverUrl;
      try {
        serverUrl = URI.create(seleniumServerUri.get()).toURL();
      } catch (IllegalArgumentException e) {
        // An address with illegal characters, or not absolute, is a malformed URL too.
        throw new MalformedURLException(e.getMessage());
      }
      Main.log.fine("Selenium: Using remote Selenium server at " + serverUrl);
      return new RemoteWebDriver(serverUrl, driverOptions);
    }
  }

  private AbstractDriverOptions<?> createOptions(final RunOptions runOptions) {
    final boolean showSession = runOptions.getBoolean(Config.Keys.SELENIUM_SHOW_SESSIONS).orElse(Boolean.FALSE);

    // A missing argument list means no extra arguments. Null entries are dropped and the rest are
    // stringified, so [null, 1, "--x"] yields ["1", "--x"].
    final List<?> configuredBrowserArguments = runOptions.getOptional(Config.Keys.SELENIUM_BROWSER_ARGUMENTS, List.class).orElseGet(List::of);

    final List<String> browserArguments = configuredBrowserArguments.stream().filter(Objects::nonNull).map(String::valueOf).collect(Collectors.toList());

    return createOptions(showSession, browserArguments);
  }

  /**
   * Chrome and edge share the Chromium branch, while firefox and safari have their own. Any other
   * browser type returns null, which actuate reports as unsupported.
   */
  AbstractDriverOptions<?> createOptions(final boolean showSession, final List<String> browserArguments) {
    switch (browser) {
      case chrome, edge -> {
        final ChromiumOptions<? extends ChromiumOptions<?>> chromiumOptions = browser == SeleniumBrowserType.chrome ? new ChromeOptions() : new EdgeOptions();

        // Hidden sessions run headless, and the configured arguments are added after these
        // defaults.
        if (!showSession) {
          chromiumOptions.addArguments("--headless=new");
          chromiumOptions.addArguments("--no-sandbox");
          chromiumOptions.addArguments("--disable-gpu");
        }
        chromiumOptions.addArguments(browserArguments);

        return chromiumOptions;
      }
      case firefox -> {
        final FirefoxOptions firefoxOptions = new FirefoxOptions();

        if (!showSession) {
          firefoxOptions.addArguments("-headless");
        }
        firefoxOptions.addArguments(browserArguments);
        return firefoxOptions;
      }
      case safari -> {
        final SafariOptions safariOptions = new SafariOptions();
        // Safari options get neither the configured arguments nor a headless flag; both are only
        // logged.
        if (!browserArguments.isEmpty()) {
          Main.log.warn("Safari does not support browser command-line arguments; ignoring configured arguments.");
        }
        if (!showSession) {
          Main.log.info("Safari does not support headless mode, switching to regular mode.");
        }
        return safariOptions;
      }
      default -> {
        return null;
      }
    }
  }
}
