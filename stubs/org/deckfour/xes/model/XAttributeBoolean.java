/*
 * Stand-in replacement for OpenXES (org.deckfour.xes), which no package registry serves.
 * Only the members that torrotro.runsourceio.XesEncoder calls, written from those calls.
 */
package org.deckfour.xes.model;

import org.deckfour.xes.extension.XExtension;

/** The XES "boolean" attribute. */
public class XAttributeBoolean extends XAttribute {

    private final boolean value;

    public XAttributeBoolean(String key, boolean value, XExtension extension) {
        super(key, extension);
        this.value = value;
    }

    public boolean getValue() {
        return value;
    }

    @Override
    public String getTag() {
        return "boolean";
    }

    @Override
    public String getValueString() {
        return String.valueOf(value);
    }
}
