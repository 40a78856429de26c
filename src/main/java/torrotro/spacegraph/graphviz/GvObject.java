/*
 * Stores an element's DOT attributes as strings and writes them as a bracketed list. Each value is
 * quoted unless it is an HTML-like label. Subclasses get chained setters through the self-typed
 * parameter. Metadata lives in a separate map that writeAttributes never reads.
 */
package torrotro.spacegraph.graphviz;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A Graphviz element with DOT attributes. Setters return the element itself, so calls chain.
 * Metadata travels with the element but is not written.
 *
 * @param <T> the concrete element type.
 */
public abstract class GvObject<T extends GvObject<T>> {

    /**
     * Insertion order is output order. Setting an existing key again keeps its place; removing it
     * with null and setting it again moves it to the end.
     */
    private final Map<String, String> attributes = new LinkedHashMap<>();
    private final Map<String, Object> metadata = new HashMap<>();

    @SuppressWarnings("unchecked")
    protected T self() {
        // The cast holds as long as each subclass names itself as T, as GvNode does.
        return (T) this;
    }

    /**
     * Sets a DOT attribute; a null value removes it.
     */
    public T attr(String name, Object value) {
        if (value == null) {
            attributes.remove(name);
        } else {
            attributes.put(name, value.toString());
        }
        return self();
    }

    public String attr(String name) {
        return attributes.get(name);
    }

    public T label(String label) {
        return attr("label", label);
    }

    public String getLabel() {
        return attr("label");
    }

    public T color(String color) {
        return attr("color", color);
    }

    public T fillColor(String color) {
        return attr("fillcolor", color);
    }

    public T fontColor(String color) {
        return attr("fontcolor", color);
    }

    public T fontName(String fontName) {
        return attr("fontname", fontName);
    }

    public T penwidth(double width) {
        // Whole numbers lose their fraction, so 2.0 is written as "2" and 1.5 as "1.5".
        return attr("penwidth", width == Math.rint(width) ? Long.toString((long) width) : Double.toString(width));
    }

    public Object getMetadata(String key) {
        return metadata.get(key);
    }

    public T setMetadata(String key, Object value) {
        metadata.put(key, value);
        return self();
    }

    boolean hasAttributes() {
        return !attributes.isEmpty();
    }

    /**
     * Writes the attribute list, e.g. {@code [label="a", color="red"]}; nothing when there are none.
     */
    void writeAttributes(Writer out) throws IOException {
        if (attributes.isEmpty()) return;
        out.write(" [");
        boolean first = true;
        for (Map.Entry<String, String> e : attributes.entrySet()) {
            if (!first) out.write(", ");
            first = false;
            out.write(e.getKey());
            out.write('=');
            out.write(value(e.getValue()));
        }
        out.write(']');
    }

    /**
     * A value wrapped in {@code <...>} is an HTML-like label and stays as it is; any other value is
     * quoted.
     */
    static String value(String s) {
        // The length check keeps a lone "<" quoted, while "<b>" passes through raw.
        if (s.length() > 1 && s.startsWith("<") && s.endsWith(">")) {
            return s;
        }
        return quote(s);
    }

    static String quote(String s) {
        // Backslashes are doubled first, so the backslashes added before quotes are not doubled
        // again. Carriage returns are dropped and a line feed becomes the DOT escape \n, so a"b
        // becomes "a\"b".
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "").replace("\n", "\\n") + '"';
    }
}
