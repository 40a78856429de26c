/*
 * Labels state-space edges whose event comes from the bp-base library and leaves other edges
 * unchanged. Each label shows a small grey heading derived from the event data's "type", with the
 * event's value below it.
 */
package torrotro.spacegraph.stylers;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.util.Map;

import torrotro.bprogram.BpHelper;
import torrotro.spacegraph.BEventEdge;
import torrotro.spacegraph.StateSpaceEdge;
import torrotro.spacegraph.graphviz.GvEdge;
import torrotro.util.StringUtils;

/**
 * Styler for BP-Base.
 */
public class BpBaseStyler implements Styler {

    @Override
    public StateSpaceEdge.Visitor visitorWith(GvEdge attributes) {
        return (BEventEdge bEventEdge) -> {
            if ( isBpBaseEvent(bEventEdge.getBEvent()) ) {
                attributes.label(buildLabel(bEventEdge.getBEvent()));
            }
        };
    }

    private String buildLabel(BEvent bEvent){
        // Event data must be a Map; any other data makes this cast fail.
        Map<String, CharSequence> bEventData = (Map) bEvent.getData();
        String topText = bEventData.getOrDefault("type", "").toString();
        
        // A selection shows its name. A "maybe" shows its name, or "maybe", ending in "?", e.g.
        // the name "retry" gives "retry?". Other types show the type text as it is.
        switch( topText ){
            case "selection":
                topText = bEventData.get("name").toString();
                break;
            case "inParallel-end":
                topText = "inParallel\ndone";
                break;
            case "maybe":
                topText = bEventData.get("name")!=null ? bEventData.get("name").toString() : null;
                topText = (topText!=null) ? topText : "maybe";
                topText = topText.endsWith("?")?topText:(topText+"?");
                break;
        }
        
        topText = StringUtils.htmlSanitize( topText, true);
        
        Object value = bEventData.get("value");
        
        String valueStr;
        if (bEventData.containsKey("type") && bEventData.get("type").toString().equals("maybe")) {
            // A maybe's value must be a Boolean; true is shown as "Yes" and false as "No".
            valueStr = ( (Boolean)value ) ? "Yes" : "No";
        } else {
            valueStr = (value == null) ? "" : eventDataToHtml(value, EDGE_TEXT_MAX_WIDTH);
        }
        
        StringBuilder sb = new StringBuilder();
        sb.append("<<font point-size='9' color='#888899'>").append(topText).append("</font>");

        // The value line is left out when blank, which gives a one-line label.
        if( StringUtils.nonBlank(valueStr) ){
            sb.append("<br/><font color='#006688'>");
            sb.append(valueStr);
            sb.append("</font>");
        }
        sb.append(">");
        return sb.toString();
    }

    private boolean isBpBaseEvent(BEvent bEvent) {
        // Matches only when BpHelper finds a library name exactly equal to "bp-base".
        return BpHelper.getLibraryName(bEvent).filter( name -> "bp-base".equals(name) ).isPresent();
    }
}
