/*
 * Parses colour names and hex strings into AWT colours. getForegroundColor picks black or white
 * text by weighted brightness. getHSV and toHexColor together turn any seed into a stable hex
 * colour.
 */
package torrotro.util;

import java.awt.Color;
import java.util.Map;

/**
 * Colour helpers for graph styling.
 */
public class ColorUtils {

    private static final Map<String, String> NAMED = Map.ofEntries(
            Map.entry("white", "#ffffff"), Map.entry("black", "#000000"), Map.entry("red", "#ff0000"),
            Map.entry("green", "#008000"), Map.entry("blue", "#0000ff"), Map.entry("yellow", "#ffff00"),
            Map.entry("orange", "#ffa500"), Map.entry("purple", "#800080"), Map.entry("gray", "#808080"),
            Map.entry("grey", "#808080"), Map.entry("pink", "#ffc0cb"), Map.entry("brown", "#a52a2a"),
            Map.entry("cyan", "#00ffff"), Map.entry("magenta", "#ff00ff"), Map.entry("navy", "#000080"),
            Map.entry("lightgray", "#d3d3d3"), Map.entry("lightgrey", "#d3d3d3"), Map.entry("darkgray", "#a9a9a9"),
            Map.entry("lightblue", "#add8e6"), Map.entry("lightgreen", "#90ee90"), Map.entry("darkgreen", "#006400"),
            Map.entry("darkblue", "#00008b"), Map.entry("darkred", "#8b0000"));

    /**
     * @param background a {@code #rrggbb} (or {@code #rgb}) colour or a common colour name.
     * @return a readable text colour on it: black on light backgrounds, white on dark ones. Unknown colours get black.
     */
    public static String getForegroundColor(String background) {
        Color c = parse(background);
        if (c == null) {
            return "#000000";
        }
        // Weighted brightness runs from 0 to 255. Gray, #808080, gives 128, which is below 140, so
        // it gets white text; white gives 255 and gets black text.
        double luma = 0.299 * c.getRed() + 0.587 * c.getGreen() + 0.114 * c.getBlue();
        return luma < 140 ? "#ffffff" : "#000000";
    }

    /**
     * @param seed any number, e.g. a name's hash code.
     * @return a light, saturated colour picked by the seed, as hue, saturation and brightness. The same seed gives the same colour.
     */
    public static float[] getHSV(int seed) {
        // floorMod keeps negative seeds in range, so -1 gives hue 359/360.
        float hue = Math.floorMod(seed, 360) / 360f;
        // Saturation steps through 0.35, 0.45, 0.55 and 0.65 as seed/360 grows. Seed 725 gives hue
        // 5/360 and saturation 0.55.
        float saturation = 0.35f + Math.floorMod(seed / 360, 4) * 0.1f;
        return new float[]{hue, saturation, 0.95f};
    }

    public static String toHexColor(float[] hsv) {
        Color c = Color.getHSBColor(hsv[0], hsv[1], hsv[2]);
        // Each channel is written as two lower-case hex digits.
        return String.format("#%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue());
    }

    private static Color parse(String color) {
        if (color == null) {
            return null;
        }
        String hex = color.trim().toLowerCase();
        // Names are matched after trimming and lower-casing, so " Red " finds #ff0000; anything
        // else passes on unchanged.
        hex = NAMED.getOrDefault(hex, hex);
        if (!hex.startsWith("#")) {
            return null;
        }
        hex = hex.substring(1);
        if (hex.length() == 3) {
            // Shorthand doubles each digit, so "#abc" becomes "aabbcc".
            hex = "" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1) + hex.charAt(2) + hex.charAt(2);
        }
        if (hex.length() != 6 && hex.length() != 8) {
            return null;
        }
        try {
            // Only the first six digits are read, so an eight-digit value's last pair is ignored.
            // Non-hex digits end in null.
            return new Color(Integer.parseInt(hex.substring(0, 6), 16));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
