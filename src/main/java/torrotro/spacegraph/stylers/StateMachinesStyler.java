/*
 * Labels edges for events whose data has lib equal to "StateMachines", as a two-row table: the
 * event name as the state, over the machine name. The field color is state shared by all edges
 * this styler labels. Each event that carries a "color" replaces it, and later events without one
 * keep using it. The result therefore depends on the order in which edges are visited. In the edge
 * visitor, updateColor runs before the label is built and the fill is set, so both use the current
 * event's colour.
 */
package torrotro.spacegraph.stylers;

import static java.lang.String.format;
import static torrotro.bprogram.BpHelper.getEventData;
import static torrotro.util.ColorUtils.getForegroundColor;
import static torrotro.util.StringUtils.htmlSanitize;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.util.Map;
import java.util.Objects;

import torrotro.spacegraph.BpssListNode;
import torrotro.spacegraph.BpssNode;
import torrotro.spacegraph.StateSpaceEdge;
import torrotro.spacegraph.StateSpaceNode;
import torrotro.spacegraph.graphviz.GvEdge;
import torrotro.spacegraph.graphviz.GvGraph;
import torrotro.spacegraph.graphviz.GvNode;

public class StateMachinesStyler
		implements Styler {

	/**
	 * The background for the machine-name row and the edge fill. It keeps the last colour seen
	 * across all edges.
	 */
	private String color = "#f1e6ff";
	private void setColor(String color) {
		this.color = color;
	}
	private final String DONE_COLOR = "#B2D2A4";

	@Override
	public void style(GvGraph stateSpaceAttributes) {}

	@Override
	public StateSpaceNode.Visitor visitorWith(GvNode nodeAttributes) {
		return new StateSpaceNode.Visitor() {

			@Override
			public void visit(BpssNode bpssNode) {}

			@Override
			public void visit(BpssListNode bpssListNode) {
				throw new UnsupportedOperationException("missing implementation exception");
			}
		};
	}

	@Override
	public StateSpaceEdge.Visitor visitorWith(GvEdge attributes) {
		return bEventEdge -> {
			var edgeBEvent = bEventEdge.getBEvent();
			if (isStateMachinesEvent(edgeBEvent)) {
				updateColor(edgeBEvent);
				String eventLabel = getEventLabel(edgeBEvent);
				attributes.label(eventLabel);
				attributes.fillColor(color);
			}
		};
	}
	/**
	 * A missing or null "color" leaves the current colour unchanged. Any other value is used
	 * through its toString.
	 */
	private void updateColor(BEvent bEvent) {
		getEventData(bEvent)
				.map(data -> data.get("color"))
				.filter(Objects::nonNull)
				.map(Object::toString)
				.ifPresent(this::setColor);
	}

	/**
	 * True only when the event data is present and "lib" equals "StateMachines" exactly.
	 */
	static boolean isStateMachinesEvent(BEvent bEvent) {
		return getEventData(bEvent)
				.map(data -> data.get("lib"))
				.filter(v ->"StateMachines".equals(v)).isPresent();
	}


	private String getEventLabel(BEvent evt) {
		// Relies on the caller having checked isStateMachinesEvent, which guarantees the data is
		// present. Otherwise get() throws NoSuchElementException.
		Map<String, Object> data = getEventData(evt).get();

		// A missing machineName becomes the text "null" through String.valueOf.
		Object machineName = htmlSanitize(String.valueOf(data.get("machineName")), true);
		// The event name is a CharSequence, so eventDataToHtml wraps it at width 20 and escapes
		// it.
		Object stateName = eventDataToHtml(evt.getName(), EDGE_TEXT_MAX_WIDTH);
		Object action = data.get("action");

		// An action of "done" colours the state row with DONE_COLOR, and any other action leaves
		// it white. The font colour is derived from each background.
		String stateColor = "done".equals(action) ? DONE_COLOR : "white";
		return format("<<table border=\"0\" cellborder=\"0\">\n"
				+ "<tr><td bgcolor='%s'><font color='%s'>%s</font></td></tr>\n"
				+ "<tr><td bgcolor='%s'><font color='%s' point-size='9'>%s</font></td></tr>"
				+ "</table>>", stateColor, getForegroundColor(stateColor), stateName, color, getForegroundColor(color), machineName);
	}


}
