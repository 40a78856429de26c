/*
 * Lenient evaluator: on any error, it returns the placeholder as the literal "@{expr}" text
 * instead of throwing. It evaluates the bare expression without a function wrapper.
 */
package torrotro.libraries.runtimevalues;

public class SoftRuntimeValuesEvaluator extends RuntimeValuesEvaluator {

    @Override
    protected Object evaluate(String fullPhrase, String codePhrase) {
        try {
            String code = "output = " + codePhrase + ";";
            return normalizeRhinoValue(context.evaluateString(scope, code, "", 0, null));
        } catch (Exception e) {
            return "@{" + codePhrase + "}";
        }
    }
}
