package torrotro.util;

import java.util.Objects;

import org.json.JSONObject;

/**
 * A JSONObject that equals another one with the same content, so that traces of them can be de-duplicated in sets.
 */
public class EquialiableJsonObject extends JSONObject {

    public EquialiableJsonObject(JSONObject source) {
        super(source, JSONObject.getNames(source) == null ? new String[0] : JSONObject.getNames(source));
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof JSONObject)) {
            return false;
        }
        return similar(other);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(toMap());
    }
}
