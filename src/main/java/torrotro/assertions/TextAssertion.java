/*
 * Checks an actual string against an expected string under a set of modifiers. The default is
 * plain equality, Contains makes it a substring test and Regex makes it a full regular-expression
 * match. Trim, IgnoreWhiteSpace and IgnoreCase normalise the inputs first, and Negate inverts the
 * result. Modifiers can be given as a set or as varargs, and getEnumIgnoreCase turns loose text
 * into a modifier. Instances compare and hash by expected value and modifier set.
 */
package torrotro.assertions;

import java.io.Serializable;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import torrotro.util.StringUtils;

public class TextAssertion implements Serializable {

    public enum Modifier implements Serializable {
        Negate,
        Regex, 
        Trim, 
        IgnoreWhiteSpace, 
        IgnoreCase,
        Contains;

        public static Modifier getEnumIgnoreCase(String modifier) {

            // Non-letters are dropped before the case-insensitive lookup, so "ignore-case" or
            // "Ignore Case" both give IgnoreCase; an unknown name throws a RuntimeException that
            // lists every valid value.
            String cleanModifier = modifier.replaceAll("[^a-zA-Z]","");
            return Arrays.stream(Modifier.values())
                    .filter(val -> cleanModifier.equalsIgnoreCase(val.toString()))
                    .findAny()
                    .orElseThrow(() -> new RuntimeException("Invalid Modifier value '"+modifier+"', possible values: "+StringUtils.listToString(Arrays.stream(Modifier.values()).collect(Collectors.toList()))));
        }
    }
    
    private final Set<Modifier> modifiers;
    private final String expected;

    /**
     * The given set is stored as is, not copied.
     */
    public TextAssertion(String expected, Set<Modifier> modifiers) {
        this.modifiers = modifiers;
        this.expected = expected;
    }
    
    public TextAssertion(String expected,Modifier ... mdfs) {
        this(expected, EnumSet.noneOf(Modifier.class));
        // The varargs form builds on an empty EnumSet, so a modifier passed twice counts once.
        modifiers.addAll(Arrays.asList(mdfs));
    }

    
    public boolean check(String actual) {
        // A null actual or expected passes only when the other is null too, and no modifier applies
        // here, not even Negate.
        if (actual==null || expected==null) {
            return actual==expected;
        }
        
        if (modifiers.contains(Modifier.Trim)) {
            // strip() removes leading and trailing Unicode whitespace from actual only; the
            // expected text is not trimmed.
            actual = actual.strip();
        }

        String effExpected = expected;
        
        // Order matters: trim, then whitespace removal, then lowercasing. A Regex pattern also
        // gets the whitespace removal, so spaces inside it are removed, but it is not lowercased
        // (\S would become \s): it is compiled case-insensitive instead.
        if (modifiers.contains(Modifier.IgnoreWhiteSpace)) {
            actual = actual.replaceAll("\\p{Space}","");
            effExpected = effExpected.replaceAll("\\p{Space}", "");
        }
        
        if (modifiers.contains(Modifier.IgnoreCase)) {
            actual = actual.toLowerCase();
            if (!modifiers.contains(Modifier.Regex)) effExpected = effExpected.toLowerCase();
        }

        // Regex takes precedence over Contains: the pattern must match the whole of actual
        // (matches, not find), and the result is XORed with Negate.
        if (modifiers.contains(Modifier.Regex)) {
            Pattern pat = Pattern.compile(effExpected, modifiers.contains(Modifier.IgnoreCase)
                    ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0);
            return pat.matcher(actual).matches() ^ modifiers.contains(Modifier.Negate);
        }

        // Negate logic:
        boolean comparisonRes = modifiers.contains(Modifier.Contains) ? 
                actual.contains(effExpected) : 
                effExpected.equals(actual);
        // Example: expected "b" and actual "abc" with Contains and Negate give true XOR true, so
        // false.
        return comparisonRes ^ modifiers.contains(Modifier.Negate);
        
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final TextAssertion other = (TextAssertion) obj;
        if (!Objects.equals(this.expected, other.expected)) {
            return false;
        }
        return Objects.equals(this.modifiers, other.modifiers);
    }

    @Override
    public int hashCode() {
        int hash = 5;
        // Uses the same two fields as equals, so equal assertions hash alike.
        hash = 83 * hash + Objects.hashCode(this.modifiers);
        hash = 83 * hash + Objects.hashCode(this.expected);
        return hash;
    }

    @Override
    public String toString() {
        return "[TextAssertion modifiers="+modifiers+", expected="+expected+"]";
    }
    

    
}
