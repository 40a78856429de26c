/*
 * Stand-in replacement for OpenXES (org.deckfour.xes), which no package registry serves.
 * Only the members that torrotro.runsourceio.XesEncoder calls, written from those calls.
 */
package org.deckfour.xes.model;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import org.deckfour.xes.extension.XExtension;

/** A log: its extensions, its attributes and its traces in order. */
public class XLog extends ArrayList<XTrace> implements XAttributable {

    private final XAttributeMap attributes = new XAttributeMap();
    /**
     * Unlike OpenXES XLog, this stub keeps no classifiers and no global trace or event attributes.
     */
    private final Set<XExtension> extensions = new LinkedHashSet<>();

    public Set<XExtension> getExtensions() {
        return extensions;
    }

    @Override
    public XAttributeMap getAttributes() {
        return attributes;
    }
}
