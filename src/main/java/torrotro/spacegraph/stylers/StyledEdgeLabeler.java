/*
 * Gives each event edge the label that Styler's eventLabel builds from its event.
 */
package torrotro.spacegraph.stylers;

import torrotro.spacegraph.StateSpaceEdge;
import torrotro.spacegraph.graphviz.GvEdge;

/**
 * A {@link Styler} that labels edges with the event name and, on a second line, its data.
 * The compact sibling of {@link FullStyledEdgeLabeler}; library stylers later in the list
 * replace these labels for their own events.
 */
public class StyledEdgeLabeler implements Styler {

    @Override
    public StateSpaceEdge.Visitor visitorWith(GvEdge attributes) {
        // The visitor writes into the captured GvEdge, so the edge keeps the label of the last
        // event it visited.
        return bEventEdge -> attributes.label(eventLabel(bEventEdge.getBEvent()));
    }
}
