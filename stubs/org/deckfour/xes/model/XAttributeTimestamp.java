/*
 * Stand-in replacement for OpenXES (org.deckfour.xes), which no package registry serves.
 * Only the members that torrotro.runsourceio.XesEncoder calls, written from those calls.
 */
package org.deckfour.xes.model;

import org.deckfour.xes.extension.XExtension;

import java.text.SimpleDateFormat;
import java.util.Date;

/** The XES "date" attribute. */
public class XAttributeTimestamp extends XAttribute {

    private final Date value;

    public XAttributeTimestamp(String key, Date value, XExtension extension) {
        super(key, extension);
        this.value = value;
    }

    public Date getValue() {
        return value;
    }

    @Override
    public String getTag() {
        return "date";
    }

    @Override
    public String getValueString() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").format(value);
    }
}
