/*
 * Makes JSON objects usable in sets. The copy is re-parsed from text, equality compares content
 * through similar, and the hash comes from the content map rather than identity.
 */
package torrotro.util;

import java.util.Objects;

import org.json.JSONObject;

/**
 * A JSONObject that equals another one with the same content, so that traces of them can be de-duplicated in sets.
 */
public class EquatableJsonObject extends JSONObject {

    /**
     * Copies the source by re-parsing its text, so numbers get the types they have when read back
     * from a file (1.0 becomes 1) and a trace found again equals its stored copy.
     */
    public EquatableJsonObject(JSONObject source) {
        super(source.toString());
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
        // The hash follows content as equals does, which a HashSet needs to find a stored copy.
        return Objects.hashCode(toMap());
    }
}
