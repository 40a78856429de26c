/*
 * Builds Graphviz HTML-like labels for edges whose event is a Selenium event, and leaves nodes and
 * the graph unstyled. The label has up to four parts, each on its own line: the session, the event
 * name, the selectors, and one type-specific detail. All of them are read from the event's
 * NativeObject data. Texts from the data are escaped before they are added, and only the name is
 * drawn larger and in PRIMARY.
 */
package torrotro.spacegraph.stylers;

import static java.util.Optional.ofNullable;
import static torrotro.util.StringUtils.htmlSanitize;
import static torrotro.util.StringUtils.hyphenate;
import static torrotro.util.StringUtils.listToString;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

import torrotro.libraries.selenium.SeleniumLibrary;
import torrotro.spacegraph.StateSpaceEdge;
import torrotro.spacegraph.StateSpaceNode;
import torrotro.spacegraph.graphviz.GvEdge;
import torrotro.spacegraph.graphviz.GvGraph;
import torrotro.spacegraph.graphviz.GvNode;
import torrotro.util.StringUtils;

public class SeleniumStyler
		implements Styler {

	/**
	 * The session, selector and extra-data lines use SECONDARY. Only the event name uses PRIMARY.
	 */
	static final String SECONDARY = "#49AAFF";
	static final String PRIMARY = "#0087E5";

	@Override
	public void style(GvGraph stateSpaceAttributes) {}

	@Override
	public StateSpaceNode.Visitor visitorWith(GvNode nodeAttributes) {
		return NULL_NODE_VISITOR;
	}

	@Override
	public StateSpaceEdge.Visitor visitorWith(GvEdge attributes) {
		return bEventEdge -> {
			var bEvent = bEventEdge.getBEvent();
			if (SeleniumLibrary.isSeleniumEvent(bEvent)) {
				attributes.label(getSeleniumLabel(bEvent));
			}
		};
	}

	private String getSeleniumLabel(BEvent event) {
		var sb = new StringBuilder();

		// Keeps the text before the first '[', so "Click[...]" shows as Click. A name with no
		// bracket is kept whole.
		String name = event.getName().split("\\[")[0];
		NativeObject data = (NativeObject) event.getData();
		// String.valueOf turns a missing value into the text "null", so a missing session is shown
		// as null.
		String session = String.valueOf(data.get("session"));
		String type = String.valueOf(data.get("type"));

		// A missing "selectors" entry gives an empty list. When the entry is present, it must be a
		// NativeArray for the cast to work.
		List<CharSequence> selectors = (List) ofNullable(data.get("selectors"))
				.map(s -> ((NativeArray) s).stream().collect(Collectors.toList()))
				.orElse(new ArrayList<>());

		name = htmlSanitize(name, true);
		session = htmlSanitize(session, true);

		sb.append("<");

		sb.append("<font point-size='9' color='").append(SECONDARY).append("'>").append(session).append("</font>");
		sb.append("<br/>");
		sb.append("<font point-size='10' color='").append(PRIMARY).append("'>").append(name).append("</font>");

		// noneMatch is true for an empty list, so the selectors line is still added when there are
		// no selectors. A single blank selector drops the whole line.
		if (selectors.stream().noneMatch(StringUtils::isBlank)) {
			sb.append("<br/><font point-size='9' color='").append(SECONDARY).append("'>")
					.append(htmlSanitize(listToString(selectors), true))
					.append("</font>");
		}

		// Each case puts at most one key. A missing field becomes "" through orElse, so the key is
		// still shown with an empty value.
		Map<String, String> extraData = new HashMap<>();
		if (null != type) {
			switch (type) {
				case "AssertText":
					String expectedText = ofNullable(data.get("text"))
							.map(String::valueOf)
							.orElse("");
					extraData.put("expected", expectedText);
					break;
				case "PutPropertyInDom":
					String property = ofNullable(data.get("property"))
							.map(String::valueOf)
							.orElse("");
					extraData.put("property", property);
					break;
				case "AssertDomProperty":
					property = ofNullable(data.get("propertyName"))
							.map(String::valueOf)
							.orElse("");
					extraData.put("property", property);
					break;
				case "SelectByValue":
					String value = ofNullable(data.get("value"))
							.map(String::valueOf)
							.orElse("");
					extraData.put("value", value);
					break;
				case "WriteText":
				case "SelectByVisibleText":
					String text = ofNullable(data.get("text"))
							.map(String::valueOf)
							.orElse("");
					extraData.put("text", text);
					break;
				case "Sleep":
					String duration = ofNullable(data.get("duration"))
							.map(String::valueOf)
							.orElse("");
					// A duration of 500 is shown as "duration: 500 msec".
					extraData.put("duration", duration + " msec");
					break;
				case "Click": // or unknown, ignore
					break;
			}
		}

		if (!extraData.isEmpty()) {
			sb.append("<br/><font point-size='9' color='").append(SECONDARY).append("'>");
			// The count runs down, so a line break goes only between entries and never after the
			// last one.
			int cnt = extraData.size();
			for (Map.Entry<String, String> ent : extraData.entrySet()) {
				sb.append(ent.getKey()).append(": ");
				if (ent.getValue() != null) {
					// The value is wrapped by hyphenate at EDGE_TEXT_MAX_WIDTH (20) with newlines,
					// and then escaped.
					sb.append(htmlSanitize(hyphenate(ent.getValue(), EDGE_TEXT_MAX_WIDTH, "\n"), true));
				} else {
					sb.append("null");
				}
				if (--cnt > 0) {
					sb.append("<br/>");
				}
			}
			sb.append("</font>");
		}

		sb.append(">");
		return sb.toString();
	}

}
