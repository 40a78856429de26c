/*
 * Stand-in replacement for OpenXES (org.deckfour.xes), which no package registry serves.
 * Only the members that torrotro.runsourceio.XesEncoder calls, written from those calls.
 */
package org.deckfour.xes.model;

import java.util.LinkedHashMap;

/** Attributes by key, in insertion order. */
public class XAttributeMap extends LinkedHashMap<String, XAttribute> {
}
