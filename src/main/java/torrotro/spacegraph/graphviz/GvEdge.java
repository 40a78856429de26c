/*
 * A Graphviz edge between two node ids, with attributes set through GvObject. The shape of a
 * central label node, the label's tooltip, and whether that node uses the default style are kept
 * as separate fields. Every setter returns the edge for chaining.
 */
package torrotro.spacegraph.graphviz;

/**
 * A Graphviz edge. An edge given a central node shape or a fill colour is drawn through a node of
 * its own that holds the label (see GraphvizStateSpaceWriter).
 */
public class GvEdge extends GvObject<GvEdge> {

    /** DOT edge styles. */
    public enum Style {
        Dashed;

        @Override
        public String toString() {
            // Written in lower case, so Dashed becomes dashed in the DOT text.
            return name().toLowerCase();
        }
    }

    private final String sourceId;
    private final String destId;
    private GvNode.Shape centralNodeShape;
    private String labelToolTip;
    /**
     * True unless setDefaultStyle(false) is called.
     */
    private boolean defaultStyle = true;

    /**
     * Ids may be null, as for a graph's default edge, which is written only as an attribute
     * statement.
     */
    public GvEdge(String sourceId, String destId) {
        this.sourceId = sourceId;
        this.destId = destId;
    }

    public String getSourceId() {
        return sourceId;
    }

    public String getDestId() {
        return destId;
    }

    public GvEdge style(Style style) {
        return attr("style", style);
    }

    public GvEdge centralNodeShape(GvNode.Shape shape) {
        this.centralNodeShape = shape;
        return this;
    }

    public GvNode.Shape getCentralNodeShape() {
        return centralNodeShape;
    }

    public GvEdge labelToolTip(String toolTip) {
        this.labelToolTip = toolTip;
        return this;
    }

    public String getLabelToolTip() {
        return labelToolTip;
    }

    /**
     * Whether a central label node is drawn rounded.
     */
    public GvEdge setDefaultStyle(boolean defaultStyle) {
        this.defaultStyle = defaultStyle;
        return this;
    }

    public boolean isDefaultStyle() {
        return defaultStyle;
    }
}
