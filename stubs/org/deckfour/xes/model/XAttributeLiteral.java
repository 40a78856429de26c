/*
 * Stand-in replacement for OpenXES (org.deckfour.xes), which no package registry serves.
 * Only the members that torrotro.runsourceio.XesEncoder calls, written from those calls.
 */
package org.deckfour.xes.model;

import org.deckfour.xes.extension.XExtension;

/** The XES "string" attribute. */
public class XAttributeLiteral extends XAttribute {

    private final String value;

    public XAttributeLiteral(String key, String value, XExtension extension) {
        super(key, extension);
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String getTag() {
        return "string";
    }

    @Override
    public String getValueString() {
        return value;
    }
}
