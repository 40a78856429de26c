/*
 * Stand-in replacement for OpenXES (org.deckfour.xes), which no package registry serves.
 * Only the members that torrotro.runsourceio.XesEncoder calls, written from those calls.
 */
package org.deckfour.xes.factory;

/** Hands out the one factory. */
public class XFactoryRegistry {

    private static final XFactoryRegistry INSTANCE = new XFactoryRegistry();
    private final XFactory factory = new XFactory();

    public static XFactoryRegistry instance() {
        return INSTANCE;
    }

    /**
     * Always the same factory here; OpenXES lets the default factory be replaced.
     */
    public XFactory currentDefault() {
        return factory;
    }
}
