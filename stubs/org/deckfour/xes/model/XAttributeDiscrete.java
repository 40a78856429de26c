/*
 * Stand-in replacement for OpenXES (org.deckfour.xes), which no package registry serves.
 * Only the members that torrotro.runsourceio.XesEncoder calls, written from those calls.
 */
package org.deckfour.xes.model;

import org.deckfour.xes.extension.XExtension;

/** The XES "int" attribute. */
public class XAttributeDiscrete extends XAttribute {

    private final long value;

    public XAttributeDiscrete(String key, long value, XExtension extension) {
        super(key, extension);
        this.value = value;
    }

    public long getValue() {
        return value;
    }

    @Override
    public String getTag() {
        return "int";
    }

    @Override
    public String getValueString() {
        return String.valueOf(value);
    }
}
