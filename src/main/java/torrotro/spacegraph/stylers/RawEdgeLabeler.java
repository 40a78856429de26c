/*
 * Labels every edge with the event name and, when the event carries non-empty data, that data
 * followed by a gray line naming its type. Events without data fall back to the Styler default
 * label.
 */
package torrotro.spacegraph.stylers;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.ScriptableObject;

import torrotro.spacegraph.StateSpaceEdge;
import torrotro.spacegraph.graphviz.GvEdge;
import torrotro.util.JsUtils;

/**
 * A {@link Styler} that deals with styling of edges and labels.
 * It presents the event names, as well as the data they come with and its type in the edge label.
 */
public class RawEdgeLabeler implements Styler{

    @Override
    public StateSpaceEdge.Visitor visitorWith(GvEdge edge) {
        return bEventEdge -> {
            BEvent bEvent = bEventEdge.getBEvent();
            edge.label(eventLabel(bEvent));
        };
    }

    @Override
    public String eventLabel(BEvent evt) {
        // Null or empty data gives the Styler default label, so no type line appears.
        if(evt.getData()==null|| JsUtils.isEmptyDataObject(evt.getData())) {
            return Styler.super.eventLabel(evt);
        }

        String nameStr = eventDataToHtml(evt.getName(), EDGE_TEXT_MAX_WIDTH);
        // Calls the one-argument overload below, which adds the type line after the data.
        String dataStr = eventDataToHtml(evt.getData());

        return String.format("<%s<br/><font color=\"#444455\">%s</font>>", nameStr, dataStr);
    }

    /**
     * Renders the data with the edge width, then a line break and its kind in gray. A null value
     * gets no kind, so the result ends with the bare <br/>.
     */
    public String eventDataToHtml(Object o) {
        StringBuilder sb = new StringBuilder(eventDataToHtml(o, EDGE_TEXT_MAX_WIDTH));
        sb.append("<br/>");

        // NativeArray is tested before ScriptableObject because a Rhino array is also a
        // ScriptableObject and would otherwise show as "Object".
        if (o instanceof NativeArray) {
            sb.append(classNameHtml("Array"));
        } else if (o instanceof ScriptableObject) {
            sb.append(classNameHtml("Object"));
        } else if (o instanceof Object[]) {
            sb.append(classNameHtml("Java Array"));
        } else if (o instanceof Map) {
            sb.append(classNameHtml("Java Map"));
        } else if (o instanceof List) {
            sb.append(classNameHtml("Java List"));
        } else if (o instanceof Set) {
            sb.append(classNameHtml("Java Set"));
        } else if (o !=null) {
            sb.append(classNameHtml(o.getClass().getName()));
        }
        return sb.toString();
    }

    private String classNameHtml(String className) {
        return String.format("<font point-size='9' color='#AAAAAA'>%s</font>", className);
    }
}
