/*
 * Pins how TextAssertion compares an expected text with an actual one. With no modifier the two
 * must be equal; each modifier loosens or inverts that comparison, and modifiers combine. A null
 * on either side never passes, even under Negate. The last test checks how modifier names written
 * in models are parsed into the enum.
 */
package torrotro.selenium;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static torrotro.assertions.TextAssertion.Modifier.Contains;
import static torrotro.assertions.TextAssertion.Modifier.IgnoreCase;
import static torrotro.assertions.TextAssertion.Modifier.IgnoreWhiteSpace;
import static torrotro.assertions.TextAssertion.Modifier.Negate;
import static torrotro.assertions.TextAssertion.Modifier.Regex;
import static torrotro.assertions.TextAssertion.Modifier.Trim;

import org.junit.jupiter.api.Test;

import torrotro.assertions.TextAssertion;

/** The modifiers that AssertText, AssertDomProperty and AssertUrl apply when comparing texts. */
class TextAssertionModifiersTest {

    @Test
    void withoutModifiersTheWholeTextMustBeEqual() {
        assertTrue(new TextAssertion("Hello").check("Hello"));
        assertFalse(new TextAssertion("Hello").check("Hello!"));
        assertFalse(new TextAssertion("Hello").check(" Hello"));
        assertFalse(new TextAssertion("Hello", Negate).check(null), "a missing text never passes");
        // A null expected text fails too, with or without modifiers.
        assertFalse(new TextAssertion(null).check("Hello"));
        assertFalse(new TextAssertion(null, IgnoreCase, IgnoreWhiteSpace).check("Hello"));
    }

    @Test
    void eachModifierLoosensOrTurnsTheComparison() {
        // Leading and trailing whitespace, newline included, is removed from the actual text.
        assertTrue(new TextAssertion("Hello", Trim).check("  Hello \n"));
        assertFalse(new TextAssertion(" Hello", Trim).check("Hello"), "Trim strips the actual text only");
        // All whitespace, tab included, is dropped from both sides before they are compared.
        assertTrue(new TextAssertion("Hel lo", IgnoreWhiteSpace).check("H e l\tl o"));
        assertTrue(new TextAssertion("HELLO", IgnoreCase).check("hello"));
        assertTrue(new TextAssertion("ell", Contains).check("Hello"));
        assertTrue(new TextAssertion("H.*o", Regex).check("Hello"));
        assertFalse(new TextAssertion("ell", Regex, Contains).check("Hello"), "a regex must match the whole text");
        assertTrue(new TextAssertion("Bye", Negate).check("Hello"));
        // Negate inverts a regex match: H.* matches Hello, so the check fails.
        assertFalse(new TextAssertion("H.*", Regex, Negate).check("Hello"));
        assertTrue(new TextAssertion("H\\S+", Regex, IgnoreCase).check("hello"), "IgnoreCase keeps \\S a non-space");
        // Under IgnoreCase, \D still excludes digits, so "123" fails.
        assertFalse(new TextAssertion("\\D+", Regex, IgnoreCase).check("123"));
        // With Contains, IgnoreCase and Negate together, the check passes only when the expected
        // text appears nowhere in any case. WORLD is missing from "Hello", but the next line finds
        // it as "world".
        assertTrue(new TextAssertion("WORLD", Contains, IgnoreCase, Negate).check("Hello"));
        assertFalse(new TextAssertion("WORLD", Contains, IgnoreCase, Negate).check("Hello, world"));
    }

    @Test
    void modelsNameModifiersIgnoringCaseAndPunctuation() {
        // Hyphens, spaces and case are ignored when a name is matched to a constant.
        assertEquals(IgnoreCase, TextAssertion.Modifier.getEnumIgnoreCase("ignore-case"));
        assertEquals(IgnoreWhiteSpace, TextAssertion.Modifier.getEnumIgnoreCase("Ignore White Space"));
        // An unknown name throws instead of returning null.
        assertThrows(RuntimeException.class, () -> TextAssertion.Modifier.getEnumIgnoreCase("Fuzzy"));
    }
}
