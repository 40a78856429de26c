/*
 * Rebuilds a replayable Scenario from stored event rows: each entry's JSON text is parsed, decoded
 * into a BEvent by a JsonTraceCodec bound to the given BProgram, and collected in input order.
 */
package torrotro.reports.reporterV2.db;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgram;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import torrotro.TorrotroException;
import torrotro.runsourceio.JsonTraceCodec;
import torrotro.scenarios.Scenario;

public class DbTraceDecoder {
    public static Scenario convertToTrace(List<EventSelectionEntry> runEvents, BProgram aBprog) throws TorrotroException {
        List<BEvent> events = new ArrayList<>();
        JsonTraceCodec codec = new JsonTraceCodec(aBprog);
        for (EventSelectionEntry event : runEvents) {
            try {
                var jsonEvt = new JSONObject(event.getEventDataJson());
                var bEvent = codec.jsonToEvent(jsonEvt);
                events.add(bEvent);
            } catch (IOException | ClassNotFoundException e) {
                throw new TorrotroException("Event conversion failed: " + e.getMessage());
            }
        }
        return new Scenario(events);
    }
}
