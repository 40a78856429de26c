/*
 * Stand-in replacement for OpenXES (org.deckfour.xes), which no package registry serves.
 * Only the members that torrotro.runsourceio.XesEncoder calls, written from those calls.
 */
package org.deckfour.xes.extension.std;

import org.deckfour.xes.extension.XExtension;
import org.deckfour.xes.model.XAttributable;
import org.deckfour.xes.model.XAttributeLiteral;

/** The Concept extension: names of traces and events ("concept:name"). */
public class XConceptExtension extends XExtension {

    private static final XConceptExtension INSTANCE = new XConceptExtension();

    private XConceptExtension() {
        super("Concept", "concept", "http://www.xes-standard.org/concept.xesext");
    }

    public static XConceptExtension instance() {
        return INSTANCE;
    }

    public void assignName(XAttributable element, String name) {
        element.getAttributes().put("concept:name", new XAttributeLiteral("concept:name", name, this));
    }
}
