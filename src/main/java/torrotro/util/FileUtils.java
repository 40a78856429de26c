/*
 * Maps a mime type to a file suffix through a fixed table, ignoring parameters and letter case and
 * falling back to .bin.
 */
package torrotro.util;

import java.util.Map;

/**
 * File-name helpers.
 */
public class FileUtils {

    /**
     * Some types share a suffix: text/xml and application/xml both give .xml. Map.ofEntries
     * rejects only repeated keys.
     */
    private static final Map<String, String> SUFFIXES = Map.ofEntries(
            Map.entry("text/plain", ".txt"),
            Map.entry("text/html", ".html"),
            Map.entry("text/css", ".css"),
            Map.entry("text/csv", ".csv"),
            Map.entry("text/xml", ".xml"),
            Map.entry("text/javascript", ".js"),
            Map.entry("application/json", ".json"),
            Map.entry("application/xml", ".xml"),
            Map.entry("application/javascript", ".js"),
            Map.entry("application/pdf", ".pdf"),
            Map.entry("application/zip", ".zip"),
            Map.entry("image/png", ".png"),
            Map.entry("image/jpeg", ".jpg"),
            Map.entry("image/gif", ".gif"),
            Map.entry("image/svg+xml", ".svg"));

    /**
     * @param mimeType a mime type, possibly with parameters ({@code text/html; charset=UTF-8}).
     * @return the file suffix for it, dot included; {@code .bin} for types not known here.
     */
    public static String mimeTypeToSuffix(String mimeType) {
        if (mimeType == null) {
            return ".bin";
        }
        // Only the part before the first semicolon counts, so "Text/HTML; charset=UTF-8" becomes
        // "text/html" and gives ".html". An empty string leaves "" and gets .bin.
        String type = mimeType.split(";")[0].trim().toLowerCase();
        return SUFFIXES.getOrDefault(type, ".bin");
    }
}
