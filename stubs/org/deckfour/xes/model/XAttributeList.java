/*
 * Stand-in replacement for OpenXES (org.deckfour.xes), which no package registry serves.
 * Only the members that torrotro.runsourceio.XesEncoder calls, written from those calls.
 */
package org.deckfour.xes.model;

import org.deckfour.xes.extension.XExtension;

/** The XES "list" attribute; its members are its attributes, in insertion order. */
public class XAttributeList extends XAttribute {

    public XAttributeList(String key, XExtension extension) {
        super(key, extension);
    }

    @Override
    public String getTag() {
        return "list";
    }

    @Override
    public String getValueString() {
        return null;
    }
}
