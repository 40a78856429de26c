/*
 * Turns a state space into a GvGraph and writes it as DOT. Graph-level styling comes first, then a
 * styled node per state, then each outgoing edge. Each edge is styled and then either added
 * directly or split in two around a label node. Node ids come from the space's ids through
 * GvGraph.nodeId, and edges use the same mapping so they join the right nodes.
 */
package torrotro.reports;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.List;

import torrotro.spacegraph.BProgramStateSpace;
import torrotro.spacegraph.StateSpaceEdge;
import torrotro.spacegraph.StateSpaceNode;
import torrotro.spacegraph.graphviz.GvEdge;
import torrotro.spacegraph.graphviz.GvGraph;
import torrotro.spacegraph.graphviz.GvNode;
import torrotro.spacegraph.stylers.HighlightStyler;
import torrotro.spacegraph.stylers.Styler;
import torrotro.util.StringUtils;

/**
 * Writes a state space in Graphviz's DOT language. The stylers run in list order on the graph,
 * then on every node and every edge, so later stylers override earlier ones.
 * An edge with a central node shape or a fill colour is drawn through a label node of its own
 * (states are drawn as points, so the colour would be lost otherwise).
 */
public class GraphvizStateSpaceWriter implements BProgramStateSpaceWriter {

    private final String graphName;
    private final List<Styler> stylers;

    public GraphvizStateSpaceWriter(String graphName, List<Styler> stylers) {
        this.graphName = graphName;
        this.stylers = stylers;
    }

    @Override
    public void write(BProgramStateSpace space, BufferedWriter out) throws IOException {
        GvGraph g = new GvGraph(graphName);
        // Graph-level attributes are set once, before any node or edge exists.
        stylers.forEach(s -> s.style(g));

        for (StateSpaceNode n : space.getNodes()) {
            GvNode gn = g.node(GvGraph.nodeId(space.idOf(n)));
            // Each state accepts a visitor from every styler, bound to its Graphviz node.
            stylers.forEach(s -> n.accept(s.visitorWith(gn)));
        }

        // Gives label nodes the ids e0, e1, ... in edge order.
        int labelNodeCount = 0;
        for (StateSpaceNode n : space.getNodes()) {
            for (StateSpaceEdge e : space.getOutgoingEdges(n)) {
                GvEdge ge = new GvEdge(GvGraph.nodeId(space.idOf(e.getSource())), GvGraph.nodeId(space.idOf(e.getDest())));
                // Edges are styled before being added, so the decision below sees their final
                // shape, fill and label.
                stylers.forEach(s -> e.accept(s.visitorWith(ge)));

                String fill = ge.attr("fillcolor");
                // A label node is made only when there is a shape or fill and a non-blank label.
                // For example, a filled edge without a label stays a plain edge.
                if ((ge.getCentralNodeShape() != null || fill != null) && StringUtils.nonBlank(ge.getLabel())) {
                    // Box is the default shape. Default-styled edges get rounded corners, filled
                    // is added only with a fill colour, and a non-default edge without fill gets
                    // no style. The model edge is kept as metadata on the node.
                    GvNode labelNode = g.node("e" + labelNodeCount++)
                            .shape(ge.getCentralNodeShape() != null ? ge.getCentralNodeShape() : GvNode.Shape.box)
                            .label(ge.getLabel())
                            .fillColor(fill)
                            .attr("tooltip", ge.getLabelToolTip())
                            .attr("style", ge.isDefaultStyle() ? (fill != null ? "rounded,filled" : "rounded")
                                                               : (fill != null ? "filled" : null))
                            .setMetadata("modelEdge", e);
                    // Highlight stylers get a second pass on the label node, since it did not
                    // exist when the edge was styled.
                    stylers.stream().filter(s -> s instanceof HighlightStyler)
                            .forEach(s -> ((HighlightStyler) s).styleLabelNode(labelNode));
                    // The first half has no arrowhead, so the pair reads as one arrow from source
                    // to destination through the label.
                    g.addEdge(lineOf(ge, ge.getSourceId(), labelNode.getId())).attr("arrowhead", "none");
                    g.addEdge(lineOf(ge, labelNode.getId(), ge.getDestId()));
                } else {
                    g.addEdge(ge);
                }
            }
        }
        g.write(out);
    }

    /** One half of an edge drawn through a label node: the edge's line, without its label. */
    private static GvEdge lineOf(GvEdge ge, String from, String to) {
        // Only colour, pen width and style carry over; the label is shown by the label node
        // instead.
        return new GvEdge(from, to).attr("color", ge.attr("color"))
                .attr("penwidth", ge.attr("penwidth"))
                .attr("style", ge.attr("style"));
    }
}
