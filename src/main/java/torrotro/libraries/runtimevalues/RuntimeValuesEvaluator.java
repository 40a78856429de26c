/*
 * Expands "@{expr}" placeholders by running each expression as JavaScript in a Rhino scope. Text
 * is split into literal pieces and placeholder phrases. Text that is exactly one placeholder
 * yields the raw evaluated object; otherwise the results are joined as text. Scriptable objects
 * are walked recursively, and their string properties are rewritten in place. Each public entry
 * point first stores the context and scope in fields, which evaluation then reads.
 */
package torrotro.libraries.runtimevalues;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Wrapper;

import torrotro.Main;

class RuntimeValuesEvaluator {

    /**
     * Set by both evaluateRuntimeValues overloads before any evaluation, and read by evaluate,
     * including in subclasses.
     */
    protected Context context;
    protected Scriptable scope;

    public Object evaluateRuntimeValues(String sourceCode, Context context, Scriptable scope) {
        this.context = context;
        this.scope = scope;
        return normalizeRhinoValue(evaluateRtvCode(sourceCode));
    }

    public ScriptableObject evaluateRuntimeValues(ScriptableObject sourceScriptableObject, Context context, Scriptable scope) {
        this.context = context;
        this.scope = scope;
        return rtvEvaluateScriptableObject(sourceScriptableObject);
    }

    private Object evaluateRtvCode(String sourceCode) {
        // Empty pieces are dropped because splitting adds an empty piece before a leading
        // placeholder and after a trailing one. For example, "@{a}" splits to "", "@{a}", "" and
        // becomes one phrase.
        List<String> phrases = splitIntoPhrases(sourceCode).stream().filter(p -> !p.isEmpty()).collect(Collectors.toList());
        // A lone placeholder keeps the result's type, so "@{1+1}" gives a number rather than text.
        if (phrases.size() == 1 && phrases.get(0).startsWith("@{") && phrases.get(0).endsWith("}")) {
            String phrase = phrases.get(0);
            String substitute = phrase.substring(2, phrase.length() - 1);
            return getSubstitute(sourceCode, substitute);
        }

        StringBuilder sb = new StringBuilder();
        for (String phrase : phrases) {
            if (phrase.startsWith("@{") && phrase.endsWith("}")) {
                String substitute = phrase.substring(2, phrase.length() - 1);
                // Appended as JavaScript converts it to text: 10 gives "10", null gives "null".
                sb.append(Context.toString(getSubstitute(sourceCode, substitute)));
            } else {
                sb.append(phrase);
            }
        }
        return sb.toString();
    }

    private ScriptableObject rtvEvaluateScriptableObject(ScriptableObject scriptableObject) {
        return rtvEvaluateScriptableObject(scriptableObject, Collections.newSetFromMap(new IdentityHashMap<>()));
    }

    /**
     * Identity, not equals, decides what was seen. An object reached twice, through sharing or a
     * cycle, is returned without a second pass.
     */
    private ScriptableObject rtvEvaluateScriptableObject(ScriptableObject scriptableObject, Set<ScriptableObject> visited) {
        if (!visited.add(scriptableObject)) {
            // Already visited
            return scriptableObject;
        }

        Object[] keys = scriptableObject.getAllIds();
        for (Object key : keys) {
            Object value = scriptableObject.get(key);
            if ((scriptableObject instanceof NativeArray) && "length".equals(key)) {
                // The array's length property is left untouched.
                continue;
            }
            // Only strings and non-function scriptable objects produce a value. If evaluation
            // gives null, the property keeps its original value.
            Object evaluated = null;
            if (value instanceof CharSequence) {
                evaluated = normalizeRhinoValue(evaluateRtvCode(value.toString()));
            } else if (value instanceof ScriptableObject && !(value instanceof Function)) {
                evaluated = rtvEvaluateScriptableObject((ScriptableObject) value, visited);
            }
            if (evaluated != null) {
                // Array elements are written back by index. Other keys are redefined as plain
                // properties with no attributes.
                if ((scriptableObject instanceof NativeArray) && (key instanceof Number)) {
                    ((NativeArray) scriptableObject).put(((Number) key).intValue(), scriptableObject, evaluated);
                } else if (key != null) {
                    scriptableObject.defineProperty(key.toString(), evaluated, ScriptableObject.EMPTY);
                } else {
                    Main.log.warn("RTV Evaluation: Null key in scriptable object.");
                }
            }
        }
        return scriptableObject;
    }

    protected Object getSubstitute(String fullPhrase, String phrase) {
        // A blank placeholder such as "@{ }" is rejected before any script runs.
        if (phrase.trim().equals("")) {
            throw new RuntimeException("@{" + phrase + "} should contain a valid JavaScript expression.");
        }
        return evaluate(fullPhrase, phrase);
    }

    protected Object evaluate(String fullPhrase, String codePhrase) {
        try {
            // Wrapping the expression in an immediately called function returns its value. As a
            // side effect, the script assigns a variable named output.
            String code = "output = function(){ return " + codePhrase + "; }();";
            return normalizeRhinoValue(context.evaluateString(scope, code, "", 0, null));
        } catch (Exception e) {
            // Undefined-name errors are rethrown with the whole source text for context. All other
            // exceptions propagate unchanged.
            if (e.getMessage().contains(" is not defined")) {
                throw new RuntimeException("Error evaluating \"" + fullPhrase + "\": " + e.getMessage());
            }
            throw e;
        }
    }

    /* ---------------------------------------------------------------------------------------------------------------
        String parsing
       --------------------------------------------------------------------------------------------------------------- */

    private List<String> splitIntoPhrases(String text) {
        if (text == null) {
            return List.of();
        }
        List<String> splitText = new ArrayList<>();

        // Braces outside a placeholder are counted so that a literal "{...}" does not end
        // anything. Braces inside are counted so that "@{ {a:1}.a }" ends at its matching brace.
        // For example, "x@{a}y" gives "x", "@{a}", "y".
        int outCurlyBracketCount = 0;
        int inCurlyBracketCount = 0;
        boolean loadPhrase = false;
        boolean insidePhrase = false;
        Character lastChar = null;
        Character currentlyQuote = null;

        int lastIndex = 0;
        for (int i = 0; i < text.length(); i++) {
            char currChar = text.charAt(i);

            // Inside a placeholder, characters within a quoted string are skipped, so braces in
            // strings are ignored. The opening quote also returns non-null, but the closing quote
            // returns null and falls through to the brace checks.
            if (insidePhrase && (currentlyQuote = getQuotedCharacter(currentlyQuote, currChar, new Character[]{'"', '\'', '`'}, lastChar)) != null) {
                lastChar = currChar;
                continue;
            }

            // The literal text is cut just before the "@". The next piece then starts at the "@",
            // so the phrase keeps its "@{" prefix.
            if (Objects.equals('@', lastChar) && currChar == '{') {
                splitText.add(text.substring(lastIndex, i - 1));
                lastIndex = i - 1;
                loadPhrase = true;
                insidePhrase = true;
                // phrase start ticker on
            } else if (currChar == '{' && loadPhrase) {
                inCurlyBracketCount++;
                // curly bracket in phrase on
            } else if (currChar == '{') {
                outCurlyBracketCount++;
                // curly bracket out phrase on
            } else if (currChar == '}' && loadPhrase && inCurlyBracketCount != 0) {
                inCurlyBracketCount--;
                // curly bracket in phrase turn off
            } else if (currChar == '}' && !loadPhrase && outCurlyBracketCount != 0) {
                outCurlyBracketCount--;
                // curly bracket out phrase turn off
            } else if (currChar == '}') {   // not in a curly bracket means end of phrase
                splitText.add(text.substring(lastIndex, i + 1));
                lastIndex = i + 1;
                loadPhrase = false;
                insidePhrase = false;
                // phrase end
            }

            lastChar = currChar;
        }
        // The remainder after the last cut is always added, even when empty.
        splitText.add(text.substring(lastIndex));
        return splitText;
    }

    /**
     * Returns the quote that is open after currChar. A quote is opened when none is open and
     * closed by the same character. A different quote character inside an open string changes
     * nothing, and neither does any character after a backslash.
     */
    private Character getQuotedCharacter(Character currentlyQuote, Character currChar, Character[] quotes, Character previousChar) {
        if (Objects.equals(previousChar, '\\')) {
            return currentlyQuote;
        }
        for (char quote : quotes) {
            if (Objects.equals(currChar, quote) && currentlyQuote == null) {
                return quote;
            } else if (Objects.equals(currChar, quote) && Objects.equals(currentlyQuote, quote)) {
                return null;
            }
        }
        return currentlyQuote;
    }

    /**
     * Rhino wrappers around Java objects are replaced by the wrapped object; any other value is
     * returned as is.
     */
    protected Object normalizeRhinoValue(Object value) {
        if (value instanceof Wrapper) {
            return ((Wrapper) value).unwrap(); // unwrap to Java object
        }
        return value;
    }
}
