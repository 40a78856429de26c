/*
 * Drives the BPjs DFS verifier with a StateSpaceMappingInspection over inline models to check how
 * states become nodes and edges. The resulting spaces are then fed to the JSON and Graphviz
 * writers to check their output. One test builds a space by hand to give the JSON writer an edge
 * with no events.
 */
package torrotro.analyze;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import il.ac.bgu.cs.bp.bpjs.analysis.DfsBProgramVerifier;
import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.StringBProgram;

import java.io.BufferedWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.json.JSONObject;

import org.junit.jupiter.api.Test;

import torrotro.analysis.StateSpaceMappingInspection;
import torrotro.reports.GraphvizStateSpaceWriter;
import torrotro.reports.JsonStateSpaceWriter;
import torrotro.spacegraph.BEventEdge;
import torrotro.spacegraph.BProgramStateSpace;
import torrotro.spacegraph.BpssNode;
import torrotro.spacegraph.StateSpaceEdge;
import torrotro.spacegraph.StateSpaceNode;
import torrotro.spacegraph.graphviz.GvEdge;
import torrotro.spacegraph.stylers.Styler;

/** How the DFS is mapped into a state space, and how the space is written as DOT. */
class StateSpaceRulesTest {

    static BProgramStateSpace map(String source) throws Exception {
        // The inspection records the transitions the DFS visits; getSpace is read only after
        // verify returns.
        var vfr = new DfsBProgramVerifier();
        var ssmi = new StateSpaceMappingInspection();
        vfr.addInspection(ssmi);
        vfr.verify(new StringBProgram("m", source));
        return ssmi.getSpace();
    }

    static int edgeCount(BProgramStateSpace space) {
        // Summing outgoing edges over all nodes counts each edge once, since every edge has one
        // source.
        return space.getNodes().stream().mapToInt(n -> space.getOutgoingEdges(n).size()).sum();
    }

    @Test
    void equalStatesAreOneNodeAndTheStartIsNodeZero() throws Exception {
        BProgramStateSpace space = map("""
                bp.registerBThread("t", function () {
                  bp.sync({request: [bp.Event("A"), bp.Event("B")]});
                  bp.sync({request: bp.Event("C")});
                });""");
        // A and B leave the thread at the same sync, so their states merge. Start, middle and end
        // give 3 nodes, and A, B and C give 3 edges.
        assertEquals(3, space.getNodes().size()); // A and B lead to the same state
        assertEquals(3, edgeCount(space));
        StateSpaceNode start = space.getStartNode();
        assertEquals(0, space.idOf(start));
        assertEquals(Set.of("A", "B"), space.getOutgoingEdges(start).stream()
                .map(e -> ((BEventEdge) e).getBEvent().getName()).collect(java.util.stream.Collectors.toSet()));
        // Both outgoing edges reach the same middle node, so the first one is enough.
        StateSpaceNode middle = space.getOutgoingEdges(start).iterator().next().getDest();
        assertEquals(2, space.getInEdges(middle).size());
        assertTrue(space.getInEdges(start).isEmpty());
    }

    @Test
    void aLoopAtTheStartIsASelfLoop() throws Exception {
        BProgramStateSpace space = map("""
                bp.registerBThread("t", function () {
                  while (true) { bp.sync({request: bp.Event("Tick")}); }
                });""");
        // The loop returns to the same state, so the space is a single node whose self-loop is
        // both its outgoing edge and its only incoming edge.
        assertEquals(1, space.getNodes().size());
        StateSpaceEdge loop = space.getOutgoingEdges(space.getStartNode()).iterator().next();
        assertEquals(space.getStartNode(), loop.getDest());
        assertEquals(Set.of(loop), space.getInEdges(space.getStartNode()));
    }

    @Test
    void anEdgeWithoutAnEventIsWrittenToJsonWithNoEvents() throws Exception {
        // Borrows a real BPjs state so the hand-made space has a node to start from.
        var bpss = ((BpssNode) map("bp.registerBThread(\"t\", function () { bp.sync({request: bp.Event(\"A\")}); });").getStartNode()).getBpss();
        // Every node gets one self-edge whose filterEvents returns nothing, so the writer sees an
        // edge without events.
        BProgramStateSpace space = new BProgramStateSpace() {
            @Override
            public Set<StateSpaceEdge> getOutgoingEdges(StateSpaceNode node) {
                return Set.of(new StateSpaceEdge() {
                    public StateSpaceNode getSource() { return node; }
                    public StateSpaceNode getDest() { return node; }
                    public Collection<BEvent> filterEvents(Predicate<BEvent> p) { return List.of(); }
                    public void accept(Visitor v) {}
                });
            }
        };
        space.setStartNode(space.nodeFor(bpss));
        StringWriter out = new StringWriter();
        // The writer must still write the edge, with target n0 and an empty events array.
        new JsonStateSpaceWriter(null).write(space, new BufferedWriter(out));
        JSONObject edge = new JSONObject(out.toString()).getJSONArray("edges").getJSONObject(0);
        assertEquals("n0", edge.getString("target"));
        assertTrue(edge.getJSONArray("events").isEmpty(), edge.toString());
    }

    @Test
    void filledEdgesAreDrawnThroughALabelNode() throws Exception {
        BProgramStateSpace space = map("""
                bp.registerBThread("t", function () {
                  bp.sync({request: bp.Event("Plain")});
                  bp.sync({request: bp.Event("Filled")});
                });""");
        // Plain gets an HTML-like label. Filled gets a quoted label containing a quote and a line
        // break, plus a fill colour and a dashed style.
        Styler styler = new Styler() {
            @Override
            public StateSpaceEdge.Visitor visitorWith(GvEdge edge) {
                return e -> {
                    String name = e.getBEvent().getName();
                    edge.label(name.equals("Plain") ? "<Plain>" : "say \"hi\"\nthen go");
                    if (name.equals("Filled")) edge.fillColor("yellow").style(GvEdge.Style.Dashed);
                };
            }
        };
        StringWriter out = new StringWriter();
        new GraphvizStateSpaceWriter("g", List.of(styler)).write(space, new BufferedWriter(out));
        String dot = out.toString();
        // An edge without a fill colour goes straight between its nodes, with its HTML-like label
        // unquoted.
        assertTrue(dot.contains("\"n0\" -> \"n1\" [label=<Plain>];"), dot);
        // A filled edge becomes a box node e0 carrying the label, the fill colour and the style
        // rounded,filled. quote turns "hi" into \"hi\" and the line break into \n.
        assertTrue(dot.contains("\"e0\" [shape=\"box\", label=\"say \\\"hi\\\"\\nthen go\", fillcolor=\"yellow\", style=\"rounded,filled\"];"), dot);
        // The dashed style stays on both halves, and the first half has no arrowhead, so only one
        // arrow points into n2.
        assertTrue(dot.contains("\"n1\" -> \"e0\" [style=\"dashed\", arrowhead=\"none\"];"), dot);
        assertTrue(dot.contains("\"e0\" -> \"n2\" [style=\"dashed\"];"), dot);
    }
}
