/*
 * Labels and fills edges whose event ControlActuator reports as a control event, choosing text,
 * line style and central node shape by the data's "verb". The verbs handled are sleep, pause,
 * marker and placeholder; any other verb, and any non-control event, leaves the edge unchanged.
 * The node visitors and graph styling do nothing, so nodes keep the look other stylers give them.
 */
package torrotro.spacegraph.stylers;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import org.mozilla.javascript.NativeObject;

import torrotro.libraries.control.ControlActuator;
import torrotro.spacegraph.BProgramStateSpace;
import torrotro.spacegraph.BpssListNode;
import torrotro.spacegraph.BpssNode;
import torrotro.spacegraph.StateSpaceEdge;
import torrotro.spacegraph.StateSpaceNode;
import torrotro.spacegraph.graphviz.GvEdge;
import torrotro.spacegraph.graphviz.GvGraph;
import torrotro.spacegraph.graphviz.GvNode;

public class ControlStyler implements Styler {
    /**
     * Fill colours, one for each handled verb.
     */
    public static final String SLEEP_COLOR = "#f7f1d0";
    public static final String PAUSE_COLOR = "#bcd4d4";
    public static final String MARKER_COLOR = "#ffb252";
    public static final String PLACEHOLDER_COLOR = "#B1D4E0";
    public final BProgramStateSpace stateSpace;

    public ControlStyler(BProgramStateSpace stateSpace) {
        this.stateSpace = stateSpace;
    }

    @Override
    public void style(GvGraph graphvizGraph) {
    }

    @Override
    public StateSpaceNode.Visitor visitorWith(GvNode attributes) {
        return new StateSpaceNode.Visitor() {
            @Override
            public void visit(BpssNode bpssNode) {
            }

            @Override
            public void visit(BpssListNode bpssListNode) {
            }
        };
    }

    @Override
    public StateSpaceEdge.Visitor visitorWith(GvEdge attributes) {
        return bEventEdge -> {
            BEvent edgeEvent = bEventEdge.getBEvent();
            if (ControlActuator.isControlEvent(edgeEvent)) {
                NativeObject data = (NativeObject) edgeEvent.getData();
                // The verb is turned into a String so the equals checks below match on its text.
                Object verb = data.get("verb").toString();
                Object value = data.get("value", null);

                if ("sleep".equals(verb)) {
                    String time = value.toString().split("\\.")[0];//msec with no fraction: 6111.666 -> 6111
                    attributes.label("Sleep " + time + " msec").fillColor(SLEEP_COLOR);
                } else if ("pause".equals(verb)) {
                    attributes.label("pause")
                            .style(GvEdge.Style.Dashed)
                            .fillColor(PAUSE_COLOR);
                } else if ("marker".equals(verb)) {
                    //mark the edge through its central node shape
                    attributes.centralNodeShape(GvNode.Shape.cds)
                            .label(value.toString() + "  ")//add padding
                            .fillColor(MARKER_COLOR);
                } else if ("placeholder".equals(verb)) {
                    //mark the edge through its central node shape
                    attributes.centralNodeShape(GvNode.Shape.note)
                            .label(getPlaceholderStyledLabel(value.toString()))
                            .labelToolTip(value.toString())
                            .fillColor(PLACEHOLDER_COLOR);
                }

            }
        };
    }

    /**
     * Builds an HTML label, wrapped in outer angle brackets, with a "Placeholder" heading above
     * the value; the value goes through eventDataToHtml with the edge width, and two trailing
     * spaces pad it.
     */
    private String getPlaceholderStyledLabel(String label) {
        return String.format("<<font color='#145DA0'><i><u>Placeholder</u></i></font><br/>%s  >",
                eventDataToHtml(label, EDGE_TEXT_MAX_WIDTH));
    }
}
