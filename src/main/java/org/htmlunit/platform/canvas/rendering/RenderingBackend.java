/*
 * Declares the drawing operations a canvas backend must provide, grouped as state saving and
 * restoring, transformations, path building, fill, stroke, clear and clip, text, pixel transfer,
 * encoding the surface to a string by MIME type, and style getters and setters. Paths are started
 * with beginPath, extended by moveTo, lineTo, curve and shape calls, and then used by fill, stroke
 * or clip. The nested enums give the only allowed winding, join and cap values.
 */
package org.htmlunit.platform.canvas.rendering;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.htmlunit.javascript.host.canvas.Path2D;
import org.htmlunit.platform.image.ImageData;

/**
 * Abstraction for the rendering backend used for canvas drawing operations.
 * 
 * This interface defines the operations needed for HTML5 Canvas rendering,
 * allowing for different implementations to be used.
 */
public interface RenderingBackend {

    // Canvas state
    void save();
    void restore();

    // Transformations
    void rotate(double angle);
    void translate(double x, double y);
    void transform(double a, double b, double c, double d, double e, double f);
    void setTransform(double a, double b, double c, double d, double e, double f);

    // Paths
    void beginPath();
    void moveTo(double x, double y);
    void lineTo(double x, double y);
    void arc(double x, double y, double radius, double startAngle, double endAngle, boolean counterclockwise);
    void bezierCurveTo(double cp1x, double cp1y, double cp2x, double cp2y, double x, double y);
    void quadraticCurveTo(double cpx, double cpy, double x, double y);
    void rect(double x, double y, double width, double height);
    void ellipse(double x, double y, double radiusX, double radiusY, double rotation,
                double startAngle, double endAngle, boolean anticlockwise);

    // Fill and stroke operations
    void fillRect(double x, double y, double width, double height);
    void strokeRect(double x, double y, double width, double height);
    void clearRect(double x, double y, double width, double height);
    /**
     * The winding rule chooses between non-zero and even-odd filling, which differ only where a
     * path crosses itself or nests sub-paths.
     */
    void fill(WindingRule windingRule);
    void stroke();
    void closePath();
    /**
     * Unlike fill, clipping also receives a Path2D object next to the winding rule.
     */
    void clip(WindingRule windingRule, Path2D path);

    // Text rendering
    void fillText(String text, double x, double y);

    // Image data operations
    void drawImage(ImageData imageData, int sx, int sy, Integer sWidth, Integer sHeight,
                   int dx, int dy, Integer dWidth, Integer dHeight) throws IOException;
    /**
     * The dirty rectangle picks the part of the width by height buffer that is written at dx, dy.
     */
    void putImageData(ByteBuffer byteBuffer, int width, int height, int dx, int dy,
                      int dirtyX, int dirtyY, int dirtyWidth, int dirtyHeight);
    /**
     * Reads back the sw by sh region that starts at sx, sy as a raw byte array.
     */
    byte[] getBytes(int sx, int sy, int sw, int sh);

    // Canvas to image conversion
    String encodeToString(String mimeType) throws IOException;

    // State getters/setters
    void setFillStyle(String style);
    double getGlobalAlpha();
    void setGlobalAlpha(double globalAlpha);
    LineJoin getLineJoin();
    void setLineJoin(LineJoin lineJoin);
    LineCap getLineCap();
    void setLineCap(LineCap cap);
    void setStrokeStyle(String style);
    /**
     * Line width is a float, while every coordinate and alpha value here is a double.
     */
    float getLineWidth();
    void setLineWidth(float lineWidth);

    // Enums
    enum WindingRule {
        NON_ZERO,
        EVEN_ODD
    }

    enum LineJoin {
        MITER,
        ROUND,
        BEVEL
    }

    enum LineCap {
        BUTT,
        ROUND,
        SQUARE
    }
}
