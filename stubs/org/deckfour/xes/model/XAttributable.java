/*
 * Stand-in replacement for OpenXES (org.deckfour.xes), which no package registry serves.
 * Only the members that torrotro.runsourceio.XesEncoder calls, written from those calls.
 */
package org.deckfour.xes.model;

/** Anything that holds attributes. */
public interface XAttributable {

    XAttributeMap getAttributes();
}
