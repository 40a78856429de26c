/*
 * Builds an XSSFColor from red, green and blue with no indexed colour map. The byte cast keeps the
 * low eight bits, so 200 survives as an unsigned byte.
 */
package torrotro.util;

import org.apache.poi.xssf.usermodel.XSSFColor;

/**
 * Helpers for writing Excel workbooks.
 */
public class ExcelUtils {

    public static XSSFColor color(int r, int g, int b) {
        return new XSSFColor(new byte[]{(byte) r, (byte) g, (byte) b}, null);
    }
}
