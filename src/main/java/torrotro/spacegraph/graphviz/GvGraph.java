/*
 * Holds a Graphviz digraph as it is built: graph attributes, default node and edge attributes,
 * nodes keyed by id, and edges in insertion order. Nodes are created on demand by id, and edges
 * and the start node refer to them through ids such as "n3". write emits DOT text in a fixed
 * order: graph, node and edge defaults first, then nodes, then edges. It flushes the writer but
 * leaves closing it to the caller.
 */
package torrotro.spacegraph.graphviz;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A Graphviz directed graph: graph attributes, default node and edge attributes, nodes and edges,
 * written as DOT text.
 */
public class GvGraph extends GvObject<GvGraph> {

    /**
     * Layout directions. The constant names are the user-facing values.
     */
    public enum RankDir {
        /**
         * The name is what a user gives; for example "horizontal" selects rankdir LR.
         */
        vertical("TB"), horizontal("LR"), r_vertical("BT"), r_horizontal("RL");

        private final String dotValue;

        RankDir(String dotValue) {
            this.dotValue = dotValue;
        }

        public String getDotValue() {
            return dotValue;
        }

        @Override
        public String toString() {
            // Returns the constant name, which getRank matches against.
            return name();
        }

        public static RankDir getRank(String value) {
            // Matching is exact and case sensitive, so "Horizontal" throws.
            return Arrays.stream(values()).filter(r -> r.toString().equals(value)).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Unknown layout: " + value));
        }
    }

    /**
     * Top, Center and Bottom map to the DOT values t, c and b.
     */
    public enum LabelLoc {
        Top("t"), Center("c"), Bottom("b");

        private final String dotValue;

        LabelLoc(String dotValue) {
            this.dotValue = dotValue;
        }
    }

    private final String name;
    /**
     * Its id is "node", but it is never put in nodes; it is written only as the default node
     * statement.
     */
    private final GvNode defaultNode = new GvNode("node");
    private final GvEdge defaultEdge = new GvEdge(null, null);
    private final Map<String, GvNode> nodes = new LinkedHashMap<>();
    private final List<GvEdge> edges = new ArrayList<>();
    private GvNode startNode;

    public GvGraph(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public GvGraph rankdir(RankDir rankDir) {
        return attr("rankdir", rankDir.getDotValue());
    }

    public GvGraph labelloc(LabelLoc loc) {
        return attr("labelloc", loc.dotValue);
    }

    public static String nodeId(int stateId) {
        // State 7 becomes "n7"; edges must use the same form to connect to it.
        return "n" + stateId;
    }

    public GvNode addStartNode(int stateId) {
        // Goes through node, so a state that is already present keeps its node and that node's
        // attributes.
        startNode = node(nodeId(stateId));
        return startNode;
    }

    public GvNode getStartNode() {
        return startNode;
    }

    /**
     * @return the node with this id, added if it is new.
     */
    public GvNode node(String id) {
        // computeIfAbsent calls the GvNode constructor with the id only when the id is new.
        return nodes.computeIfAbsent(id, GvNode::new);
    }

    public Collection<GvNode> getNodes() {
        return nodes.values();
    }

    public GvEdge addEdge(GvEdge edge) {
        // Endpoint ids are not checked against nodes; the edge is written with whatever ids it
        // holds.
        edges.add(edge);
        return edge;
    }

    public GvNode getDefaultNode() {
        return defaultNode;
    }

    public GvEdge getDefaultEdge() {
        return defaultEdge;
    }

    public void write(Writer out) throws IOException {
        out.write("digraph " + quote(name) + " {\n");
        // Defaults are written before any node or edge statement.
        writeStatement(out, "graph", this);
        writeStatement(out, "node", defaultNode);
        writeStatement(out, "edge", defaultEdge);
        for (GvNode n : nodes.values()) {
            out.write("  " + quote(n.getId()));
            n.writeAttributes(out);
            out.write(";\n");
        }
        for (GvEdge e : edges) {
            out.write("  " + quote(e.getSourceId()) + " -> " + quote(e.getDestId()));
            e.writeAttributes(out);
            out.write(";\n");
        }
        out.write("}\n");
        out.flush();
    }

    /** A graph/node/edge default statement; left out when it has no attributes. */
    private static void writeStatement(Writer out, String keyword, GvObject<?> obj) throws IOException {
        if (obj.hasAttributes()) {
            out.write("  " + keyword);
            obj.writeAttributes(out);
            out.write(";\n");
        }
    }
}
