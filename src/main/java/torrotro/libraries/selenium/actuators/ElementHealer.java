/*
 * Keeps a JSON history mapping each locator to the absolute XPath and page source of the element
 * it last found, loaded once from a file and rewritten on each store. When an action's locators
 * all fail, findElementWithHealing passes a remembered XPath, the old page and the current page to
 * LocatorHealingService, then looks up the XPath it returns. Both public methods are synchronized
 * because they share the in-memory history.
 */
package torrotro.libraries.selenium.actuators;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.json.JSONObject;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.WrapsDriver;

import torrotro.Main;
import torrotro.libraries.selenium.LocatorHealingService;

/**
 * Remembers, per locator, where its element was last found (an absolute XPath and the page source
 * at the time), persisted as JSON. When all locators of an action fail, the remembered element is
 * looked for in the current page through LocatorHealingService.
 */
public class ElementHealer {

    /**
     * Walks up through element ancestors and counts earlier siblings with the same tag to get a
     * 1-based index. For example, the second div under body gives /html[1]/body[1]/div[2].
     */
    private static final String ABSOLUTE_XPATH_SCRIPT =
            "var el = arguments[0], path = '';"
            + "for (; el && el.nodeType === 1; el = el.parentNode) {"
            + "  var idx = 1;"
            + "  for (var s = el.previousElementSibling; s; s = s.previousElementSibling) { if (s.tagName === el.tagName) idx++; }"
            + "  path = '/' + el.tagName.toLowerCase() + '[' + idx + ']' + path;"
            + "}"
            + "return path;";

    private final Path historyFile;
    /**
     * Maps each locator to an object with xpath and html keys; it is changed in memory and written
     * whole to historyFile on every store.
     */
    private final JSONObject history;

    public ElementHealer(Path historyJson) {
        this.historyFile = historyJson;
        JSONObject loaded = new JSONObject();
        // A missing file starts an empty history. An unreadable or non-JSON file is logged and
        // also leaves the history empty, so the next store overwrites it.
        if (Files.exists(historyJson)) {
            try {
                loaded = new JSONObject(Files.readString(historyJson, StandardCharsets.UTF_8));
            } catch (Exception e) {
                Main.log.warn("Ignoring unreadable locator healing history " + historyJson + ": " + e.getMessage());
            }
        }
        this.history = loaded;
    }

    /** Records where {@code locator} found {@code element}, replacing any earlier record. */
    public synchronized void storeSuccessfulLocatorMatch(String locator, WebElement element) {
        try {
            // The element must expose its driver and the driver must run JavaScript; otherwise the
            // ClassCastException is caught and only logged at fine level.
            WebDriver driver = ((WrapsDriver) element).getWrappedDriver();
            String xpath = (String) ((JavascriptExecutor) driver).executeScript(ABSOLUTE_XPATH_SCRIPT, element);
            // The whole page source is kept beside the path, so healing can later compare the old
            // page with the current one.
            history.put(locator, new JSONObject(Map.of("xpath", xpath, "html", driver.getPageSource())));
            Files.createDirectories(historyFile.getParent());
            // The full history is rewritten after every successful match.
            Files.writeString(historyFile, history.toString(), StandardCharsets.UTF_8);
        } catch (WebDriverException | ClassCastException | IOException e) {
            Main.log.fine("Could not store locator healing data for '" + locator + "': " + e.getMessage());
        }
    }

    /** Looks for the element a remembered locator used to find, in the driver's current page. */
    public synchronized Optional<WebElement> findElementWithHealing(WebDriver driver, List<String> locators) {
        // The page source is fetched lazily, only once a locator with history turns up, and is
        // then reused for later locators.
        String currentHtml = null;
        for (String locator : locators) {
            JSONObject match = history.optJSONObject(locator);
            if (match == null) {
                continue;
            }
            try {
                if (currentHtml == null) {
                    currentHtml = driver.getPageSource();
                }
                Map.Entry<String, Double> healed = LocatorHealingService.heal(match.getString("xpath"), match.getString("html"), currentHtml);
                // A null key means the service found no candidate, and the next remembered locator
                // is tried.
                if (healed.getKey() != null) {
                    Main.log.info(String.format("Healed locator '%s' as '%s' (score %.3f)", locator, healed.getKey(), healed.getValue()));
                    // If the healed XPath finds nothing, findElement throws; the failure is logged
                    // at fine level and the next locator is tried.
                    return Optional.of(driver.findElement(By.xpath(healed.getKey())));
                }
            } catch (RuntimeException e) {
                Main.log.fine("Healing locator '" + locator + "' failed: " + e.getMessage());
            }
        }
        // Empty when no locator has history or none of them heals.
        return Optional.empty();
    }
}
