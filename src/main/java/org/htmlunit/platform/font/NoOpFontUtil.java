package org.htmlunit.platform.font;

import org.apache.commons.lang3.StringUtils;

/**
 * Simple implementation of the FontUtil interface that doesn't use font metrics.
 * 
 * This implementation makes simple assumptions about text layout,
 * such as splitting on newline characters to determine line count,
 * and doesn't attempt to measure actual text widths.
 * 
 * <p>This implementation is intentionally minimal and doesn't provide accurate text
 * measurement.</p>
 */
public class NoOpFontUtil implements FontUtil {

    /**
     * {@inheritDoc}
     * 
     * <p>Simple implementation that splits the content by newlines. It ignores
     * the width and font size parameters as it doesn't perform any actual text
     * measurement or wrapping.</p>
     */
    @Override
    public int countLines(String content, int pixelWidth, int fontSizeInt){
        // Adjacent separators are merged and empty tokens dropped, so "a\n\nb" counts 2, unlike
        // AwtFontUtil. Null content gives null and an empty string gives no tokens; both count 0.
        String[] lines = StringUtils.split(content, '\n');
        if (lines == null) {
            return 0;
        }
        return lines.length;
    }
}
