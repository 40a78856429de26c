/*
 * Delegates to LocatorHealer.healLocator. The three-argument overload uses a threshold of 0.001,
 * so nearly any candidate with a nonzero score is accepted.
 */
package torrotro.libraries.selenium;

import java.util.Map;

/**
 * A single facade for locator healing.  Wraps LocatorHealer with convenient overloads.
 */
public class LocatorHealingService {


    private static final double DEFAULT_THRESHOLD = 0.001;

    public static Map.Entry<String, Double> heal(String oldLocator, String oldHtml, String currentHtml, double threshold) {
        return LocatorHealer.healLocator(oldLocator, oldHtml, currentHtml, threshold);
    }

    public static Map.Entry<String, Double> heal(String oldLocator, String oldHtml, String currentHtml) {
        return heal(oldLocator, oldHtml, currentHtml, DEFAULT_THRESHOLD);
    }

}
