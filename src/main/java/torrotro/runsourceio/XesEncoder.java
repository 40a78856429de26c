/*
 * Converts a set of BPjs scenarios into an XES event log and writes it as XES XML.
 * writeEnsemble(Path) opens the file through newOutputStream and hands the stream to
 * writeEnsemble(OutputStream), then turns any IOException into a TorrotroException.
 * writeEnsemble(OutputStream) builds one trace per scenario and one XES event per BEvent. Event
 * data becomes attributes through the recursive dataToXAttribute, which handles Rhino JavaScript
 * values as well as Java maps, lists, sets and arrays. Every log, trace, event and attribute is
 * made by the shared static factory.
 */
package torrotro.runsourceio;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.deckfour.xes.extension.std.XConceptExtension;
import org.deckfour.xes.extension.std.XOrganizationalExtension;
import org.deckfour.xes.extension.std.XTimeExtension;
import org.deckfour.xes.factory.XFactory;
import org.deckfour.xes.factory.XFactoryRegistry;
import org.deckfour.xes.model.XAttribute;
import org.deckfour.xes.model.XAttributeContainer;
import org.deckfour.xes.model.XAttributeDiscrete;
import org.deckfour.xes.model.XAttributeList;
import org.deckfour.xes.model.XAttributeLiteral;
import org.deckfour.xes.model.XAttributeMap;
import org.deckfour.xes.model.XEvent;
import org.deckfour.xes.model.XLog;
import org.deckfour.xes.model.XTrace;
import org.deckfour.xes.out.XesXmlSerializer;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeSet;
import org.mozilla.javascript.ScriptableObject;

import torrotro.TorrotroException;
import torrotro.scenarios.Scenario;

public class XesEncoder {

    /**
     * Shared by every method here. It holds the XES factory that was current default when the
     * class loaded, and reassigning it changes how all later logs and attributes are built.
     */
    public static XFactory factory = XFactoryRegistry.instance().currentDefault();

    /**
     * I/O failures are rethrown as a TorrotroException, so the caller learns that the file was not
     * written.
     */
    public static void writeEnsemble(Path destination, Set<Scenario> ensemble) throws TorrotroException {
        // Try-with-resources closes the buffered stream, which flushes it, both after
        // serialization and when serialization fails.
        try (OutputStream bw = newOutputStream(destination)) {
            writeEnsemble(bw, ensemble);
        } catch (IOException ex) {
            throw new TorrotroException("Error writing file: " + ex.getMessage(), ex);
        }
    }

    /**
     * Builds the whole log in memory before serializing it, and leaves the stream open for the
     * caller to close. Traces are numbered 0, 1, 2 and so on, in the order the set iterates.
     */
    public static void writeEnsemble(OutputStream oStream, Set<Scenario> ensemble) throws IOException {
        XLog log = factory.createLog();
        log.getExtensions().add(XTimeExtension.instance());
        log.getExtensions().add(XConceptExtension.instance());
        log.getExtensions().add(XOrganizationalExtension.instance());

        int count = 0 ;
        for (Scenario run : ensemble) {
            XTrace trace = factory.createTrace();
            // count++ yields the value before incrementing, so the first trace is named "Trace
            // number 0".
            XConceptExtension.instance().assignName(trace, "Trace number " + count++);

            for (BEvent bEvent : run.getEvents()) {
                XEvent xEvent = factory.createEvent();

                XAttributeMap attributes = xEvent.getAttributes();

                // Map data gives one attribute per entry; other data (e.g. a string) is one "data"
                // attribute.
                if (bEvent.getData() instanceof Map) {
                    Map<?, ?> data = (Map<?, ?>) bEvent.getData();
                    for (Map.Entry<?, ?> entry : data.entrySet()) {
                        // Keys are stored by their toString text, so two keys with the same text
                        // end up as one attribute, and the one put later wins.
                        attributes.put(entry.getKey().toString(), dataToXAttribute(entry.getKey().toString(), entry.getValue()));
                    }
                } else if (bEvent.getData() != null) {
                    attributes.put("data", dataToXAttribute("data", bEvent.getData()));
                }
                // The name is assigned after the data attributes, so a data key equal to the
                // concept extension's name key is overwritten by the event name.
                XConceptExtension.instance().assignName(xEvent, bEvent.getName());
                trace.add(xEvent);
            }
            log.add(trace);
        }
        new XesXmlSerializer().serialize(log, oStream);
    }

    /**
     * Replaces any existing file with an empty one and returns a buffered stream to it. The caller
     * owns that stream and must close it.
     */
    public static BufferedOutputStream newOutputStream(Path path) throws IOException {

        createLog();

        File file = path.toFile();
        if (file.exists()) {
            file.delete();
        }
        file.createNewFile();
        return new BufferedOutputStream(new FileOutputStream(file));
    }

    /**
     * Recursively maps one value to an XES attribute named key. Nested values become child
     * attributes. Arrays, lists and sets are keyed by element index ("0", "1", ...), and maps and
     * script objects by entry or property name. Branch order matters: Rhino arrays and sets are
     * tested before the general ScriptableObject branch, which would otherwise treat them as keyed
     * objects.
     */
    private static XAttribute dataToXAttribute(String key, Object data) {
        // Null, whether at the top level or nested, becomes the literal text "null", so the key is
        // still present.
        if (data == null) {
            data = "null";
        }

        if (data instanceof CharSequence) {
            return factory.createAttributeLiteral(key, data.toString(), null);

        } else if (data instanceof Boolean) {

            // Only Boolean gets a typed attribute. Numbers reach the last branch and are written
            // as text, e.g. 3.5 becomes the literal "3.5".
            return factory.createAttributeBoolean(key, (Boolean) data, null);

        } else if (data instanceof NativeArray) {

            // A JavaScript array such as ["a", true] becomes a list whose children are "0" =
            // literal "a" and "1" = boolean true.
            XAttributeList attribute = factory.createAttributeList(key, null);
            int count = 0;
            for (Object element : ((NativeArray) data)) {
                String elementKey = String.valueOf(count++);
                attribute.getAttributes().put(elementKey, dataToXAttribute(elementKey, element));
            }
            return attribute;

        } else if (data instanceof NativeSet) {

            NativeSet ns = (NativeSet) data;
            // The set is first turned into a script array, then copied into an Object[], so the
            // Object[] branch builds the list.
            NativeArray nativeArray = JsonTraceCodecUtils.nativeSetToArray(ns);
            Object[] nativeSetList = Arrays.stream(nativeArray.toArray()).toArray();
            return dataToXAttribute(key, nativeSetList);

        } else if (data instanceof ScriptableObject) {

            XAttributeList attribute = factory.createAttributeList(key, null);
            ScriptableObject sob = (ScriptableObject) data;
            // Only the property ids that getIds reports are written, and each value is read back
            // by that id.
            Object[] ids = sob.getIds();
            for (Object id : ids) {
                attribute.getAttributes().put(id.toString(), dataToXAttribute(id.toString(), sob.get(id)));
            }
            return attribute;

        } else if (data instanceof Object[]) {

            XAttributeList attribute = factory.createAttributeList(key, null);
            Object[] array = (Object[]) data;
            for (int i = 0; i < array.length; i++) {
                String elementKey = String.valueOf(i);
                attribute.getAttributes().put(elementKey, dataToXAttribute(elementKey, array[i]));
            }
            return attribute;

        } else if (data instanceof Map<?, ?>) {

            // Java maps become a container rather than a list, with one child per entry keyed by
            // the entry key's text.
            XAttributeContainer attribute = factory.createAttributeContainer(key, null);
            Map<?, ?> mp = (Map<?, ?>) data;

            mp.forEach((k, v) -> attribute.getAttributes().put(k.toString(),
                    dataToXAttribute(k.toString(), v)));
            return attribute;

        } else if (data instanceof List) {

            XAttributeList attribute = factory.createAttributeList(key, null);
            int count = 0;
            for (Object element : (List<?>) data) {
                String elementKey = String.valueOf(count++);
                attribute.getAttributes().put(elementKey, dataToXAttribute(elementKey, element));
            }
            return attribute;

        } else if (data instanceof Set) {

            // A Java set is copied to an array and reuses the Object[] branch, so element keys
            // follow the set's iteration order.
            Object[] nativeSetList = Arrays.stream(((Set<?>) data).toArray()).toArray();
            return dataToXAttribute(key, nativeSetList);

        } else {
            // Anything else is reduced to its toString text, and the recursion then ends at once
            // in the CharSequence branch.
            return dataToXAttribute(key, data.toString());
        }
    }

    /**
     * Builds and returns an in-memory log of fixed content with the same three extensions as
     * writeEnsemble. It holds traces named "Trace number 0" to "Trace number 2", and each holds
     * ten events that differ only in their timestamps.
     */
    public static XLog createLog() {
        XLog log = factory.createLog();

        log.getExtensions().add(XTimeExtension.instance());
        log.getExtensions().add(XConceptExtension.instance());
        log.getExtensions().add(XOrganizationalExtension.instance());

        // Create three sample traces
        for (int i = 0; i < 3; i++) {
            // Create a trace
            XTrace trace = factory.createTrace();
            XConceptExtension.instance().assignName(trace, "Trace number " + i);

            // Create 10 sample events
            for (int j = 0; j < 10; j++) {
                // Create an event
                XEvent event = factory.createEvent();

                XAttributeMap attributes = event.getAttributes();
                // The literal x carries its own nested literal "test", so an attribute here holds
                // a child attribute.
                XAttributeLiteral x = factory.createAttributeLiteral("x", "abcdefg", null);
                attributes.put(x.getKey(), x);
                x.getAttributes().put("test", factory.createAttributeLiteral("test", "subsub", null));
                XAttributeDiscrete y = factory.createAttributeDiscrete("y", 3, null);
                attributes.put(y.getKey(), y);

                // Assign a timestamp
                XTimeExtension.instance().assignTimestamp(event, new Date(j * 10000));
                XConceptExtension.instance().assignName(event, "myName");
                XOrganizationalExtension.instance().assignResource(event, "myResource");

                // Add the event to the trace
                trace.add(event);
            }

            // Add the trace to the log
            log.add(trace);
        }

        return log;
    }
}
