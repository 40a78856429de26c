/*
 * Provides static helpers for running small JavaScript snippets over Java or Rhino values: a
 * value's string form, JSON.stringify output, and copying a NativeSet into a NativeArray. It also
 * converts maps keyed by string lists to and from a JSON object whose keys and values are both
 * JSON array texts, so list keys survive a round trip. listMapToJson and jsonToMap are inverses,
 * and setMapToJson writes the same layout from set values.
 */
package torrotro.runsourceio;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import il.ac.bgu.cs.bp.bpjs.BPjs;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeSet;
import org.mozilla.javascript.Scriptable;

import torrotro.util.CollectionHelper;
import torrotro.util.JsUtils;

public class JsonTraceCodecUtils {

    /**
     * The value is bound to the JavaScript variable obj, and the Java toString of the evaluation
     * result is returned.
     */
    public static String toStringJsObject(Object object) {
        String code = "obj.toString()";
        HashMap<String, Object> objects = new HashMap<String, Object>();
        objects.put("obj", object);
        Object eventJson = JsUtils.evalJsCode(objects, code);
        return eventJson.toString();
    }


    public static String stringifyToJsonUsingJavascript(Object object){
       String code="JSON.stringify(obj);";
       HashMap<String,Object> objects=new HashMap<>();
       objects.put("obj",object);
       Object eventJson = JsUtils.evalJsCode(objects,code);
       return eventJson.toString();
    }

    public static NativeArray nativeSetToArray(NativeSet ns){

        // The snippet's last expression, arr, is its result. Elements are pushed in the set's
        // iteration order.
        String code="const arr=[]; ns.forEach(e=>arr.push(e)); arr";

        NativeArray resultObj;

        try(var curCtx = BPjs.enterRhinoContext()) {
            // Binds ns in a fresh sub-scope so the name only exists for this evaluation.
            Scriptable tlScope = BPjs.makeBPjsSubScope();
            tlScope.put("ns", tlScope, ns);
            resultObj = (NativeArray) curCtx.evaluateString(tlScope, code,"",1, null);
        }

        return resultObj;
    }

    /**
     * For example, a key ["a","b"] becomes the JSON key "[\"a\",\"b\"]". The value set is passed
     * through CollectionHelper.toOrderedList before it is written as an array text.
     */
    public static String setMapToJson(Map<List<String>, Set<String>> map) {
        Map<String, String> local = map.entrySet().stream()
                .collect(Collectors.toMap(
                        k -> new JSONArray(k.getKey()).toString(),
                        v -> new JSONArray(CollectionHelper.toOrderedList(v.getValue())).toString()
                ));
        return new JSONObject(local).toString();
    }

    /**
     * For example, {["a"] -> ["b","c"]} becomes {"[\"a\"]":"[\"b\",\"c\"]"}.
     */
    public static String listMapToJson(Map<List<String>, List<String>> map) {
        Map<String, String> local = map.entrySet().stream()
                .collect(Collectors.toMap(
                        k -> new JSONArray(k.getKey()).toString(),
                        v -> new JSONArray(v.getValue()).toString()
                ));
        return new JSONObject(local).toString();
    }

    /**
     * This reverses listMapToJson. A null input gives an empty map, and each key and value string
     * must itself be JSON array text. Any parse failure is rethrown unchecked.
     */
    public static Map<List<String>, List<String>> jsonToMap(String json) {
        Map<List<String>, List<String>> map = new HashMap<>();
        if (json == null) return map;
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            Map<String, String> tempMap = objectMapper.readValue(json, new TypeReference<Map<String, String>>() {
            });
            for (String k : tempMap.keySet()) {
                List<String> key = objectMapper.readValue(k, new TypeReference<List<String>>() {
                });
                List<String> value = objectMapper.readValue(tempMap.get(k), new TypeReference<List<String>>() {
                });
                map.put(key, value);
            }
            return map;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
