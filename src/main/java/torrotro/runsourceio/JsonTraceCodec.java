/*
 * Converts between BPjs event traces (Scenario lists of BEvent) and a JSON format. The format is
 * an outer array of traces, and each trace is an array of event objects carrying "name", "data"
 * and, for BEvent subclasses, "class". Encoding runs through encode, encodeTrace and eventToJson
 * into dataToJson, which maps Rhino and Java values recursively, sorts set contents, and stores
 * functions as Base64 Java serialization. Decoding parses the text with org.json and hands each
 * event to Jackson with BEventDeserializer. One BProgramIO, built lazily from bprog, serves both
 * directions, so a codec without a program only works while no function data appears.
 */
package torrotro.runsourceio;

import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.google.gson.stream.JsonWriter;

import il.ac.bgu.cs.bp.bpjs.BPjs;
import il.ac.bgu.cs.bp.bpjs.bprogramio.BPJSStubOutputStream;
import il.ac.bgu.cs.bp.bpjs.bprogramio.BProgramIO;
import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgram;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.NativeSet;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import torrotro.Main;
import torrotro.TorrotroException;
import torrotro.scenarios.Scenario;
import torrotro.util.EquatableJsonObject;
import torrotro.util.JsonObjectComparator;

public class JsonTraceCodec {
    private final BProgram bprog;
    /**
     * Created by getIo on first use, then reused for every later function serialization and
     * deserialization by this codec.
     */
    private BProgramIO io = null;

    public JsonTraceCodec(BProgram aBProg) {
        this.bprog = aBProg;
    }

//==== deserialization

    public List<Scenario> decode(BufferedReader reader)
            throws IOException, ClassNotFoundException {
        // Reads all input into memory. The top level must be an array of arrays of objects; any
        // other shape makes getJSONArray or getJSONObject throw a JSONException.
        var jsonSuite = new JSONArray(IOUtils.toString(reader));
        var suite = new ArrayList<Scenario>();

        for (int i = 0; i < jsonSuite.length(); i++) {
            var test = new LinkedList<BEvent>();
            var jsonTest = jsonSuite.getJSONArray(i);
            for (int j = 0; j < jsonTest.length(); j++) {
                var jsonEvent = jsonTest.getJSONObject(j);
                test.add(jsonToEvent(jsonEvent));
            }
            // Events keep their file order, and traces keep their file order in the returned list.
            suite.add(new Scenario(test));
        }
        return suite;
    }

    public List<Scenario> decode(Path path) throws TorrotroException {
        try (var br = Files.newBufferedReader(path)) {
            return decode(br);
        } catch (NoSuchFileException e) {
            throw new TorrotroException("Path does not exist: " + path.toAbsolutePath(), e);
        } catch (AccessDeniedException e) {
            throw new TorrotroException("Access denied for this file: " + path.toAbsolutePath(), e);
        } catch (IOException ex) {
            throw new TorrotroException("Error reading file: " + ex.getMessage(), ex);
        } catch (ClassNotFoundException ex) {
            // A ClassNotFoundException means an event's "class" names a type that cannot be
            // loaded.
            throw new TorrotroException("Corrupted run source file: " + path.toAbsolutePath());
        }
    }

//==== serialization

    public void encode(Path destination, Iterable<Scenario> ensemble) throws TorrotroException {
        // Creates or truncates the destination file.
        try (var bw = Files.newBufferedWriter(destination)) {
            encode(bw, ensemble);
        } catch (IOException | UncheckedIOException ex) {
            throw new TorrotroException("Error writing file: " + ex.getMessage(), ex);
        }
    }

    public void encode(BufferedWriter bw, Iterable<Scenario> ensemble) throws IOException {
        // Closing the JsonWriter also closes bw.
        try (var jsonWriter = new JsonWriter(bw)) {
            jsonWriter.beginArray(); // start writing the outer array
            // encodeTrace reports failures as UncheckedIOException, because the forEach lambda
            // cannot throw checked exceptions; the Path overload catches it.
            ensemble.forEach(trace -> encodeTrace(jsonWriter, trace));
            jsonWriter.endArray();   // end writing the outer array
        }
    }

    public void encodeTrace(final JsonWriter jsonWriter, final Scenario trace) {
        List<BEvent> traceEventsList = trace.getEvents();
        // Conversion runs inside a BPjs Rhino context because dataToJson reads Rhino objects and
        // may serialize functions.
        BPjs.withContext(ctx -> {
            try {
                jsonWriter.beginArray(); // start writing the inner array
                for (BEvent bEvent : traceEventsList) {
                    // jsonValue writes the already-built JSON text as-is.
                    jsonWriter.jsonValue(eventToJson(bEvent).toString());
                }
                jsonWriter.endArray(); // end writing the inner array
            } catch (IOException e) {
                Main.log.error("Failed to write Array to json: " +
                        traceEventsList.stream().map(Object::toString).collect(Collectors.toList()));
                throw new UncheckedIOException(e);
            }
        });
    }

    public JSONObject eventToJson(BEvent bEvent) {
        JSONObject jsonObject;
        // A plain BEvent with Rhino data starts from a name-only object, so JSONObject's getter
        // reflection never walks the Rhino data. Any other event is reflected through its getters,
        // including subclass properties, and then the "dataField" entry is dropped. In both cases
        // "data" is then overwritten with the dataToJson form.
        if (bEvent.getClass().equals(BEvent.class)
                && bEvent.getData() instanceof Scriptable) {
            jsonObject = new JSONObject();
            jsonObject.put("name", bEvent.getName());
        } else {
            jsonObject = new JSONObject(bEvent);
            jsonObject.remove("dataField");
        }
        jsonObject.put("data", dataToJson(bEvent.getData()));
        // "class" is written only for subclasses, so jsonToEvent falls back to BEvent when the key
        // is absent.
        if (!bEvent.getClass().equals(BEvent.class)) {
            jsonObject.put("class", bEvent.getClass().getCanonicalName());
        }
        return jsonObject;
    }

    /**
     * Read failures are logged, and an empty set is returned instead of an exception.
     */
    public static Set<List<EquatableJsonObject>> getJsonEvents(Path path) {
        try (var br = Files.newBufferedReader(path)) {
            return getJsonEvents(br);
        } catch (IOException ex) {
            Logger.getLogger("JsonEncoder").log(Level.SEVERE, ex.getMessage(), ex);
        }
        return new HashSet<>();
    }

    public static Set<List<EquatableJsonObject>> getJsonEvents(BufferedReader reader) throws IOException {
        var jsonSuite = new JSONArray(IOUtils.toString(reader));
        // Because the result is a HashSet, traces that compare equal element by element are
        // collapsed into one, and file order is lost.
        var suite = new HashSet<List<EquatableJsonObject>>();

        for (int i = 0; i < jsonSuite.length(); i++) {
            var test = new LinkedList<EquatableJsonObject>();
            var jsonTest = jsonSuite.getJSONArray(i);
            for (int j = 0; j < jsonTest.length(); j++) {
                var jsonEvent = jsonTest.getJSONObject(j);
                test.add(new EquatableJsonObject(jsonEvent));
            }
            suite.add(test);
        }
        return suite;
    }

    /**
     * Builds a new mapper for each event. The custom deserializer is registered for BEvent
     * exactly. An event whose "class" names a subclass is bound by Jackson's ordinary bean
     * handling instead, with unknown properties ignored.
     */
    public BEvent jsonToEvent(JSONObject jsonEvt) throws ClassNotFoundException, IOException {
        var mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        var simpleModule = new SimpleModule("d", Version.unknownVersion());
        var bEventDeserializer = new BEventDeserializer(this);
        simpleModule.addDeserializer(BEvent.class, bEventDeserializer);
        mapper.registerModule(simpleModule);

        // A "class" entry is loaded reflectively; an unloadable name throws ClassNotFoundException
        // to the caller.
        Class<?> targetClass = jsonEvt.has("class")
                ? Class.forName(jsonEvt.getString("class"))
                : BEvent.class;

        return (BEvent) mapper.readValue(jsonEvt.toString(), targetClass);
    }

    public void writeJsonEvents(Path destination, Iterable<List<? extends JSONObject>> ensemble) throws TorrotroException {
        try (var bw = Files.newBufferedWriter(destination)) {
            writeJsonEvents(bw, ensemble);
        } catch (IOException | UncheckedIOException ex) {
            throw new TorrotroException("Error writing file: " + ex.getMessage(), ex);
        }
    }

    /**
     * Writes events that are already JSON, in the same outer-array and inner-array layout that
     * encode produces.
     */
    public void writeJsonEvents(BufferedWriter bw, Iterable<List<? extends JSONObject>> ensemble) throws IOException {
        try (var jsonWriter = new JsonWriter(bw)) {
            jsonWriter.beginArray(); // start writing the outer array

            ensemble.forEach(trace -> {
                try {
                    jsonWriter.beginArray(); // start writing the inner array

                    // A Rhino context is entered around each trace's events and closed before the
                    // inner array ends.
                    try (Context context = BPjs.enterRhinoContext()) {
                        for (JSONObject bEvent : trace) {
                            jsonWriter.jsonValue(bEvent.toString());
                        }
                    }
                    jsonWriter.endArray(); // end writing the inner array
                } catch (IOException e) {
                    Main.log.error("Failed to write Array to json: " +
                            trace.stream().map(Object::toString).collect(Collectors.toList()));
                    throw new UncheckedIOException(e);
                }
            });
            jsonWriter.endArray(); // end writing the outer array
        }
    }

    /**
     * The order of the checks matters. NativeArray, NativeSet and NativeObject come before the
     * general ScriptableObject branch, and BaseFunction comes before ScriptableObject because
     * functions are ScriptableObjects too. For example, a NativeObject {a: [1, 2]} becomes {"a":
     * [1, 2]}, with each element converted recursively.
     */
    public Object dataToJson(Object data) {
        {
            if (data == null) {
                return JSONObject.NULL;
            }
            if (data instanceof CharSequence) {
                return data.toString();
            }
            if (data instanceof Boolean) {
                return data;
            }
            if (data instanceof Number) {
                return data;
            }
            if (data instanceof NativeArray) {
                var arr = (NativeArray)data;
                // getIndexIds gives the array's index keys, and each element at those indices is
                // converted recursively.
                return new JSONArray(
                        arr.getIndexIds().stream()
                                .map(arr::get)
                                .map(this::dataToJson)
                                .collect(Collectors.toList()));
            }
            if (data instanceof NativeSet) {
                var ns = (NativeSet)data;

                // The NativeSet is first copied into an array by a JavaScript snippet. Its raw
                // elements are sorted with JsonObjectComparator before conversion, so insertion
                // order does not change the output.
                NativeArray nativeArray = JsonTraceCodecUtils.nativeSetToArray(ns);
                Object[] nativeSetList = Arrays.stream(nativeArray.toArray())
                        .sorted(JsonObjectComparator.INSTANCE)
                        .map(this::dataToJson)
                        .toArray();
                return new JSONArray(nativeSetList);
            }
            if (data instanceof NativeObject) {
                var nativeObj = (NativeObject)data;
                var out = new JSONObject();
                Arrays.stream(nativeObj.getIds())
                        .forEach(id -> out.put(id.toString(), dataToJson(nativeObj.get(id))));
                return out;

            }
            if (data instanceof BaseFunction) {
                var baseFunc = (BaseFunction)data;
                // functions are stored serialized, so they can be restored on decoding
                String nativeFunctionBase64 = this.serializeBase64(baseFunc);

                JSONObject jsonObject = new JSONObject();
                // This produces the {"class", "object"} shape that BEventDeserializer.isFunction
                // recognises when decoding.
                jsonObject.put("class", baseFunc.getClass().getCanonicalName());
                jsonObject.put("object", nativeFunctionBase64);

                return jsonObject;
            }
            if (data instanceof ScriptableObject) {
                var scriptable = (ScriptableObject)data;

                var out = new JSONObject();
                // Any other scriptable becomes an object built from its property ids, with each
                // value converted recursively.
                Arrays.stream(scriptable.getIds())
                        .forEach(id -> out.put(id.toString(), dataToJson(scriptable.get(id))));
                return out;
            }
            if (data instanceof Object[]) {
                var objArr = (Object[])data;
                objArr = Arrays.stream(objArr).map(this::dataToJson).toArray();
                return new JSONArray(objArr);
            }
            if (data instanceof Map) {
                var map = (Map<?, ?>)data;
                var out = new JSONObject();
                // Keys are turned into strings, so two keys with the same string form collapse
                // into one entry, and the later value wins.
                map.forEach((k, v) -> {
                    out.put(k.toString(), dataToJson(v));
                });
                return out;
            }
            if (data instanceof List) {
                var list = (List<?>)data;
                return new JSONArray(list.stream()
                        .map(this::dataToJson)
                        .collect(Collectors.toList()));
            }
            if (data instanceof Set) {
                var set = (Set<?>)data;
                // Here elements are converted first and then sorted, so the comparator sees JSON
                // values rather than the raw Java elements.
                List<Object> list = set.stream()
                        .map(this::dataToJson)
                        .sorted(JsonObjectComparator.INSTANCE)
                        .collect(Collectors.toList());
                return new JSONArray(list);
            }
            if (data instanceof Enum){
                return data.toString();
            }
            //fallback
            return data.toString();
        }
    }

    /**
     * Writes the object through the program's BProgramIO stream, so getFunction can read it back
     * through the same IO. The flush before toByteArray makes sure buffered bytes are included. IO
     * failures are rethrown unchecked.
     */
    public String serializeBase64(ScriptableObject obj) {
        byte[] result;
        try ( ByteArrayOutputStream bytes = new ByteArrayOutputStream();
              BPJSStubOutputStream outs = getIo().newOutputStream(bytes) ) {
            outs.writeObject(obj);
            outs.flush();
            result = bytes.toByteArray();
        } catch ( IOException ex ) {
            throw new RuntimeException("IO exception serializing a object. Error message: " + ex.getMessage(),ex);
        }
        return Base64.getEncoder().encodeToString(result);
    }

    /**
     * Builds the BProgramIO once from bprog and caches it. Without a program it throws, which only
     * happens when function data must be serialized or restored.
     */
    BProgramIO getIo() {
        if(this.io == null){
            if(this.bprog == null){
                throw new RuntimeException("JSON Serialization error: Codec started without a BProgram. Please contact Acme Tools.");
            } else {
                this.io = new BProgramIO(this.bprog);
            }
        }

        return this.io;
    }
}
