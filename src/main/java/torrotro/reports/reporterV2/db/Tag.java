/*
 * Stores a tag value under a path of names, with the path kept in the database as a JSON array
 * string. nameFromDb and getName convert between that string and the list. The id plays no part in
 * equality.
 */
package torrotro.reports.reporterV2.db;

import java.util.List;
import java.util.Objects;

import org.json.JSONArray;

/**
 * A tag value under a tag name path. The path is stored as a JSON array, so the top-level path []
 * survives the round trip.
 */
public class Tag {
    private int id;
    private final List<String> name;
    private final String value;

    public Tag(int id, List<String> name, String value) {
        this.id = id;
        // Copied so later changes to the caller's list do not change the tag; List.copyOf also
        // rejects null elements.
        this.name = List.copyOf(name);
        this.value = value;
    }

    public static List<String> nameFromDb(String dbName) {
        // Null or blank text reads as the top-level path; the stored form of that path is "[]",
        // which parses to the same empty list.
        if (dbName == null || dbName.isBlank()) return List.of();
        // Each element becomes a string, so a number stored in the array comes back as its text.
        return new JSONArray(dbName).toList().stream().map(String::valueOf).toList();
    }

    /** The name in its database form, e.g. ["ui","login"]. */
    public String getName() {
        return new JSONArray(name).toString();
    }

    public String getValue() {
        return value;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        // The id is left out, so a tag read back from storage equals the same tag built with any
        // other id.
        return o instanceof Tag t && name.equals(t.name) && Objects.equals(value, t.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, value);
    }
}
