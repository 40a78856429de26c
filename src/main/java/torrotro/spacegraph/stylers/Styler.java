/*
 * Defines the hooks a styler uses to add Graphviz attributes to the whole graph, to nodes and to
 * edges. Every hook has a default that does nothing, so an implementation overrides only what it
 * needs. The shared helpers turn an event and its data into HTML-like label text. eventDataToHtml
 * calls itself on nested arrays, objects, maps, lists and sets.
 */
package torrotro.spacegraph.stylers;

import static torrotro.util.StringUtils.htmlSanitize;
import static torrotro.util.StringUtils.hyphenate;
import static torrotro.util.StringUtils.nonBlank;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.ScriptableObject;

import torrotro.spacegraph.BpssListNode;
import torrotro.spacegraph.BpssNode;
import torrotro.spacegraph.StateSpaceEdge;
import torrotro.spacegraph.StateSpaceNode;
import torrotro.spacegraph.graphviz.GvEdge;
import torrotro.spacegraph.graphviz.GvGraph;
import torrotro.spacegraph.graphviz.GvNode;
import torrotro.util.JsUtils;

public interface Styler {

	/**
	 * The wrap width passed to hyphenate for edge texts.
	 */
	int EDGE_TEXT_MAX_WIDTH = 20;
	int NODE_TEXT_MAX_WIDTH = 15;

	StateSpaceEdge.Visitor NULL_EDGE_VISITOR = bEventEdge -> {};
	StateSpaceNode.Visitor NULL_NODE_VISITOR = new StateSpaceNode.Visitor() {

		@Override
		public void visit(BpssNode bpssNode) {}

		@Override
		public void visit(BpssListNode bpssListNode) {}
	};

	default void style(GvGraph stateSpaceAttributes) {}

	default StateSpaceNode.Visitor visitorWith(GvNode attributes) {
		return NULL_NODE_VISITOR;
	}

	default StateSpaceEdge.Visitor visitorWith(GvEdge attributes) {
		return NULL_EDGE_VISITOR;
	}

	/**
	 * The label is the escaped event name. When the data is non-empty and renders to non-blank
	 * text, that text follows on a grey second line.
	 */
	default String eventLabel(BEvent evt) {
		var sb = new StringBuilder();
		sb.append("<").append(htmlSanitize(evt.getName(), true));

		if (evt.getData() != null && !JsUtils.isEmptyDataObject(evt.getData())) {
			String dataString = eventDataToHtml(evt.getData(), EDGE_TEXT_MAX_WIDTH);
			if (nonBlank(dataString)) {
				sb.append("<br/><font color=\"#444455\">").append(dataString).append("</font>");
			}
		}

		sb.append(">");
		return sb.toString();
	}

	/**
	 * Branch order matters: Rhino's NativeArray is also a ScriptableObject and a List, so it must
	 * be tested first. For example, ["x"] gives [0:x], a Map {k=1} gives {k→1}, and a List of a
	 * and b gives <a, b>.
	 */
	default String eventDataToHtml(Object o, int width) {
		if (o == null) {
			return "«null»";
		} else if (o instanceof CharSequence) {
			return htmlSanitize(hyphenate(o.toString(), width, "\n"), true);
		} else if (o instanceof NativeArray arr) {
			return arr.getIndexIds().stream()
					.map(id -> id + ":" + eventDataToHtml(arr.get(id), width))
					.collect(Collectors.joining("<br/>", "[", "]"));
		} else if (o instanceof ScriptableObject sob) {
			return Arrays.stream(sob.getIds())
					.filter(id -> !id.toString().equals("type") || sob.get(id) != null)
					.map(id -> htmlSanitize(id.toString(), true) + ": " + scriptableObjectSubStringify(sob.get(id), width))
					.collect(Collectors.joining("<br/>"));
		} else if (o instanceof Object[]) {
			return Arrays.stream((Object[])o).map(so -> eventDataToHtml(so, width))
					.collect(Collectors.joining(" <br/> ", "[", "]"));
		} else if (o instanceof Map) {
			return ((Map<?, ?>)o).entrySet().stream()
					.map(e -> htmlSanitize(e.getKey().toString(), true) + "&rarr;" + eventDataToHtml(e.getValue(), width))
					.collect(Collectors.joining("<br/>", "{", "}"));
		} else if (o instanceof List) {
			return ((List<?>)o).stream().map(so -> eventDataToHtml(so, width))
					.collect(Collectors.joining(", ", "&lt;", "&gt;"));
		} else if (o instanceof Set) {
			return ((Set<?>)o).stream().map(so -> eventDataToHtml(so, width))
					.collect(Collectors.joining(", ", "{", "}"));
		} else {
			return o.toString();
		}
	}

	/**
	 * Nested script objects are wrapped in braces, so {a:{b:1}} shows a: {b: 1}. Null still gives
	 * «null».
	 */
	private String scriptableObjectSubStringify(Object so, int width) {
		if (so == null) {
			return eventDataToHtml(so, width);
		} else {
			return so instanceof ScriptableObject ? "{" + eventDataToHtml(so, width) + "}" : eventDataToHtml(so, width);
		}
	}

}
