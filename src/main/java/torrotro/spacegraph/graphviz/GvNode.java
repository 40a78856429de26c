/*
 * Holds one DOT node's id and attributes. The setters store values through the inherited attribute
 * map, which writes each enum by its constant name, so Mdiamond is written as Mdiamond.
 */
package torrotro.spacegraph.graphviz;

/**
 * A Graphviz node.
 */
public class GvNode extends GvObject<GvNode> {

    /** DOT node shapes, named as DOT names them. */
    public enum Shape { point, circle, hexagon, invhouse, Mdiamond, cds, note, box }

    /** DOT node styles. */
    public enum Style { filled }

    private final String id;
    /**
     * Kept beside the "shape" attribute so getShape can return the enum; shape(null) clears both.
     */
    private Shape shape;

    public GvNode(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public GvNode shape(Shape shape) {
        this.shape = shape;
        return attr("shape", shape);
    }

    public Shape getShape() {
        return shape;
    }

    public GvNode style(Style style) {
        return attr("style", style);
    }

    public GvNode peripheries(int count) {
        return attr("peripheries", count);
    }

    public GvNode orientation(int degrees) {
        return attr("orientation", degrees);
    }
}
