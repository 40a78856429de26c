/*
 * Rebuilds one JSON event object into a BEvent whose data is made of Rhino values, as the reverse
 * of what JsonTraceCodec.dataToJson writes. deserialize reads the event as a tree, takes "name",
 * and passes a non-null "data" node to deserializeData. deserializeData recurses through arrays
 * and objects, turning them into NativeArray and NativeObject. A node whose "class" names a
 * BaseFunction subclass is turned back into a function by Base64-decoding its "object" field and
 * reading it through the owning codec's BProgramIO.
 */
package torrotro.runsourceio;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptableObject;

class BEventDeserializer extends JsonDeserializer<BEvent> {
    /**
     * Owning codec; it is used only through getIo, when a serialized function is restored.
     */
    private final JsonTraceCodec codec;

    private final ObjectMapper mapper = new ObjectMapper()
      .enable(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT)
      .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    public BEventDeserializer(JsonTraceCodec codec){
        this.codec = codec;
    }

    @Override
    public BEvent deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
        // Reads the whole event into a tree through the parser's own codec. "name" must be
        // present: without it, get returns null and asText throws a NullPointerException.
        JsonNode jsonNode = jsonParser.getCodec().readTree(jsonParser);
        String name = jsonNode.get("name").asText();
        var data = jsonNode.get("data");
        Object dataValue = null;

        // A missing "data" key and an explicit JSON null both give an event with null data.
        if(data != null && !data.isNull()){
            dataValue = deserializeData(data,mapper);
        }

        return new BEvent(name, dataValue);
    }

    private Object deserializeData(JsonNode data,ObjectMapper mapper) throws IOException{
        Object dataValue;

        // The function check must come before the plain-object branch. An object such as {"class":
        // ..., "object": ...} that names a BaseFunction subclass becomes a function. Any other
        // object, including one whose "class" names an unrelated or unknown type, becomes a
        // NativeObject that keeps "class" as an ordinary property.
        if(data.isContainerNode()){
            if(data.isArray()){
                dataValue = arrayToNativeArray((ArrayNode) data,mapper);
            }
            else if(isFunction(data)){
                dataValue = this.getFunction(data.get("object"));
            }
            else{
                dataValue = mapToNativeObject(data,mapper);
            }
        }else if(data.isNumber()){
            // Every JSON number becomes a Double, so an integer 3 comes back as 3.0.
            dataValue = data.asDouble();
        }else if(data.isBoolean()){
            dataValue = data.asBoolean();
        }else if(data.isTextual()){
            dataValue = data.asText();
        }else if(data.isNull()){
            dataValue = null;
        }else{
            // Any other node kinds, such as binary or POJO nodes, fall back to their JSON text.
            dataValue = data.toString();
        }

        return dataValue;
    }

    /**
     * A missing "object" field yields null data. Any decoding or class-loading failure is rethrown
     * unchecked with its cause.
     */
    private ScriptableObject getFunction(JsonNode data) {
        if(data == null) return null;

        byte[] bytes = Base64.getDecoder().decode(data.asText());

        try (var in = codec.getIo().newInputStream(new ByteArrayInputStream(bytes))) {
            return (ScriptableObject)in.readObject();
        } catch ( ClassNotFoundException | IOException ex ) {
            throw new RuntimeException("Error reading a serialized object: " + ex.getMessage(), ex);
        }
    }

    /**
     * Loads the named class reflectively. A name that cannot be loaded returns false, so the node
     * is treated as a plain object.
     */
    private boolean isFunction(JsonNode data) {
        var clazz = data.get("class");

        try {
            return (clazz != null) && BaseFunction.class.isAssignableFrom(Class.forName(clazz.asText()));
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Each field value is converted recursively and stored as a property, in the order the JSON
     * object lists its fields.
     */
    private NativeObject mapToNativeObject(JsonNode map,ObjectMapper mapper) throws IOException{
        NativeObject nativeObject = new NativeObject();
        Iterator<Map.Entry<String, JsonNode>> it = map.fields();

        while(it.hasNext()){
            var entry = it.next();
            var deserializedData = deserializeData(entry.getValue(),mapper);
            nativeObject.put(entry.getKey().toString(),nativeObject,deserializedData);
        }
        return nativeObject;
    }

    /**
     * Elements are converted in index order. A JSON null element becomes a null entry, so the
     * length is kept.
     */
    private NativeArray arrayToNativeArray(ArrayNode array,ObjectMapper mapper) throws IOException{
        Object[] items = new Object[array.size()];

        for(int i=0;i<array.size();i++){
            var item = array.get(i);
            var itemVal = deserializeData(item,mapper);
            items[i] = itemVal;
        }

        return new NativeArray(items);
    }
}
