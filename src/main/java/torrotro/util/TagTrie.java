/*
 * Stores sets of string tags under keys that are lists of path segments, as a tree where each Node
 * holds an optional sorted tag set and a sorted map from the next segment to a child Node. Writes
 * walk down the key one segment at a time and create missing nodes on the way, while reads stop
 * and give an empty set at the first missing node. A whole trie can be folded into another with
 * merge. It can be read back flat, as a map from each full key to its set or as that map's keys in
 * sorted order.
 */
package torrotro.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

public class TagTrie {
    /**
     * One trie position: value is null until a set is stored here, and children is null until some
     * key runs through this node.
     */
    static class Node {
        Set<String>      value;
        Map<String, Node> children;

        /**
         * Recurses one segment per call, splitting the key with CollectionHelper.head and
         * CollectionHelper.tail, and adds the tag at the node where the key runs out; an empty key
         * adds to this node itself.
         */
        boolean putTag(List<String> key, String tagValue) {
            if (key.isEmpty()) {
                if (value == null)
                    value = new TreeSet<>();
                // TreeSet.add gives false when the tag is already present, so a repeated putTag
                // with the same key and tag reports false and changes nothing.
                return value.add(tagValue);
            } else {
                if (children == null)
                    children = new TreeMap<>();
                String nextPathSegment = CollectionHelper.head(key);
                Node next;
                if (children.containsKey(nextPathSegment)) {
                    next = children.get(nextPathSegment);
                } else {
                    next = new Node();
                    children.put(nextPathSegment, next);
                }

                // The add result is passed back up unchanged, so the root's answer is the answer
                // for the target node.
                return next.putTag(CollectionHelper.tail(key), tagValue);
            }

        }

        /**
         * Uses the same path walk and node creation as putTag, but replaces the whole set at the
         * target node instead of adding to it.
         */
        void setTag(List<String> key, Set<String> tagValue) {
            if (key.isEmpty()) {
                // The given set is stored without copying, so the trie and the caller share it,
                // and later putTag or merge calls on this key add into that same set; passing null
                // clears the value but keeps the node.
                this.value = tagValue;
            } else {
                if (children == null)
                    children = new TreeMap<>();
                String nextPathSegment = CollectionHelper.head(key);
                Node next;
                if (children.containsKey(nextPathSegment)) {
                    next = children.get(nextPathSegment);
                } else {
                    next = new Node();
                    children.put(nextPathSegment, next);
                }

                next.setTag(CollectionHelper.tail(key), tagValue);
            }

        }

        /**
         * Depth-first walk that keeps one shared prefix list: each child's segment is appended
         * before recursing and removed afterwards, so the prefix always equals the path to the
         * current node.
         */
        void entryMap(List<String> prefix, Map<List<String>, Set<String>> accumulator) {
            if (this.value != null) {
                // The prefix is copied because it keeps changing during the walk. Nodes that only
                // pass a key through (null value) produce no entry, but a node holding an empty
                // set still does.
                accumulator.put(new ArrayList<>(prefix), this.value);
            }
            if (children != null) {
                for (Map.Entry<String, Node> c : children.entrySet()) {
                    prefix.add(c.getKey());
                    c.getValue().entryMap(prefix, accumulator);
                    prefix.remove(prefix.size() - 1);
                }
            }
        }

        int size() {
            // Counts tags, not keys: with {x, y} under [a] and {z} under [a, b] the result is 2 +
            // 1 = 3.
            return (value != null ? value.size() : 0) + ((children != null) ? children.values().stream().map(Node::size).reduce(0, (a, b) -> a + b) : 0);
        }

        /**
         * Adds the other node's tags and subtrees into this one and never removes anything.
         * Missing sets and children are created fresh, so the other trie's nodes and sets are not
         * linked into this one.
         */
        void merge(Node other) {
            // Merge values
            if (other.value != null && !other.value.isEmpty()) {
                if (value == null) {
                    value = new TreeSet<>();
                }
                value.addAll(other.value);
            }

            // Merge children
            if (other.children != null && !other.children.isEmpty()) {
                if (children == null) {
                    children = new TreeMap<>();
                }

                for (Map.Entry<String, Node> ent : other.children.entrySet()) {
                    if (!children.containsKey(ent.getKey())) {
                        // An empty node is created first, so the recursive merge below fills it
                        // the same way it would fill an existing child.
                        children.put(ent.getKey(), new Node());
                    }
                    children.get(ent.getKey()).merge(ent.getValue());
                }
            }
        }

        /**
         * Gives the live stored set when the key exists, so changes made through it change the
         * trie; every missing path or null value gives an immutable empty set instead.
         */
        private Set<String> get(List<String> key) {
            if (key.isEmpty()) {
                return value != null ? value : Collections.emptySet();
            } else {
                if (children == null) {
                    return Collections.emptySet();
                }
                String nextSeg = CollectionHelper.head(key);
                Node nextNode = children.get(nextSeg);
                if (nextNode == null) {
                    return Collections.emptySet();
                } else {
                    return nextNode.get(CollectionHelper.tail(key));
                }
            }
        }

    }

    private final Node root = new Node();

    public boolean putTag(List<String> key, String tagValue) {
        return root.putTag(key, tagValue);
    }

    public void setTag(List<String> key, Set<String> tagValue) {
        root.setTag(key, tagValue);
    }

    public Set<String> get(List<String> key) {
        return root.get(key);
    }

    public void merge(TagTrie other) {
        root.merge(other.root);
    }

    public int size() {
        return root.size();
    }

    /**
     * A HashMap is used, so entries come back in no set order even though the children maps are
     * sorted.
     */
    public Map<List<String>, Set<String>> getEntryMap() {
        Map<List<String>, Set<String>> retVal = new HashMap<>();
        root.entryMap(new ArrayList<>(), retVal);
        return retVal;
    }

    /**
     * Sorts the keys by comparing the strings CollectionHelper.makeString builds from each key
     * with a newline separator. If the root itself holds a set, the empty key is included.
     */
    public List<List<String>> getKeyList() {
        return getEntryMap().keySet()
                .stream()
                .sorted((l1, l2) -> CollectionHelper.makeString(l1, "\n").compareTo(CollectionHelper.makeString(l2, "\n")))
                .collect(Collectors.toList());
    }
}
