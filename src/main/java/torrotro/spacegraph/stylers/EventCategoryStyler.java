/*
 * Labels and colours edges whose event comes from the "EventCategory" library. The colour is the
 * event's own "color" data when it has one. Otherwise a colour is derived from the category name
 * and cached, so a category keeps one colour across every edge this instance styles. The label
 * puts the category in small type above the event name and value. Verbose also appends the whole
 * data object.
 */
package torrotro.spacegraph.stylers;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.util.HashMap;
import java.util.Map;

import org.mozilla.javascript.NativeObject;

import torrotro.bprogram.BpHelper;
import torrotro.spacegraph.StateSpaceEdge;
import torrotro.spacegraph.graphviz.GvEdge;
import torrotro.util.ColorUtils;
import torrotro.util.StringUtils;

public class EventCategoryStyler implements Styler {
    /**
     * Per-instance cache from category name to hex colour, filled lazily by getColorFor.
     */
    private final Map<String, String> colors = new HashMap<>();

    @Override
    public StateSpaceEdge.Visitor visitorWith(GvEdge dotEdge) {
        return bEventEdge -> {
            BEvent bEvent = bEventEdge.getBEvent();
            //we know it is EventCategory data because of getLibraryName()
            if (BpHelper.getLibraryName(bEvent).filter(s -> s.equals("EventCategory")).isPresent()) {
                NativeObject data = (NativeObject) bEvent.getData();
                String catName = data.get("category").toString();

                // An explicit "color" in the data wins over the derived one and is not cached.
                String color = data.has("color", data) ?
                        data.get("color").toString() :
                        getColorFor(catName);

                dotEdge.label(createEventLabel(bEvent, data))
                        .fillColor(color);
            }
        };
    }

    /**
     * Maps the category's String hashCode to an HSV colour and then to hex, caching the result.
     * String hashCode is fixed for a given text, so a name always gets the same colour.
     */
    public String getColorFor(String catName) {
        if (colors.containsKey(catName)) {
            return colors.get(catName);
        }

        //derive the color from the hash code
        colors.put(catName,
                ColorUtils.toHexColor(ColorUtils.getHSV(catName.hashCode())));

        return colors.get(catName);
    }

    protected String createEventLabel(BEvent bEvent, NativeObject eventData) {
        String catName = eventData.get("category").toString();
        catName = StringUtils.htmlSanitize(catName, true);
        Object value = eventData.get("value");

        // Name and category are HTML-sanitized; a non-null value goes on its own line below the
        // name.
        String nodeTitle = StringUtils.htmlSanitize(bEvent.getName(), true) ;
        if (value != null) {
            nodeTitle += "<br/>" + eventDataToHtml(value, EDGE_TEXT_MAX_WIDTH);
        }

        // A blank category shows as "[blank category]" rather than as an empty line.
        catName = StringUtils.nonBlank(catName) ?
                catName.trim() :
                "[blank category]";
        return "<<font point-size=\"9\">" + catName +"</font><br/>" + nodeTitle + ">";
    }

    /**
     * Like {@link EventCategoryStyler}, but with full JS object data included in addition to the event name and category.
     */
    public static class Verbose extends EventCategoryStyler {
        @Override
        protected String createEventLabel(BEvent bEvent, NativeObject eventData) {
            // Unlike the base label, the value shares the name's line, separated by a space. A
            // blank category is not replaced, and the full data object follows in small type.
            String catName = StringUtils.htmlSanitize(eventData.get("category").toString(), true) ;
            Object value = eventData.get("value");

            String nodeTitle = StringUtils.htmlSanitize(bEvent.getName(), true) ;
            if (value != null) {
                nodeTitle += " " + eventDataToHtml(value, EDGE_TEXT_MAX_WIDTH);
            }

            return "<<font point-size=\"9\">" + catName +"</font><br/>" + nodeTitle
                    + "<br/><font point-size=\"9\">" + eventDataToHtml(eventData, EDGE_TEXT_MAX_WIDTH) + "</font>>";
        }
    }

}
