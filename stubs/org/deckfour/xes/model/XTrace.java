/*
 * Stand-in replacement for OpenXES (org.deckfour.xes), which no package registry serves.
 * Only the members that torrotro.runsourceio.XesEncoder calls, written from those calls.
 */
package org.deckfour.xes.model;

import java.util.ArrayList;

/** A trace: its attributes and its events in order. */
public class XTrace extends ArrayList<XEvent> implements XAttributable {

    /**
     * OpenXES declares XTrace as an interface; this stub is a class.
     */
    private final XAttributeMap attributes = new XAttributeMap();

    @Override
    public XAttributeMap getAttributes() {
        return attributes;
    }
}
