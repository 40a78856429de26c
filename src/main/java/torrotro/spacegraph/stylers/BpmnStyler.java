/*
 * Adds BPMN-specific styling to a state-space graph of a BP program. The node visitor looks at the
 * BPMN events on a node's incoming edges and marks nodes reached by a BPMN end event. The edge
 * visitor labels each BPMN event edge with the diagram name, event name and type. An event counts
 * as BPMN when its data has "lib" equal to "bpmn", and as an end when its "type" is "done". The
 * graph-wide style step does nothing.
 */
package torrotro.spacegraph.stylers;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import torrotro.bprogram.BpHelper;
import torrotro.spacegraph.BEventEdge;
import torrotro.spacegraph.BProgramStateSpace;
import torrotro.spacegraph.BpssListNode;
import torrotro.spacegraph.BpssNode;
import torrotro.spacegraph.StateSpaceEdge;
import torrotro.spacegraph.StateSpaceNode;
import torrotro.spacegraph.graphviz.GvEdge;
import torrotro.spacegraph.graphviz.GvGraph;
import torrotro.spacegraph.graphviz.GvNode;
import torrotro.util.StringUtils;

/**
 * Style BP programs that also have a BPMN engine.
 */
public class BpmnStyler implements Styler {
    
    public final BProgramStateSpace stateSpace;
    
    public BpmnStyler( BProgramStateSpace stateSpace ) {
        this.stateSpace = stateSpace;
    }
    
    @Override
    public void style(GvGraph stateSpaceAttributes){};
    
    @Override
    public StateSpaceNode.Visitor visitorWith(GvNode nodeAttributes) {
        
        return new StateSpaceNode.Visitor(){

            @Override
            public void visit( BpssNode bpssNode ) {
                // Gathers the BPMN events from every edge that the state space reports as entering
                // this node.
                List<BEvent> bpmnEvents = stateSpace.getInEdges(bpssNode).stream()
                                    .flatMap(edge -> edge.filterEvents(BpmnStyler::isBpmnEvent).stream())
                                    .collect(Collectors.toList());

                // bail on nodes without BPMN events.                
                if ( bpmnEvents.isEmpty() ) return;

                StringBuilder label = new StringBuilder();
                
                // check if any event in the ending synchronization represents a BPMN-End Ellement.
                bpmnEvents.stream().filter(e -> isDoneEvent(e)).peek(e->{
                    label.append("\n").append(e.name);
                    nodeAttributes.shape(GvNode.Shape.circle)
                            .peripheries(1)
                            .penwidth(3);

                }).findFirst().ifPresent((x)->{
                    label.insert(0, "Done:");
                });
                
                // A sanitized HTML-like label, so the sanitizer's <br/> and entities are rendered.
                String sanitized = StringUtils.htmlSanitize(label.toString(),true);
                // If the node has BPMN events but none of them is done, the label is set to the
                // empty string rather than left as it was.
                nodeAttributes.label( sanitized.isEmpty() ? sanitized : "<" + sanitized + ">");

            }

            @Override
            public void visit( BpssListNode bpssListNode ) {
                throw new UnsupportedOperationException( "missing implementation exception" );
            }
        };
    }
             
    private boolean isDoneEvent(BEvent bEvent) {
        return BpHelper.getEventData(bEvent).map(data -> data.get("type")).filter("done"::equals).isPresent();
    }

    @Override
    public StateSpaceEdge.Visitor visitorWith(GvEdge attributes) {
        return (BEventEdge bEventEdge) -> {
            BEvent evt = bEventEdge.getBEvent();

            if ( isBpmnEvent(evt) ){
                // The edge is labelled only when the event's name is non-null.
                String lbl = getBpmnEventName(evt);
                
                if ( lbl != null ) {
                    // The "bpmn" field, when present, is shown after "BPMN/" in the heading, and
                    // "type" as a third line. Each text is sanitized before use.
                    Optional<String> diagram = BpHelper.getEventDataFieldAsString(evt, "bpmn");
                    Optional<String> type = BpHelper.getEventDataFieldAsString(evt, "type");

                    StringBuilder lblBuilder = new StringBuilder();
                    lblBuilder.append("<<font color=\"#444455\" point-size=\"9\">BPMN");
                    diagram.ifPresent(d -> lblBuilder.append("/").append(StringUtils.htmlSanitize(d, true)));
                    lblBuilder.append("</font><br/>");

                    lblBuilder.append(StringUtils.htmlSanitize(lbl, true));
                    
                    type.ifPresent(d-> lblBuilder.append("<br/><font color=\"#444455\" point-size=\"9\">").append(StringUtils.htmlSanitize(d, true)).append("</font>"));

                    lblBuilder.append(">");

                    attributes.label(lblBuilder.toString());
                    
                }
            }
        };
    }
    
    /**
     * Static, and used as a method reference in the node visitor's edge filter.
     */
    static boolean isBpmnEvent( BEvent bEvent) {
        return BpHelper.getEventData(bEvent).map(data -> data.get("lib")).filter("bpmn"::equals).isPresent();
    }
    
    private String getBpmnEventName(BEvent evt) {
        return evt.getName();
    }
}
