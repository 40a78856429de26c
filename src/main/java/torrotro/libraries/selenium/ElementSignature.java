package torrotro.libraries.selenium;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.htmlunit.html.HtmlElement;

// Snapshot of an element's identifying attributes, compared by LocatorHealer to find
// the best matching element in a changed DOM.

class ElementSignature {
    String tag;
    String id;
    Set<String> classes;
    String name;
    String type;
    String text;
    String ariaLabel;
    String role;

    /**
     * Snapshot taken at construction. Later DOM changes are not reflected.
     */
    ElementSignature(HtmlElement el) {
        this.tag = el.getTagName();
        this.id = el.getId();
        String classAttr = el.getAttribute("class");
        // HtmlUnit returns "" for a missing attribute, so isEmpty() serves as the absence check
        // here and in LocatorHealer.
        this.classes = classAttr.isEmpty() ? Collections.emptySet() : new HashSet<>(Arrays.asList(classAttr.split("\\s+")));
        this.name = el.getAttribute("name");
        this.type = el.getAttribute("type");
        // Lower-cased and trimmed, so the text comparison ignores case and surrounding whitespace.
        this.text = el.getTextContent().trim().toLowerCase();
        this.ariaLabel = el.getAttribute("aria-label");
        this.role = el.getAttribute("role");
    }
}
