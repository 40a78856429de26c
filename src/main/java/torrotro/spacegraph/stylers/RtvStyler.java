/*
 * Builds Graphviz labels for edges whose event is a runtime-values event, and leaves the graph and
 * its nodes unchanged. The edge visitor reads the event's data object, and its "type" picks the
 * layout: a three-cell table for comparisons, predicates and stores, or a coloured two-cell table
 * for log entries. Every data value first passes through jsValueToString, and each label is
 * finished in getStyledLabel or getLogLabel. Any runtime-values edge, including "run" and types
 * that match no case, also gets a box shape and loses its default style.
 */
package torrotro.spacegraph.stylers;

import static java.lang.String.format;
import static torrotro.util.ColorUtils.getForegroundColor;
import static torrotro.util.StringUtils.htmlSanitize;

import java.util.Map;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;

import torrotro.libraries.runtimevalues.RuntimeValuesLibrary;
import torrotro.runsourceio.JsonTraceCodecUtils;
import torrotro.spacegraph.BProgramStateSpace;
import torrotro.spacegraph.BpssListNode;
import torrotro.spacegraph.BpssNode;
import torrotro.spacegraph.StateSpaceEdge;
import torrotro.spacegraph.StateSpaceNode;
import torrotro.spacegraph.graphviz.GvEdge;
import torrotro.spacegraph.graphviz.GvGraph;
import torrotro.spacegraph.graphviz.GvNode;

public class RtvStyler
		implements Styler {

	/**
	 * Keys are lower case and matched exactly, so a level such as "INFO" gets the white fallback
	 * in getLogColor.
	 */
	private static final Map<String, String> LOG_COLORS = Map.ofEntries(
			Map.entry("info", "#cfe2ff"),
			Map.entry("fine", "#e9ecef"),
			Map.entry("warn", "#FFF3CD"),
			Map.entry("error", "#F8D7DA"));

	public final BProgramStateSpace stateSpace;

	public RtvStyler(BProgramStateSpace stateSpace) {
		this.stateSpace = stateSpace;
	}

	@Override
	public void style(GvGraph stateSpaceAttributes) {}

	@Override
	public StateSpaceNode.Visitor visitorWith(GvNode attributes) {
		return new StateSpaceNode.Visitor() {
			@Override
			public void visit(BpssNode bpssNode) {}

			@Override
			public void visit(BpssListNode bpssListNode) {}
		};
	}

	@Override
	public StateSpaceEdge.Visitor visitorWith(GvEdge attributes) {
		// A fresh lambda is returned for each call, and it writes only to the attributes passed to
		// that call.
		return bEventEdge -> {
			var edgeEvent = bEventEdge.getBEvent();

			if (RuntimeValuesLibrary.isRuntimeValuesEvent(edgeEvent)) {
				// Assumes the payload of a runtime-values event is a NativeObject; any other
				// payload type would make this cast throw.
				NativeObject data = (NativeObject) edgeEvent.getData();
				String type = data.get("type").toString();
				String name, value, v1, v2, predicateAlias;
				// Comparison types show v1, an operator entity and v2, so Le becomes "v1 ≤ v2".
				// Types with no case here get no label.
				switch (type) {
					case "Eq":
						v1 = jsValueToString(data.get("v1"));
						v2 = jsValueToString(data.get("v2"));
						attributes.label(getStyledLabel(v1, "==", v2));
						break;
					case "Lt":
						v1 = jsValueToString(data.get("v1"));
						v2 = jsValueToString(data.get("v2"));
						attributes.label(getStyledLabel(v1, "&lt;", v2));
						break;
					case "Le":
						v1 = jsValueToString(data.get("v1"));
						v2 = jsValueToString(data.get("v2"));
						attributes.label(getStyledLabel(v1, "&#8804;", v2));
						break;
					case "predicate":
						v1 = jsValueToString(data.get("v1"));
						v2 = jsValueToString(data.get("v2"));
						predicateAlias = jsValueToString(data.get("alias"));
						// The alias is compared as text, so an alias that stringifies to null
						// shows as ?custom? rather than the word null. Any other alias is escaped here,
						// as getStyledLabel leaves the operator as it is.
						predicateAlias = predicateAlias.equals("null") ? "?custom?" : htmlSanitize(predicateAlias, true);
						attributes.label(getStyledLabel(v1, predicateAlias, v2));
						break;
					case "store":
						name = jsValueToString(data.get("name"));
						value = jsValueToString(data.get("value")).length() == 0 ? "" : jsValueToString(data.get("value"));
						// Shown as "name ← value", using the left-arrow entity as the operator
						// cell.
						attributes.label(getStyledLabel(name, "&#8592;", value));
						break;
					case "run":
						break;
					case "log":
						String text = jsValueToString(data.get("log"));
						String logLevel = jsValueToString(data.get("logLevel"));
						attributes.label(getLogLabel(logLevel, text));
						break;
				}
				// Applied after the switch, so it also covers "run" events and unknown types,
				// which get no label.
				attributes.centralNodeShape(GvNode.Shape.box);

				attributes.setDefaultStyle(false);
			}

		};
	}

	/**
	 * Objects that carry a toString function are printed by JsonTraceCodecUtils.toStringJsObject.
	 * Any other value is turned into JSON text, and one pair of outer quotes is removed, so the
	 * string abc (JSON "abc") shows as abc while the number 5 stays 5.
	 */
	private String jsValueToString(Object object) {
		if (object instanceof Scriptable) {
			var scriptable = (Scriptable) object;
			Object toString = scriptable.get("toString", scriptable);
			if (toString instanceof Function) {
				return JsonTraceCodecUtils.toStringJsObject(scriptable);
			}
		}
		String stringObject = JsonTraceCodecUtils.stringifyToJsonUsingJavascript(object);
		// The length check matters for a JSON result that is a lone quote character. It starts and
		// ends with a quote, but substring(1, 0) would throw.
		if (stringObject.startsWith("\"") && stringObject.endsWith("\"") && stringObject.length() > 1) {
			return stringObject.substring(1, stringObject.length() - 1);
		}
		return stringObject;
	}

	private String getLogColor(String logLevel) {
		return LOG_COLORS.getOrDefault(logLevel, "white");
	}

	/**
	 * Expects operand, operator, operand. Only the operator at index 1 is left unescaped, because
	 * it is already an HTML entity such as &#8804; and escaping would show the entity text.
	 */
	private String getStyledLabel(String... labels) {
		// The outer < and > mark the label as Graphviz HTML-like rather than plain text.
		StringBuilder table = new StringBuilder("<<TABLE BORDER=\"0\" CELLBORDER=\"0\" CELLSPACING=\"0\">\n"
						+ "\t\t<TR style=\"rounded\" BORDER=\"0\">\n");
		int i = 0;
		for (String label : labels) {
			// Operands are escaped and the operator is not. With ("x", "&lt;", "3") this gives
			// cells x, <, 3.
			if (i != 1) {
				label = htmlSanitize(label, true);
				table.append(format("\t\t\t<TD>%s</TD>\n", label));
			} else {
				table.append(format("\t\t\t<TD BORDER=\"0\" >%s</TD>\n", label));
			}
			i++;
		}
		table.append("\t\t</TR>\n");
		table.append("\t</TABLE>>");
		return table.toString();
	}

	/**
	 * The level cell gets the LOG_COLORS background, with a font colour that getForegroundColor
	 * derives from it. The message goes in a second, plain cell, and both texts are escaped.
	 */
	private String getLogLabel(String level, String log) {
		String logColor = getLogColor(level);
		String fontColor = getForegroundColor(logColor);
		return format("<<TABLE BORDER=\"0\" CELLBORDER=\"1\" CELLSPACING=\"1\">\n"
						+ "\t\t\t<TR style=\"rounded\" border=\"1\">\n        <TD BGCOLOR=\"%s\"><FONT COLOR=\"%s\">%s</FONT></TD>\n"
						+ "        <TD >%s</TD>\n      </TR>\n    </TABLE>>", logColor, fontColor, htmlSanitize(level, true), htmlSanitize(log, true));
	}
}
