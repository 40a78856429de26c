package torrotro.libraries.selenium;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.htmlunit.StringWebResponse;
import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlElement;
import org.htmlunit.html.HtmlPage;
import org.htmlunit.util.UrlUtils;

public class LocatorHealer {



    /**
     * Longest common subsequence using an (m+1)×(n+1) table, so time and memory are O(m·n).
     */
    private static int lcsLength(List<String> a, List<String> b) {
        int m = a.size(), n = b.size();
        int[][] dp = new int[m + 1][n + 1];
        for (int i = 1; i <= m; i++) {
            for (int j = 1; j <= n; j++) {
                if (a.get(i - 1).equals(b.get(j - 1))) {
                    dp[i][j] = dp[i - 1][j - 1] + 1;
                } else {
                    dp[i][j] = Math.max(dp[i - 1][j], dp[i][j - 1]);
                }
            }
        }
        return dp[m][n];
    }

    /**
     * Weights sum to 1.0, so scores fall in [0, 1]. Only attributes present on the old element can
     * earn points.
     */
    private static double similarity(ElementSignature oldSig, ElementSignature newSig) {
        double score = 0.0;

        // ID similarity (weight 0.3)
        if (oldSig.id != null && !oldSig.id.isEmpty() && newSig.id != null && !newSig.id.isEmpty()) {
            // Example: "login" vs "log-in" has LCS 5 and maxLen 6, adding 0.3 × 5/6 = 0.25.
            double maxLen = Math.max(oldSig.id.length(), newSig.id.length());
            if (maxLen > 0)
                score += 0.3 * (lcsLength(Arrays.asList(oldSig.id.split("")), Arrays.asList(newSig.id.split(""))) / maxLen);
        }

        // aria-label exact match (weight 0.3)
        if (oldSig.ariaLabel != null && !oldSig.ariaLabel.isEmpty() && oldSig.ariaLabel.equals(newSig.ariaLabel)) {
            score += 0.3;
        }

        // Class similarity (weight 0.15)
        if (!oldSig.classes.isEmpty() || !newSig.classes.isEmpty()) {
            // Jaccard index, e.g. {btn, primary} vs {btn} gives 1/2, adding 0.075.
            Set<String> inter = new HashSet<>(oldSig.classes);
            inter.retainAll(newSig.classes);
            Set<String> union = new HashSet<>(oldSig.classes);
            union.addAll(newSig.classes);
            if (!union.isEmpty()) {
                score += 0.15 * ((double) inter.size() / union.size());
            }
        }

        // Text similarity (weight 0.1)
        if (oldSig.text != null && !oldSig.text.isEmpty() && newSig.text != null && !newSig.text.isEmpty()) {
            // Text content includes all descendants, so containers such as body can make this
            // table very large.
            double maxLen = Math.max(oldSig.text.length(), newSig.text.length());
            if (maxLen > 0)
                score += 0.1 * (lcsLength(Arrays.asList(oldSig.text.split("")), Arrays.asList(newSig.text.split(""))) / maxLen);
        }

        // Role match (weight 0.05)
        if (oldSig.role != null && !oldSig.role.isEmpty() && oldSig.role.equals(newSig.role)) {
            score += 0.05;
        }

        // Name match (weight 0.05)
        if (oldSig.name != null && !oldSig.name.isEmpty() && oldSig.name.equals(newSig.name)) {
            score += 0.05;
        }

        // Type match (weight 0.05)
        if (oldSig.type != null && !oldSig.type.isEmpty() && oldSig.type.equals(newSig.type)) {
            score += 0.05;
        }

        return score;
    }

    /**
     * Attempts to heal a broken XPath by finding a similar element in a new DOM snapshot.
     *
     * @param oldXPath           The original XPath that is now broken.
     * @param oldHtml            The HTML source where the original element was found.
     * @param newHtml            The new HTML source to search for a replacement.
     * @param thresholdScore     Minimum similarity score threshold for candidate elements (e.g., 0.7 for 70%).
     * @return An entry containing the best new canonical XPath found, or null and its score if none is adequate.
     * @throws RuntimeException if an error occurs during parsing or matching.
     */
    public static Map.Entry<String, Double> healLocator(String oldXPath, String oldHtml, String newHtml, double thresholdScore) {
        // try-with-resources closes the client, and both pages with it, on every exit path.
        try (final WebClient webClient = new WebClient()) {
            // Disable JavaScript and CSS for faster, more predictable DOM parsing.
            webClient.getOptions().setThrowExceptionOnScriptError(false);
            webClient.getOptions().setCssEnabled(false);
            webClient.getOptions().setJavaScriptEnabled(false);

            final HtmlPage oldPage = getHtmlPage(webClient, oldHtml);
            final HtmlPage newPage = getHtmlPage(webClient, newHtml);

            List<?> oldElements = oldPage.getByXPath(oldXPath);
            if (oldElements.isEmpty()) {
                throw new IllegalArgumentException("Original element not found in old DOM with XPath: " + oldXPath);
            }
            // Only the first match is used. An XPath selecting a non-element fails this cast and
            // is rethrown wrapped below.
            HtmlElement oldElement = (HtmlElement) oldElements.get(0);
            ElementSignature oldSig = new ElementSignature(oldElement);

            double bestScore = 0.0;
            HtmlElement bestCandidate = null;

            // Every element in the new page is scored, including html and body.
            List<?> candidates = newPage.getByXPath("//*");
            for (Object candObj : candidates) {
                if (!(candObj instanceof HtmlElement)) continue;
                HtmlElement cand = (HtmlElement) candObj;
                ElementSignature candSig = new ElementSignature(cand);
                double totalScore = similarity(oldSig, candSig);
                // Strict comparison keeps the earliest element in document order on ties. A
                // candidate scoring 0 is never chosen.
                if (totalScore > bestScore) {
                    bestScore = totalScore;
                    bestCandidate = cand;
                }
            }

            // bestCandidate is null only when every candidate scored 0.
            if (bestCandidate != null && bestScore >= thresholdScore) {
                return new AbstractMap.SimpleEntry<>(bestCandidate.getCanonicalXPath(), bestScore);
            } else {
                // Return the best score found, even if it's below the threshold.
                return new AbstractMap.SimpleEntry<>(null, bestScore);
            }

        } catch (Exception e) {
            // Wrap any failure in an unchecked exception.
            throw new RuntimeException("Failed to heal locator due to an error.", e);
        }
    }

    /**
     * Helper method to parse an HTML string into an HtmlPage object.
     *
     * @throws IOException if the page cannot be created.
     */
    private static HtmlPage getHtmlPage(WebClient webClient, String html) throws IOException {

        // Use a dummy URL as no actual requests will be made.
        final StringWebResponse response = new StringWebResponse(html, UrlUtils.URL_ABOUT_BLANK);
        // The page is built straight from the string, so no request is made. Each page gets a
        // window of its own, so loading the second one keeps the first.
        return (HtmlPage) webClient.loadWebResponseInto(response, webClient.openWindow(null, "_blank"));
    }
}
