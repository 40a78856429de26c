/*
 * Gives a Graphviz state-space graph its base look. style sets the graph title, direction, start
 * node and default node and edge settings. visitorWith returns a visitor that marks each visited
 * BPjs snapshot node as hot or invalid on the given node attributes. Plain nodes keep the defaults
 * and are drawn as black points. Only single-snapshot nodes are supported; visiting a list node
 * throws.
 */
package torrotro.spacegraph.stylers;

import il.ac.bgu.cs.bp.bpjs.model.BProgramSyncSnapshot;
import il.ac.bgu.cs.bp.bpjs.model.SafetyViolationTag;

import java.time.LocalDateTime;

import torrotro.spacegraph.BProgramStateSpace;
import torrotro.spacegraph.BpssListNode;
import torrotro.spacegraph.BpssNode;
import torrotro.spacegraph.StateSpaceNode;
import torrotro.spacegraph.graphviz.GvGraph;
import torrotro.spacegraph.graphviz.GvNode;
import torrotro.util.DateTimeUtils;
import torrotro.util.StringUtils;

public class BaseStyler implements Styler {

    /**
     * Monospaced font for all edge labels, set on the default edge.
     */
    private static final String BASE_EDGE_FONT = "Courier";

    // base styles are applied to base node if invalid, hot or start not applied. ( non-matching Styles = no styles )
    private static final GvNode.Shape BASE_NODE_SHAPE = GvNode.Shape.point;
    private static final String BASE_NODE_COLOR = "#000000";

    private static final GvNode.Shape START_NODE_SHAPE = GvNode.Shape.circle;
    private static final String START_NODE_COLOR = "#338866";
    private static final String START_NODE_FILL = "#F0F0F0";
    private static final String START_NODE_LABEL = "start";

    private static final String INVALID_NODE_COLOR = "red";
    private static final GvNode.Shape INVALID_NODE_SHAPE = GvNode.Shape.hexagon;

    private static final String HOT_NODE_COLOR = "#FF5454";
    private static final int HOT_NODE_PERIPHERIES = 2;

    private final BProgramStateSpace stateSpace;
    private final GvGraph.RankDir rankDir;

    public BaseStyler(BProgramStateSpace stateSpace, GvGraph.RankDir rankDir){
        this.stateSpace = stateSpace;
        this.rankDir = rankDir;
    }
    
    @Override
    public void style(GvGraph graph){
        // The title is an HTML-like label carrying the graph name and the time of styling.
        graph.rankdir( rankDir ).labelloc(GvGraph.LabelLoc.Top).label(getGraphTitle(graph.getName()));
        
        // adds the start node and applies start node styles.
        graph.addStartNode(stateSpace.idOf(stateSpace.getStartNode()));
        graph.getStartNode()
                .label(START_NODE_LABEL)
                .shape(START_NODE_SHAPE)
                .color(START_NODE_COLOR)
                .fontColor(START_NODE_COLOR)
                .style(GvNode.Style.filled)
                .fillColor(START_NODE_FILL);
        
        graph.getDefaultNode()
                .shape(BASE_NODE_SHAPE)
                .color(BASE_NODE_COLOR);
        
        graph.getDefaultEdge()
                .fontName(BASE_EDGE_FONT);
    }

    @Override
    public StateSpaceNode.Visitor visitorWith(GvNode nodeAttributes) {
        return new StateSpaceNode.Visitor() {
            @Override
            public void visit(BpssNode bpssNode) {
                BProgramSyncSnapshot bpss = bpssNode.getBpss();
                
                // set style on non-trivial nodes
                if (bpss.isHot()) {
                    // Hot nodes get a red outline drawn twice.
                    nodeAttributes.color(HOT_NODE_COLOR).peripheries(HOT_NODE_PERIPHERIES);
                }
                // Applied after the hot styling, so a node that is both hot and invalid takes the
                // invalid color but keeps the double outline.
                if (!bpss.isStateValid()) {
                    SafetyViolationTag violationTag = bpss.getViolationTag();
                    // Snapshots without a violation tag still get a label, the text "Invalid
                    // State".
                    String message = violationTag != null ? violationTag.getMessage() : "Invalid State";
                    // The message is broken into lines no wider than NODE_TEXT_MAX_WIDTH and
                    // sanitized. It is then wrapped in angle brackets so Graphviz reads it as an
                    // HTML-like label.
                    nodeAttributes.color(INVALID_NODE_COLOR)
                            .fontColor(INVALID_NODE_COLOR)
                            .shape(INVALID_NODE_SHAPE)
                            .label("<"+ StringUtils.htmlSanitize(StringUtils.hyphenate(message, NODE_TEXT_MAX_WIDTH, "\n"), true) + ">");
                }
            }

            @Override
            public void visit(BpssListNode bpssListNode) {
                throw new UnsupportedOperationException("missing implementation exception");
            }
        };
    }
    
    /**
     * Build the label for the graph.
     */
    private String getGraphTitle(String title) {
        // Shows the title in 24-point type, with the current date and time below it in 15-point,
        // formatted by DateTimeUtils.
        return String.format("<<font point-size='24'>%s</font> <font point-size='15'><br/>%s</font>>",
                StringUtils.htmlSanitize(title, true),
                DateTimeUtils.format(LocalDateTime.now()));
    }
}
