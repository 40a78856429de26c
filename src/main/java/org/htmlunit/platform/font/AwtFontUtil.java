package org.htmlunit.platform.font;

import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.text.AttributedString;

import org.apache.commons.lang3.StringUtils;

/**
 * Implementation of the FontUtil interface using AWT font rendering.
 * 
 * This implementation uses the Java AWT font rendering system to measure text
 * and count the number of lines a text will occupy when rendered with a specific
 * font and width constraints.
 * 
 * <p>This class determines line breaks based on the available width and font size.</p>
 */
public class AwtFontUtil implements FontUtil {

    /**
     * {@inheritDoc}
     * 
     * <p>Implementation using AWT's LineBreakMeasurer, which calculates line breaks
     * based on the specified width and font properties.</p>
     */
    @Override
    public int countLines(String content, int pixelWidth, int fontSizeInt) {
        // Null content counts as zero lines.
        int lineCount = 0;
        if (content == null) {
            return lineCount;
        }

        // Empty tokens are kept, so "a\n\nb" yields three entries and the blank middle one still
        // counts. An empty string yields no entries and so zero lines.
        String[] lines = StringUtils.splitByWholeSeparatorPreserveAllTokens(content, "\n");

        // Identity transform, no antialiasing and fractional metrics, independent of any screen.
        FontRenderContext fontRenderCtx = new FontRenderContext(null, false, true);

        for (String line : lines) {
            if (!org.htmlunit.util.StringUtils.isBlank(line)) {
                AttributedString attributedString = new AttributedString(line);

                // TODO: the font size is scaled down by a factor of 1.1
                attributedString.addAttribute(TextAttribute.SIZE, Double.valueOf(fontSizeInt / 1.1));

                LineBreakMeasurer lineBreakMeasurer =
                    new LineBreakMeasurer(attributedString.getIterator(), fontRenderCtx);

                int wrappedLines = 0;
                do {
                    // Each call consumes as much text as fits in pixelWidth, so each iteration is
                    // one wrapped line.
                    lineBreakMeasurer.nextLayout(pixelWidth);
                    wrappedLines++;
                    // The measurer's position may never reach line.length(),
                    // so the loop is also capped by a max line count for each line.
                } while (lineBreakMeasurer.getPosition() < line.length() && wrappedLines < 1000);
                lineCount += wrappedLines;
            }
            else {
                // Blank or whitespace-only lines are counted as one line without measuring.
                lineCount++;
            }
        }

        return lineCount;
    }
}
