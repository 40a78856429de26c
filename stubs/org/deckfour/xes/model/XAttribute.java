/*
 * Stand-in replacement for OpenXES (org.deckfour.xes), which no package registry serves.
 * Only the members that torrotro.runsourceio.XesEncoder calls, written from those calls.
 */
package org.deckfour.xes.model;

import org.deckfour.xes.extension.XExtension;

/**
 * A keyed attribute. Its own attributes are written nested in it; for lists and containers they
 * are the members.
 */
public abstract class XAttribute implements XAttributable {

    private final String key;
    private final XExtension extension;
    private final XAttributeMap attributes = new XAttributeMap();

    protected XAttribute(String key, XExtension extension) {
        this.key = key;
        this.extension = extension;
    }

    public String getKey() {
        return key;
    }

    public XExtension getExtension() {
        return extension;
    }

    @Override
    public XAttributeMap getAttributes() {
        return attributes;
    }

    /** The XML element name of this attribute type. */
    public abstract String getTag();

    /** The value as written to XML, or null for attributes that have none. */
    public abstract String getValueString();
}
