/*
 * Stand-in replacement for OpenXES (org.deckfour.xes), which no package registry serves.
 * Only the members that torrotro.runsourceio.XesEncoder calls, written from those calls.
 */
package org.deckfour.xes.factory;

import org.deckfour.xes.extension.XExtension;
import org.deckfour.xes.model.XAttributeBoolean;
import org.deckfour.xes.model.XAttributeContainer;
import org.deckfour.xes.model.XAttributeDiscrete;
import org.deckfour.xes.model.XAttributeList;
import org.deckfour.xes.model.XAttributeLiteral;
import org.deckfour.xes.model.XEvent;
import org.deckfour.xes.model.XLog;
import org.deckfour.xes.model.XTrace;

/** Creates the log elements. The extension argument names the extension an attribute belongs to. */
public class XFactory {

    public XLog createLog() {
        return new XLog();
    }

    public XTrace createTrace() {
        return new XTrace();
    }

    public XEvent createEvent() {
        return new XEvent();
    }

    public XAttributeLiteral createAttributeLiteral(String key, String value, XExtension extension) {
        return new XAttributeLiteral(key, value, extension);
    }

    public XAttributeBoolean createAttributeBoolean(String key, boolean value, XExtension extension) {
        return new XAttributeBoolean(key, value, extension);
    }

    public XAttributeDiscrete createAttributeDiscrete(String key, long value, XExtension extension) {
        return new XAttributeDiscrete(key, value, extension);
    }

    public XAttributeList createAttributeList(String key, XExtension extension) {
        return new XAttributeList(key, extension);
    }

    public XAttributeContainer createAttributeContainer(String key, XExtension extension) {
        return new XAttributeContainer(key, extension);
    }
}
