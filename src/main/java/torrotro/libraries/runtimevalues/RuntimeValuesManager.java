/*
 * Keeps runtime values in its own Rhino object, whose parent is the BProgram's global scope, so
 * placeholder expressions see both stored values and program globals. setCurrent must be called
 * before the static proxy can reach an instance. Evaluation goes through a replaceable evaluator,
 * strict by default or lenient after setSoftMode(true). Plain events are rebuilt with their name
 * and data expanded.
 */
package torrotro.libraries.runtimevalues;

import il.ac.bgu.cs.bp.bpjs.internal.ScriptableUtils;
import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgram;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import torrotro.Main;

public class RuntimeValuesManager {

    private static RuntimeValuesManager current;

    private final Scriptable scope;
    private final Context context;
    private final BProgram torrotroBProgram;
    private RuntimeValuesEvaluator runtimeValueEvaluator;

    public static RuntimeValuesManager getCurrent() {
        return current;
    }
    public static void setCurrent(RuntimeValuesManager current) {
        RuntimeValuesManager.current = current;
    }

    public RuntimeValuesManager(Context context, BProgram torrotroBProgram) {
        this.context = context;
        this.torrotroBProgram = torrotroBProgram;
        this.scope = new NativeObject();
        this.runtimeValueEvaluator = new RuntimeValuesEvaluator();
    }

    public Scriptable getScope() {
        // The parent is linked on first access, not in the constructor, and is kept once set.
        if (scope.getParentScope() == null) {
            scope.setParentScope(torrotroBProgram.getGlobalScope());
        }
        return scope;
    }

    public Object evaluateRtvToObject(String text) {
        return runtimeValueEvaluator.evaluateRuntimeValues(text, context, getScope());
    }

    public String evaluateRtvToString(String text) {
        Object runTimeValue = evaluateRtvToObject(text);
        // A null result stays null rather than becoming the text "null".
        return runTimeValue != null ? runTimeValue.toString() : null;
    }
    
    public ScriptableObject evaluateRtvFields(ScriptableObject object) {
        return runtimeValueEvaluator.evaluateRuntimeValues(object, context, getScope());
    }

    /**
     * Main method to evaluate a Java Object. This method should be used instead of the more specific or private ones, and it decides
     * which evaluation method to use depending on Object's type. Objects of any other type are returned unchanged.
     * @param in the Object to evaluate
     * @return the evaluated Object
     */
    public Object evaluateRtvToObject(Object in){
        if (in == null){
            return null;
        }

        if (in instanceof CharSequence){
            return evaluateRtvToString(in.toString());
        }

        if (in instanceof ScriptableObject){
            // retains ScriptableObject class
            return evaluateRtvFields((ScriptableObject) in);
        }

        if(in instanceof List){
            // Lists and sets are rebuilt with their elements evaluated recursively. A set can
            // shrink: {"@{1}", "1"} becomes {"1"} because both elements evaluate to the same
            // string.
            return  ((List<?>) in).stream().map(this::evaluateRtvToObject).collect(Collectors.toList());
        }

        if(in instanceof Set){
            return ((Set<?>) in).stream().map(this::evaluateRtvToObject).collect(Collectors.toSet());
        }

        return in;
    }

    public BEvent evaluate(BEvent anEvent) {
        // Only exact BEvent instances are rebuilt, and subclasses are returned untouched. Missing
        // data becomes null.
        if(anEvent.getClass() == BEvent.class){
            return new BEvent(evaluateRtvToString(anEvent.getName()), anEvent.getDataField().map(this::evaluateRtvToObject).orElse(null)); // RTV- convert all RTV-s!
        }
        return anEvent;     // retain all extended types and their RTV-free variables
    }

    public void setRuntimeValue(String key, Object value) {
        Main.log.info(String.format("RTV: setting '%s' to '%s'", key, ScriptableUtils.stringify(value)));
        // Values go on the manager's own object, so during evaluation they shadow globals with the
        // same name.
        getScope().put(key, scope, value);
    }

    public Object getRuntimeValue(String key) {
        // Only the manager's own object is searched; a missing key gives Rhino's NOT_FOUND marker.
        return getScope().get(key, scope);
    }

    public void setSoftMode(boolean isSoft) {
        // Each call installs a new evaluator instance.
        this.runtimeValueEvaluator = isSoft ? new SoftRuntimeValuesEvaluator() : new RuntimeValuesEvaluator();
    }
}
