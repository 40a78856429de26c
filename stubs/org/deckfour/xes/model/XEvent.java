/*
 * Stand-in replacement for OpenXES (org.deckfour.xes), which no package registry serves.
 * Only the members that torrotro.runsourceio.XesEncoder calls, written from those calls.
 */
package org.deckfour.xes.model;

/** An event: its attributes. */
public class XEvent implements XAttributable {

    /**
     * OpenXES declares XEvent as an interface; this stub is a concrete class.
     */
    private final XAttributeMap attributes = new XAttributeMap();

    @Override
    public XAttributeMap getAttributes() {
        return attributes;
    }
}
