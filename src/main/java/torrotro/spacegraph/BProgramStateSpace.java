/*
 * Builds the state graph of a b-program as it is explored. nodeFor maps each snapshot to a single
 * node and gives it the next id. addEdge records each distinct edge once in the full edge set and
 * in the outgoing and incoming indexes. Readers get unmodifiable views, and a node with no edges
 * yields an empty set.
 */
package torrotro.spacegraph;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgramSyncSnapshot;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The state space of a b-program: its nodes in discovery order, each with an id (0, 1, 2...),
 * the start node, and the edges between them, indexed by source and by destination.
 */
public class BProgramStateSpace {

    /**
     * One node per distinct snapshot, so equal snapshots reached along different paths share a
     * node.
     */
    private final Map<BProgramSyncSnapshot, BpssNode> nodesBySnapshot = new HashMap<>();
    /**
     * LinkedHashMap keeps discovery order for getNodes; the value is the node's position in that
     * order.
     */
    private final Map<StateSpaceNode, Integer> ids = new LinkedHashMap<>();
    private final Map<StateSpaceNode, Set<StateSpaceEdge>> outEdges = new HashMap<>();
    private final Map<StateSpaceNode, Set<StateSpaceEdge>> inEdges = new HashMap<>();
    private final Set<StateSpaceEdge> edges = new LinkedHashSet<>();
    private StateSpaceNode startNode;

    /**
     * @return the node of {@code bpss}, added with the next id if it is new.
     */
    public BpssNode nodeFor(BProgramSyncSnapshot bpss) {
        return nodesBySnapshot.computeIfAbsent(bpss, s -> {
            BpssNode node = new BpssNode(s);
            // ids.size() before the put is the count of earlier nodes, so the first node gets 0,
            // the second 1, and so on.
            ids.put(node, ids.size());
            return node;
        });
    }

    public void setStartNode(StateSpaceNode startNode) {
        this.startNode = startNode;
    }

    public StateSpaceNode getStartNode() {
        return startNode;
    }

    /**
     * Adds the edge unless an equal one is there.
     */
    public BEventEdge addEdge(StateSpaceNode src, BEvent e, StateSpaceNode dst) {
        BEventEdge edge = new BEventEdge(src, e, dst);
        // add returns false for an edge equal to one already stored, so the indexes hold each edge
        // once.
        if (edges.add(edge)) {
            outEdges.computeIfAbsent(src, n -> new LinkedHashSet<>()).add(edge);
            inEdges.computeIfAbsent(dst, n -> new LinkedHashSet<>()).add(edge);
        }
        // Returns the new object even for a duplicate; it equals the stored edge but is not that
        // instance.
        return edge;
    }

    public int idOf(StateSpaceNode node) {
        Integer id = ids.get(node);
        // Only nodes made by nodeFor have ids; a node given only to setStartNode, for example,
        // throws here.
        if (id == null) {
            throw new IllegalArgumentException("Node not in this state space: " + node);
        }
        return id;
    }

    public Collection<StateSpaceNode> getNodes() {
        return Collections.unmodifiableSet(ids.keySet());
    }

    public Set<StateSpaceEdge> getOutgoingEdges(StateSpaceNode node) {
        return Collections.unmodifiableSet(outEdges.getOrDefault(node, Set.of()));
    }

    public Set<StateSpaceEdge> getInEdges(StateSpaceNode node) {
        return Collections.unmodifiableSet(inEdges.getOrDefault(node, Set.of()));
    }
}
