/*
 * Stand-in replacement for OpenXES (org.deckfour.xes), which no package registry serves.
 * Only the members that torrotro.runsourceio.XesEncoder calls, written from those calls.
 */
package org.deckfour.xes.extension.std;

import org.deckfour.xes.extension.XExtension;
import org.deckfour.xes.model.XAttributeLiteral;
import org.deckfour.xes.model.XEvent;

/** The Organizational extension: who carried out an event ("org:resource"). */
public class XOrganizationalExtension extends XExtension {

    private static final XOrganizationalExtension INSTANCE = new XOrganizationalExtension();

    private XOrganizationalExtension() {
        super("Organizational", "org", "http://www.xes-standard.org/org.xesext");
    }

    public static XOrganizationalExtension instance() {
        return INSTANCE;
    }

    public void assignResource(XEvent event, String resource) {
        event.getAttributes().put("org:resource", new XAttributeLiteral("org:resource", resource, this));
    }
}
