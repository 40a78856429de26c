/*
 * Stand-in replacement for OpenXES (org.deckfour.xes), which no package registry serves.
 * Only the members that torrotro.runsourceio.XesEncoder calls, written from those calls.
 */
package org.deckfour.xes.extension.std;

import java.util.Date;

import org.deckfour.xes.extension.XExtension;
import org.deckfour.xes.model.XAttributeTimestamp;
import org.deckfour.xes.model.XEvent;

/** The Time extension: when an event happened ("time:timestamp"). */
public class XTimeExtension extends XExtension {

    private static final XTimeExtension INSTANCE = new XTimeExtension();

    private XTimeExtension() {
        super("Time", "time", "http://www.xes-standard.org/time.xesext");
    }

    public static XTimeExtension instance() {
        return INSTANCE;
    }

    public void assignTimestamp(XEvent event, Date timestamp) {
        event.getAttributes().put("time:timestamp", new XAttributeTimestamp("time:timestamp", timestamp, this));
    }
}
