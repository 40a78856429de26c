/*
 * Stand-in replacement for OpenXES (org.deckfour.xes), which no package registry serves.
 * Only the members that torrotro.runsourceio.XesEncoder calls, written from those calls.
 */
package org.deckfour.xes.out;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.deckfour.xes.extension.XExtension;
import org.deckfour.xes.model.XAttributable;
import org.deckfour.xes.model.XAttribute;
import org.deckfour.xes.model.XEvent;
import org.deckfour.xes.model.XLog;
import org.deckfour.xes.model.XTrace;

/** Writes a log as XES XML (UTF-8). */
public class XesXmlSerializer {

    public XesXmlSerializer() {
    }

    public void serialize(XLog log, OutputStream out) throws IOException {
        Writer w = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        // Only extensions, attributes, traces and events are written here; the OpenXES serializer
        // also writes global attributes and classifiers.
        w.write("<log xes.version=\"2.0\" xes.features=\"nested-attributes\" xmlns=\"http://www.xes-standard.org/\">\n");
        for (XExtension ext : log.getExtensions()) {
            w.write("  <extension name=\"" + escape(ext.getName()) + "\" prefix=\"" + escape(ext.getPrefix())
                    + "\" uri=\"" + escape(ext.getUri()) + "\"/>\n");
        }
        writeAttributes(w, log, "  ");
        for (XTrace trace : log) {
            w.write("  <trace>\n");
            writeAttributes(w, trace, "    ");
            for (XEvent event : trace) {
                w.write("    <event>\n");
                writeAttributes(w, event, "      ");
                w.write("    </event>\n");
            }
            w.write("  </trace>\n");
        }
        w.write("</log>\n");
        w.flush();
    }

    private void writeAttributes(Writer w, XAttributable owner, String indent) throws IOException {
        for (XAttribute a : owner.getAttributes().values()) {
            w.write(indent + "<" + a.getTag() + " key=\"" + escape(a.getKey()) + "\"");
            if (a.getValueString() != null) {
                w.write(" value=\"" + escape(a.getValueString()) + "\"");
            }
            if (a.getAttributes().isEmpty()) {
                w.write("/>\n");
            } else {
                w.write(">\n");
                writeAttributes(w, a, indent + "  ");
                w.write(indent + "</" + a.getTag() + ">\n");
            }
        }
    }

    private static String escape(String s) {
        StringBuilder b = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '<' -> b.append("&lt;");
                case '>' -> b.append("&gt;");
                case '&' -> b.append("&amp;");
                case '"' -> b.append("&quot;");
                case '\'' -> b.append("&apos;");
                case '\n' -> b.append("&#10;");
                case '\r' -> b.append("&#13;");
                case '\t' -> b.append("&#9;");
                default -> b.append(c);
            }
        }
        return b.toString();
    }
}
