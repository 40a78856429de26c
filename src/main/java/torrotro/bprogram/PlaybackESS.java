/*
 * Event selection strategy that replays a fixed scenario. Each select call returns the scenario's
 * next event and advances eventIdx, ignoring what the b-program requests or blocks. Once the
 * scenario is used up, no event is offered.
 */
package torrotro.bprogram;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgramSyncSnapshot;
import il.ac.bgu.cs.bp.bpjs.model.eventselection.EventSelectionResult;
import il.ac.bgu.cs.bp.bpjs.model.eventselection.EventSelectionStrategy;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;

import torrotro.scenarios.Scenario;

/**
 * Represents a list of predefined trace of events (to playback)
 */
public class PlaybackESS implements EventSelectionStrategy {

    private final Scenario trace;
    private int eventIdx = 0;

    public PlaybackESS(Scenario trace) {
        this.trace = trace;
    }

    @Override
    public Set<BEvent> selectableEvents(BProgramSyncSnapshot bpss) {
        // Only select advances eventIdx, so repeated calls here keep offering the same event.
        return eventIdx < trace.getLength() ? Collections.singleton(trace.getEvents().get(eventIdx)) : Collections.emptySet();
    }

    @Override
    public Optional<EventSelectionResult> select(BProgramSyncSnapshot bpss, Set<BEvent> selectableEvents) {
        return eventIdx<trace.getLength() ? 
                Optional.of(new EventSelectionResult(trace.getEvents().get(eventIdx++), Collections.emptySet())) : Optional.empty();
    }
}
