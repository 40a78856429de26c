package torrotro.spacegraph.stylers;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import torrotro.spacegraph.StateSpaceEdge;
import torrotro.spacegraph.graphviz.GvEdge;
import torrotro.util.JsUtils;

/**
 * A {@link Styler} that deals with styling of edges and labels.
 * It presents the event names, as well as the data they come with in the edge label.
 */
public class FullStyledEdgeLabeler implements Styler {
    /**
     * An HTML entity for a "bottom" symbol, usable in Graphviz HTML labels.
     */
    public static final String NULL_STR = "&perp;";

    @Override
    public StateSpaceEdge.Visitor visitorWith(GvEdge attributes) {
        return bEventEdge -> {
            BEvent bEvent = bEventEdge.getBEvent();
            attributes.label(eventLabel(bEvent));
        };
    }

    @Override
    public String eventLabel(BEvent evt) {
        // Null or empty data falls back to the default label, so no empty data line is drawn.
        if(evt.getData()==null|| JsUtils.isEmptyDataObject(evt.getData())) {
            return Styler.super.eventLabel(evt);
        }

        String eventName = eventDataToHtml(evt.getName(), EDGE_TEXT_MAX_WIDTH);
        String dataStr = eventDataToHtml(evt.getData(), EDGE_TEXT_MAX_WIDTH);

        // The outer "<" and ">" make Graphviz treat the label as HTML.
        return String.format("<%s<br/><font color=\"#444455\">%s</font>>", eventName, dataStr);
    }

}
