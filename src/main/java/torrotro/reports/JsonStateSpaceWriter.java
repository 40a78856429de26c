/*
 * Serializes a BProgramStateSpace to JSON with a gson JsonWriter: a header object, then a nodes
 * array holding each snapshot's hot and valid flags plus one sync statement per b-thread, then an
 * edges array linking node ids with the event that labels each edge. Node ids are "n" followed by
 * space.idOf, and nodes and edges both use it, so edge endpoints match node entries. Event data
 * passes through JsonTraceCodec.dataToJson and then addValue, which maps the result onto JSON
 * primitives. Inside the stream lambdas, IOException is logged and rethrown as
 * UncheckedIOException.
 */
package torrotro.reports;

import com.google.gson.stream.JsonWriter;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgram;
import il.ac.bgu.cs.bp.bpjs.model.BProgramSyncSnapshot;
import il.ac.bgu.cs.bp.bpjs.model.BThreadSyncSnapshot;
import il.ac.bgu.cs.bp.bpjs.model.SyncStatement;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.Set;

import org.mozilla.javascript.Scriptable;

import torrotro.Main;
import torrotro.runsourceio.JsonTraceCodec;
import torrotro.runsourceio.JsonTraceCodecUtils;
import torrotro.spacegraph.BEventEdge;
import torrotro.spacegraph.BProgramStateSpace;
import torrotro.spacegraph.BpssNode;
import torrotro.spacegraph.StateSpaceEdge;
import torrotro.spacegraph.StateSpaceNode;

public class JsonStateSpaceWriter implements BProgramStateSpaceWriter {

    private final JsonTraceCodec jCodec;

    public static final String JSON_VERSION = "0.5.0";

    public JsonStateSpaceWriter(BProgram bprog) {
        jCodec = new JsonTraceCodec(bprog);
    }

    @Override
    public void write(BProgramStateSpace space, BufferedWriter out) throws IOException {
        // Closing the JsonWriter at the end of this block also closes the BufferedWriter passed
        // in, so callers cannot write to it afterwards.
        try (JsonWriter jsonWriter = new JsonWriter(out)) {
            jsonWriter.beginObject();
            jsonWriter.name("version").value(JSON_VERSION);
            jsonWriter.name("start").value("n" + space.idOf(space.getStartNode()));
            // LocalDateTime carries no zone, so the timestamp has no offset.
            jsonWriter.name("runDate").value(DateTimeFormatter.ISO_DATE_TIME.format(LocalDateTime.now()));
            // Written as the fixed value -1 rather than computed from the space.
            jsonWriter.name("pathCount").value(-1L);
            jsonWriter.name("nodes");
            addNodes(space, jsonWriter);
            jsonWriter.name("edges");
            addEdges(space, jsonWriter);
            jsonWriter.endObject();
        }
    }

    private void addNodes(BProgramStateSpace space, JsonWriter writer) throws IOException {
        writer.beginArray();
        space.getNodes().stream().forEach(spaceNode -> {
            BpssNode node = (BpssNode) spaceNode;
            BProgramSyncSnapshot bpss = node.getBpss();
            // The forEach lambda cannot throw the checked IOException, so a failure is logged and
            // rethrown unchecked, which stops the write.
            try {
                writer.beginObject();
                writer.name("id").value("n" + space.idOf(node));
                writer.name("hot").value(bpss.isHot());
                writer.name("valid").value(bpss.isStateValid());
                writer.name("statements");
                addStatements(writer, bpss);
                writer.endObject();
            } catch (IOException e) {
            	Main.log.error(String.format("Failed to write node: %s to json", bpss)).logError(e);
                throw new UncheckedIOException(e);
            }
        });
        writer.endArray();
    }

    /**
     * Any IOException here is logged and rethrown unchanged; addNodes then catches it, logs it
     * again and wraps it, so one failure produces two log entries.
     */
    private void addStatements(JsonWriter writer, BProgramSyncSnapshot bpss) throws IOException {
        writer.beginArray();
        for (BThreadSyncSnapshot btss : bpss.getBThreadSnapshots()) {
            SyncStatement syst = btss.getSyncStatement();
            try {
                writer.beginObject();
                writer.name("name").value(btss.getName());
                writer.name("isHot").value(syst.isHot());
                writer.name("requests");
                writer.beginArray();
                // Each requested event is encoded on its own, while waitFor, block and interrupt
                // are each encoded as one whole value.
                for (BEvent request : syst.getRequest()) {
                    addValue(writer, jCodec.dataToJson(request));
                }
                writer.endArray();
                writer.name("waitFor");
                addValue(writer, jCodec.dataToJson(syst.getWaitFor()));
                writer.name("block");
                addValue(writer, jCodec.dataToJson(syst.getBlock()));
                writer.name("interrupt");
                addValue(writer, jCodec.dataToJson(syst.getInterrupt()));
                writer.endObject();
            } catch (IOException e) {
            	Main.log.error(String.format("Failed to write statements: %s to json", btss)).logError(e);
                throw e;
            }
        }
        writer.endArray();
    }

    private void addEdges(BProgramStateSpace space, JsonWriter writer) throws IOException {
        writer.beginArray();
        // One JSON object is written per outgoing edge of every node, so a node without outgoing
        // edges contributes nothing.
        space.getNodes().stream().forEach(from -> {
            String fromId = "n" + space.idOf(from);
            Set<StateSpaceEdge> outEdges = space.getOutgoingEdges(from);
            outEdges.forEach(edge -> {
                StateSpaceNode to = edge.getDest();
                String toId = "n" + space.idOf(to);
                // Holds at most one event; for an edge that is not a BEventEdge it stays empty and
                // an empty events array is written.
                Set<BEvent> evts = new HashSet<>();
                if (edge instanceof BEventEdge) {
                    evts.add(((BEventEdge) edge).getBEvent());
                }
                try {
                    writer.beginObject();
                    writer.name("source").value(fromId);
                    writer.name("target").value(toId);
                    writer.name("events");
                    addEvents(writer, evts);
                    writer.endObject();
                } catch (IOException e) {
                	Main.log.error(String.format("Failed to write edge: (%s, %s) to json", fromId, toId)).logError(e);
                    throw new UncheckedIOException(e);
                }
            });
        });
        writer.endArray();
    }

    private void addEvents(JsonWriter writer, Set<BEvent> bEvents) throws IOException {
        writer.beginArray();
        bEvents.stream().forEach(bEvent -> {
            try {
                writer.beginObject();
                writer.name("name").value(bEvent.getName());
                final Object bEventData = bEvent.getData();
                // The data key is omitted entirely when the event has no data.
                if (bEventData != null) {
                    writer.name("data");
                    // JavaScript objects are stringified with the script engine and written as a
                    // JSON string, so their JSON text appears quoted inside this document rather
                    // than nested.
                    if (bEventData instanceof Scriptable)
                        writer.value(JsonTraceCodecUtils.stringifyToJsonUsingJavascript(bEventData));
                    else
                        addValue(writer, jCodec.dataToJson(bEventData));
                }
                writer.endObject();
            } catch (IOException e) {
            	Main.log.error(String.format("Failed to write Bevent: %s", bEvent)).logError(e);
                throw new UncheckedIOException(e);
            }
        });
        writer.endArray();
    }

    private void addValue(JsonWriter wrt, Object value) throws IOException {
        if (value == null) {
            // The cast selects the value(String) overload, which gson writes as JSON null.
            wrt.value((String) null);
            return;
        }

        if (value instanceof Number) {
            wrt.value((Number) value);
            return;
        }

        if (value instanceof String) {
            wrt.value((String) value);
            return;
        }

        if (value instanceof Boolean) {
            wrt.value((Boolean) value);
            return;
        }
        // Any other type becomes its toString text as a JSON string; an Integer 5 is written as
        // the number 5, but a list would be written as its quoted text.
        wrt.value(value.toString());
    }
}
