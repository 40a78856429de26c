/*
 * Styles the state-space graph for events whose data has "lib" set to "COMBI". Each node's
 * incoming edges are scanned for COMBI events, and each event is classed by its "action" as start,
 * done or neither. From that the node gets a shape, a fill and a rotation that follows rankDir,
 * and start events add text to the node's HTML label. Each COMBI edge is relabelled by
 * getEventLabel, which shows field and value for "set" actions and leaves start and done edges
 * blank. The styler holds no state of its own beyond the state space and rank direction given at
 * construction.
 */
package torrotro.spacegraph.stylers;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import torrotro.bprogram.BpHelper;
import torrotro.spacegraph.BProgramStateSpace;
import torrotro.spacegraph.BpssListNode;
import torrotro.spacegraph.BpssNode;
import torrotro.spacegraph.StateSpaceEdge;
import torrotro.spacegraph.StateSpaceNode;
import torrotro.spacegraph.graphviz.GvEdge;
import torrotro.spacegraph.graphviz.GvGraph;
import torrotro.spacegraph.graphviz.GvNode;
import torrotro.util.StringUtils;

public class CombiStyler implements Styler {
    /**
     * The shape for nodes that only start a COMBI; the node visitor rotates it to match rankDir.
     */
    public static final GvNode.Shape START_VERTICAL = GvNode.Shape.invhouse;
    public final BProgramStateSpace stateSpace;
    public final GvGraph.RankDir rankDir;

    public CombiStyler(BProgramStateSpace stateSpace, GvGraph.RankDir rankDir) {
        this.stateSpace = stateSpace;
        this.rankDir = rankDir;
    }

    @Override
    public void style(GvGraph graphvizGraph) {
    }

    @Override
    public StateSpaceNode.Visitor visitorWith(GvNode dotNode) {
        return new StateSpaceNode.Visitor() {
            @Override
            public void visit(BpssNode bpssNode) {
                // Gathers every COMBI event from every incoming edge, so a node entered by several
                // edges can collect several events, duplicates included.
                List<BEvent> combiEventList = stateSpace.getInEdges(bpssNode).stream()
                        .flatMap(edge -> edge.filterEvents(CombiStyler::isCombiEvent).stream())
                        .collect(Collectors.toList());

                if (combiEventList.isEmpty()) return; //non-combi node
                // Atomic flags because the lambda below cannot assign to local booleans; only
                // start and done events set them.
                AtomicBoolean hasStartCombi = new AtomicBoolean(false);
                AtomicBoolean hasDoneCombi = new AtomicBoolean(false);
                // A TreeSet keeps the label lines sorted and drops duplicates, so two start events
                // with the same data add one line.
                Set<String> labels = new TreeSet<>();
                combiEventList.forEach(inEdgeEvent -> {
                    NodeMode nm = NodeMode.forEvent(inEdgeEvent);
                    boolean labelNeeded = false;
                    if (nm == NodeMode.Start) {
                        hasStartCombi.set(true);
                        labelNeeded = true;
                    } else if (nm == NodeMode.Done) {
                        hasDoneCombi.set(true);
                        labelNeeded = false; //done event label is empty
                    }
                    if (labelNeeded) {
                        dotNode.fillColor("yellow").style(GvNode.Style.filled);

                        //create label content
                        Map<String, Object> dataMap = (Map<String, Object>) BpHelper.getEventData(inEdgeEvent).get();
                        // The label text comes from "field" when the data has one, otherwise from
                        // "combi".
                        String labelKey = dataMap.containsKey("field") ? "field" : "combi";
                        String labelValue = dataMap.get(labelKey).toString();
                        // Only start events reach this block and they set hasStartCombi first, so
                        // a "combi" value here is given the "start:" prefix.
                        if (labelKey.equals("combi"))
                            labelValue = hasStartCombi.get()? "start:\n" + labelValue : labelValue + "\nend";
                        labels.add(eventDataToHtml(labelValue, 20));
                    }
                });
                // Shape priority: start and done together give Mdiamond, start alone gives
                // START_VERTICAL, done alone gives a yellow point.
                if (hasStartCombi.get() && hasDoneCombi.get()) {
                    //node is both start and end
                    dotNode.shape(GvNode.Shape.Mdiamond);
                }
                else if (hasStartCombi.get()) {
                    //node is start only
                    dotNode.shape(START_VERTICAL);
                    // Rotates the start shape by 270, 90 or 180 degrees for the three listed rank
                    // directions; any other direction keeps it unrotated.
                    switch (rankDir) {
                        case r_horizontal:
                            dotNode.orientation(270);
                            break;
                        case horizontal:
                            dotNode.orientation(90);
                            break;
                        case r_vertical:
                            dotNode.orientation(180);
                            break;
                        default: //it's forward direction, we don't need rotation
                            break;
                    }
                }
                else if (hasDoneCombi.get()) {
                    dotNode.shape(GvNode.Shape.point);
                    dotNode.fillColor("yellow");
                }
                if (!labels.isEmpty()) {
                    // An existing label is kept as the first line, and the new lines are joined
                    // after it with <br/>.
                    if (StringUtils.nonBlank(dotNode.getLabel())) {
                        String curLbl = dotNode.getLabel();
                        // Strips the outer angle brackets of an HTML label so the merged label has
                        // one pair, e.g. existing "<A>" plus line "x" becomes "<A<br/>x>".
                        if (curLbl.startsWith("<"))
                            curLbl = curLbl.substring(1, curLbl.length() - 1);
                        dotNode.label(Stream.concat(Stream.of(curLbl), labels.stream().sorted())
                                .collect(Collectors.joining("<br/>", "<", ">")));
                    } else {
                        dotNode.label(labels.stream().sorted()
                                .collect(Collectors.joining("<br/>", "<", ">")));
                    }
                }

            }

            @Override
            public void visit(BpssListNode bpssListNode) {
                // List nodes are not handled by this styler and make it throw.
                throw new UnsupportedOperationException("missing implementation exception");
            }
        };

    }

    @Override
    public StateSpaceEdge.Visitor visitorWith(GvEdge dotEdge) {
        // Only COMBI edges are relabelled; any other edge keeps whatever label it already has.
        return bEventEdge -> {
            BEvent edgeBEvent = bEventEdge.getBEvent();
            if (isCombiEvent(edgeBEvent)) {
                String eventLabel = getEventLabel(edgeBEvent);
                dotEdge.label(eventLabel);
            }
        };

    }

    /**
     * True only when the event has data whose "lib" entry equals "COMBI"; events with no data or
     * another lib give false.
     */
    static boolean isCombiEvent(BEvent bEvent) {
        return BpHelper.getEventData(bEvent)
                .map(data -> data.get("lib"))
                .filter(libName -> "COMBI".equals(libName))
                .isPresent();
    }

    /**
     * Actions whose edges get an empty label.
     */
    private static final Set<String> EMPTY_EVENT_LABELS = Set.of("start", "done");


    /**
     * Called only after isCombiEvent passed, so the event data is present. No action gives the
     * event name, "set" gives field and value, start or done gives an empty label, and any other
     * action gives the event name.
     */
    private String getEventLabel(BEvent evt) {
        Map<String, Object> data = (Map<String, Object>) BpHelper.getEventData(evt).get();
        Object action = data.get("action");
        if (action == null)
            return eventDataToHtml(evt.getName(), EDGE_TEXT_MAX_WIDTH);  //event name

        String strAction = action.toString();
        if ("set".equals(strAction)) {
            Object value = data.get("value");
            // Whole numbers print as integers with grouping, e.g. 1500.0 becomes "1,500" in an
            // English locale. Others get four decimals, e.g. 2.5 becomes "2.5000". A value beyond
            // int range fails the intValue check and so takes the decimal form.
            if (value instanceof Number) {
                Number n = (Number) value;
                if (n.intValue() == n.doubleValue())
                    value = String.format("%,d", n.intValue());
                else
                    value = String.format("%,.4f", n.doubleValue());
            }

            //field name in small gray, value underneath
            StringBuilder sb = new StringBuilder();
            // A "set" action needs a "field" entry; a blank field shows as "[empty fieldname]".
            String fieldName = data.get("field").toString();
            sb.append("<<font point-size='9' color='#888899'>")
                    .append(eventDataToHtml(StringUtils.nonBlank(fieldName) ? fieldName.trim() : "[empty fieldname]", EDGE_TEXT_MAX_WIDTH))
                    .append("</font>");

            //TODO: if value is an object out of data?
            if (value != null) {
                String valueHtml = eventDataToHtml(value, EDGE_TEXT_MAX_WIDTH);
                // The value line is added only when its HTML is non-blank, so the label can be
                // just the field name.
                if (StringUtils.nonBlank(valueHtml))
                    sb.append("<br/>")
                            .append("<font color='#000088'>")
                            .append(valueHtml)
                            .append("</font>");
            }
            // The closing ">" pairs with the extra "<" that opens the builder, making the whole
            // string one HTML label.
            return sb.append(">").toString();
        }
        if (EMPTY_EVENT_LABELS.contains(strAction)) {
            return ""; //empty
        }
        return eventDataToHtml(evt.getName(), EDGE_TEXT_MAX_WIDTH);
    }

    /**
     * Classifies a COMBI event by its action to choose the node's shape and label.
     */
    private enum NodeMode {
        Start, Done, Default;

        static NodeMode forEvent(BEvent e) {
            if (e == null) return NodeMode.Default;
            if (!isCombiEvent(e)) return NodeMode.Default;

            Map<String, Object> data = (Map<String, Object>) BpHelper.getEventData(e).get();
            Object action = data.get("action");
            if (action == null)
                return NodeMode.Default;

            // Compares against the strings, so an action of any other type or text falls to
            // Default.
            if ("start".equals(action))
                return NodeMode.Start;
            if ("done".equals(action))
                return NodeMode.Done;
            return NodeMode.Default;
        }
    }
}
