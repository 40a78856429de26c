/*
 * Static bridge that scripts call to store and read runtime values through the current
 * RuntimeValuesManager. Before storing, the key, string values and scriptable values have their
 * placeholders expanded.
 */
package torrotro.libraries.runtimevalues;

import org.mozilla.javascript.ScriptableObject;

public class RuntimeValuesJsProxy {

    public static final RuntimeValuesJsProxy INSTANCE = new RuntimeValuesJsProxy();

    private RuntimeValuesJsProxy() {

    }

    public static void set(String key, Object value) {
        // The key is expanded too, so a key can itself contain "@{...}".
        key = RuntimeValuesManager.getCurrent().evaluateRtvToString(key);
        if (value instanceof CharSequence) {
            value = RuntimeValuesManager.getCurrent().evaluateRtvToString(value.toString());
        } else if (value instanceof ScriptableObject) {
            value = RuntimeValuesManager.getCurrent().evaluateRtvFields((ScriptableObject) value);
        }
        RuntimeValuesManager.getCurrent().setRuntimeValue(key, value);
    }

    public static Object get(String key) {
        return RuntimeValuesManager.getCurrent().getRuntimeValue(key);
    }
}
