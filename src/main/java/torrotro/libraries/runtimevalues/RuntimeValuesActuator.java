/*
 * Carries out runtime-value events against the current RuntimeValuesManager inside a Rhino
 * context. The event's type field picks one branch, whose fields are first evaluated through eval
 * and then stored, compared, passed to a script function or logged. Comparisons use Rhino's own
 * equality and ordering after number turns numeric text into numbers, and text renders values for
 * messages. Any RuntimeException inside the branches, including an unknown type or a func that is
 * not a function, becomes an error summary.
 */
package torrotro.libraries.runtimevalues;

import il.ac.bgu.cs.bp.bpjs.BPjs;
import il.ac.bgu.cs.bp.bpjs.internal.ScriptableUtils;
import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgram;

import java.util.Map;
import java.util.Optional;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Token;

import torrotro.Main;
import torrotro.bprogram.Actuator;
import torrotro.reports.ActuationSummary;

/**
 * Performs {@link RuntimeValuesLibrary} events on {@link RuntimeValuesManager#getCurrent()}:
 * {@code store} (name, value), the checks {@code Eq}, {@code Lt}, {@code Le} (v1, v2) and
 * {@code predicate} (v1, v2, func, alias), {@code run} (func) and {@code log} (log, logLevel).
 * Fields are evaluated here, so the event may still hold {@code @{...}} expressions.
 * Never throws: a problem is reported as an error summary.
 */
public class RuntimeValuesActuator implements Actuator {

    @Override
    public Optional<ActuationSummary> actuate(BProgram bp, BEvent event) {
        if (!RuntimeValuesLibrary.isRuntimeValuesEvent(event)) {
            return Optional.empty();
        }
        Map<?, ?> data = (Map<?, ?>) event.getData();
        Object type = data.get("type");
        // The Rhino context must be entered for the ScriptRuntime conversions and function calls
        // below; try-with-resources exits it on every branch, including errors.
        try (Context cx = BPjs.enterRhinoContext()) {
            // String.valueOf turns a missing type into "null", which falls to the default branch
            // and is reported as an unknown type.
            switch (String.valueOf(type)) {
                case "store":
                    // The name is evaluated too, so an @{...} expression in it is substituted
                    // before storing; a null result becomes the text "null".
                    String name = String.valueOf(eval(data.get("name")));
                    RuntimeValuesManager.getCurrent().setRuntimeValue(name, eval(data.get("value")));
                    return Optional.of(ActuationSummary.ok());
                case "Eq":
                case "Lt":
                case "Le":
                case "predicate":
                    Object v1 = eval(data.get("v1"));
                    Object v2 = eval(data.get("v2"));
                    String op;
                    boolean passed;
                    // For predicate the alias, when given, stands in the failure message. The
                    // script function gets the global scope as both scope and this, with v1 and v2
                    // as arguments, and its result is judged by JavaScript truthiness.
                    if ("predicate".equals(type)) {
                        Object alias = data.get("alias");
                        op = alias == null ? "predicate" : alias.toString();
                        passed = ScriptRuntime.toBoolean(function(data).call(cx, bp.getGlobalScope(), bp.getGlobalScope(), new Object[]{v1, v2}));
                    } else {
                        // The symbol is only for the failure message. The check itself uses
                        // ScriptRuntime's loose equality or ordering; for example, Lt with texts
                        // "9" and "10" becomes 9.0 < 10.0 and passes.
                        op = Map.of("Eq", "==", "Lt", "<", "Le", "<=").get(type);
                        Object n1 = number(v1);
                        Object n2 = number(v2);
                        passed = "Eq".equals(type) ? ScriptRuntime.eq(n1, n2)
                                : "Lt".equals(type) ? ScriptRuntime.compare(n1, n2, Token.LT) : ScriptRuntime.compare(n1, n2, Token.LE);
                    }
                    // A passed check reports success rather than ok, and a failed one reports a
                    // fail summary such as "Runtime value check failed: 10 == 9" built from the
                    // unconverted values.
                    return Optional.of(passed ? ActuationSummary.success() : ActuationSummary.fail(String.format(
                            "Runtime value check failed: %s %s %s", text(v1), op, text(v2))));
                case "run":
                    // The function gets the shared RuntimeValuesJsProxy instance as its only
                    // argument, and its return value is ignored.
                    function(data).call(cx, bp.getGlobalScope(), bp.getGlobalScope(), new Object[]{RuntimeValuesJsProxy.INSTANCE});
                    return Optional.of(ActuationSummary.ok());
                case "log":
                    // The log text is evaluated but the level is not; a missing or unrecognised
                    // level logs at info.
                    String text = text(eval(data.get("log")));
                    Object level = data.get("logLevel");
                    switch (level == null ? "info" : level.toString()) {
                        case "fine": Main.log.fine(text); break;
                        case "warn": Main.log.warn(text); break;
                        case "error": Main.log.error(text); break;
                        default: Main.log.info(text);
                    }
                    return Optional.of(ActuationSummary.ok());
                default:
                    // Thrown inside the try, so it is caught below and reported as an error
                    // summary that names the type.
                    throw new IllegalArgumentException("Unknown runtime-values event type: " + type);
            }
        } catch (RuntimeException e) {
            // The summary message is prefixed with the event type, for example "RTV store: ...".
            return Optional.of(ActuationSummary.error(e, "RTV " + type + ": " + e.getMessage()));
        }
    }

    /**
     * Returns the func field only when it is a Rhino Function. A missing or other value throws,
     * which actuate reports as an error.
     */
    private static Function function(Map<?, ?> data) {
        Object func = data.get("func");
        if (func instanceof Function f) {
            return f;
        }
        throw new IllegalArgumentException("field 'func' must be a function");
    }

    /** Evaluates {@code @{...}}; a text that is one whole expression keeps the expression's type. */
    private static Object eval(Object value) {
        // Text goes to the String overload of evaluateRtvToObject, and every other value, null
        // included, goes to the Object overload.
        RuntimeValuesManager manager = RuntimeValuesManager.getCurrent();
        return value instanceof CharSequence ? manager.evaluateRtvToObject(value.toString()) : manager.evaluateRtvToObject(value);
    }

    private static String text(Object value) {
        // Script objects go through ScriptableUtils.stringify and other values through
        // JavaScript's ToString, so a double 10.0 prints as 10.
        return value instanceof Scriptable ? ScriptableUtils.stringify(value) : ScriptRuntime.toString(value);
    }

    /** Numeric text compares as a number, so "10" &gt; "9" after substitution. */
    private static Object number(Object value) {
        // Only non-blank text is converted, because JavaScript turns blank text into 0, which
        // would make "" equal "0". Non-numeric text such as "abc" gives NaN and is returned
        // unchanged.
        if (value instanceof CharSequence text && !text.toString().isBlank()) {
            double d = ScriptRuntime.toNumber(text.toString());
            if (!Double.isNaN(d)) {
                return d;
            }
        }
        return value;
    }

    @Override
    public void clean() {}
}
