/*
 * Draws the state space with a chosen set of edges emphasised and everything else dimmed. The
 * graph gets a title that names the highlighted source and the time of drawing, and its default
 * edge colour is the dim one. Edges in the set, nodes touching any of them, and label nodes tied
 * to them by "modelEdge" metadata get the dark colour and the wider pen. Everything else gets the
 * gray colour. Membership is a HashSet lookup, so it depends on StateSpaceEdge equality and
 * hashing.
 */
package torrotro.spacegraph.stylers;

import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.stream.Stream;

import torrotro.spacegraph.BProgramStateSpace;
import torrotro.spacegraph.BpssListNode;
import torrotro.spacegraph.BpssNode;
import torrotro.spacegraph.StateSpaceEdge;
import torrotro.spacegraph.StateSpaceNode;
import torrotro.spacegraph.graphviz.GvEdge;
import torrotro.spacegraph.graphviz.GvGraph;
import torrotro.spacegraph.graphviz.GvNode;
import torrotro.spacegraph.graphviz.GvObject;
import torrotro.util.DateTimeUtils;
import torrotro.util.StringUtils;

public class HighlightStyler implements Styler {
    public final BProgramStateSpace stateSpace;
    /**
     * The edges to emphasise, as passed to the constructor.
     */
    private final HashSet<StateSpaceEdge> highlightEdges;
    private final String source;
    private static final String HIGHLIGHT_EDGES_COLOR = "#000000"; //dark edge for highlighted event
    private static final String NON_HIGHLIGHT_EDGES_COLOR = "#A9A9A9"; //light gray edge for non-highlighted events
    private static final int HIGHLIGHT_PEN_WIDTH = 2;

    /**
     * Applies the dark colour and the width-2 pen to an edge or node.
     */
    public void highlight(GvObject gvObj) {
        gvObj.penwidth(HIGHLIGHT_PEN_WIDTH);
        gvObj.color(HIGHLIGHT_EDGES_COLOR);
    }

    /**
     * Edges go gray and are reset to pen width 1; nodes only change colour, so they keep their pen
     * width.
     */
    public void dim(GvObject gvObj) {
        if (gvObj instanceof  GvEdge) {
            gvObj.color(NON_HIGHLIGHT_EDGES_COLOR).penwidth(1);
        } else if (gvObj instanceof  GvNode) {
            GvNode node = (GvNode) gvObj;
            node.color(NON_HIGHLIGHT_EDGES_COLOR);
            if (node.getShape() != null) {
            }
        }
    }

    public HighlightStyler(BProgramStateSpace stateSpace, HashSet<StateSpaceEdge> highlightEdges, String source) {
        this.stateSpace = stateSpace;
        this.highlightEdges = highlightEdges;
        this.source = source;
    }

    /**
     * Label nodes carry their state-space edge under "modelEdge"; a node without it returns
     * unchanged. Otherwise it follows that edge's highlight state.
     */
    public void styleLabelNode(GvNode eventNode) {
        Object originalEdgeObj = eventNode.getMetadata("modelEdge");
        if (originalEdgeObj == null) return; //this is not a label node

        if (highlightEdges.contains(originalEdgeObj)) {
            highlight(eventNode);
        } else {
            dim(eventNode);
        }
    }


    @Override
    public void style(GvGraph stateSpaceAttributes) {
        // Setting the default edge colour to gray means any edge this visitor never reaches still
        // shows as dimmed.
        stateSpaceAttributes.label(getGraphTitle(stateSpaceAttributes.getName(), source));
        stateSpaceAttributes.getDefaultEdge().color(NON_HIGHLIGHT_EDGES_COLOR);
    }

    @Override
    public StateSpaceNode.Visitor visitorWith(GvNode gvNode) {
        return new StateSpaceNode.Visitor() {
            @Override
            public void visit(BpssNode bpssNode) {
                // A node is highlighted if any incoming or outgoing edge is in the set, so both
                // ends of a highlighted edge stand out.
                boolean shouldHighlight = Stream.concat(stateSpace.getInEdges(bpssNode).stream(),
                                stateSpace.getOutgoingEdges(bpssNode).stream())
                        .anyMatch(highlightEdges::contains);
                if (shouldHighlight) {
                    highlight(gvNode);
                } else {
                    dim(gvNode);
                }
            }

            @Override
            public void visit(BpssListNode bpssListNode) {
                // List nodes are not handled by this styler and make it throw.
                throw new UnsupportedOperationException("Not supported yet.");
            }
        };
    }

    @Override
    public StateSpaceEdge.Visitor visitorWith(GvEdge anEdge) {
        return bEventEdge -> {
            if (highlightEdges.contains(bEventEdge)) {
                highlight(anEdge);
            } else {
                dim(anEdge);
            }
        };
    }


    /**
     * The title has three lines: the sanitized graph name, the sanitized source, and the current
     * local time. Two drawings of the same graph therefore differ in the title.
     */
    private String getGraphTitle(String title, String source) {
        return String.format("<<font point-size='24'>%s</font><br/><font point-size='17'><i>Highlighted: %s</i></font><br/>" +
                "<font point-size='5'>&nbsp;<br/></font>" +
                "<font point-size='15'>%s</font>>",
                StringUtils.htmlSanitize(title,true),
                StringUtils.htmlSanitize(source, true),
                DateTimeUtils.format(LocalDateTime.now()));
    }
}
