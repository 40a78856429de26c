/*
 * Stand-in replacement for OpenXES (org.deckfour.xes), which no package registry serves.
 * Only the members that torrotro.runsourceio.XesEncoder calls, written from those calls.
 */
package org.deckfour.xes.extension;

/** An XES extension: a name, a key prefix and the URI of its definition. */
public abstract class XExtension {

    private final String name;
    private final String prefix;
    private final String uri;

    protected XExtension(String name, String prefix, String uri) {
        this.name = name;
        this.prefix = prefix;
        this.uri = uri;
    }

    public String getName() {
        return name;
    }

    public String getPrefix() {
        return prefix;
    }

    /**
     * Returns a String in this stub; the OpenXES class returns a java.net.URI.
     */
    public String getUri() {
        return uri;
    }
}
