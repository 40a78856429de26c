/*
 * An event selection strategy that narrows the selectable events to those of maximal priority. It
 * then picks one of them uniformly at random from a deterministic ordering.
 */
package torrotro.bprogram;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgramSyncSnapshot;
import il.ac.bgu.cs.bp.bpjs.model.eventselection.EventSelectionResult;
import il.ac.bgu.cs.bp.bpjs.model.eventselection.SimpleEventSelectionStrategy;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.ToIntFunction;
import java.util.stream.Collectors;

import torrotro.Main;

/**
 * Selects among the requested, non-blocked events only those of the highest priority, as given by the prioritizer.
 * The choice among them is random, drawn from {@link Main#RANDOM_GENERATOR}, so a seeded run repeats.
 */
public class PrioritizedEventsESS extends SimpleEventSelectionStrategy {

    /**
     * By default every event scores 0, so nothing is filtered out and only the random choice
     * differs from the parent.
     */
    private ToIntFunction<BEvent> prioritizer = e -> 0;

    public void setPrioritizer(ToIntFunction<BEvent> prioritizer) {
        this.prioritizer = prioritizer;
    }

    @Override
    public Set<BEvent> selectableEvents(BProgramSyncSnapshot bpss) {
        Set<BEvent> selectable = super.selectableEvents(bpss);
        // An empty or single-event set needs no filtering, and max() on an empty stream would have
        // no value.
        if (selectable.size() < 2) {
            return selectable;
        }
        int top = selectable.stream().mapToInt(prioritizer).max().getAsInt();
        // For priorities a=2, b=2 and c=0, top is 2 and the result is {a, b}.
        return selectable.stream().filter(e -> prioritizer.applyAsInt(e) == top).collect(Collectors.toSet());
    }

    @Override
    public Optional<EventSelectionResult> select(BProgramSyncSnapshot bpss, Set<BEvent> selectableEvents) {
        if (selectableEvents.isEmpty()) {
            return Optional.empty();
        }
        // A fixed order, so the same seed picks the same event.
        List<BEvent> events = new ArrayList<>(selectableEvents);
        events.sort(Comparator.comparing(BEvent::toString));
        BEvent chosen = events.get(Main.RANDOM_GENERATOR.nextInt(events.size()));
        // Passing only the chosen event makes the parent's selection return that event.
        return super.select(bpss, Set.of(chosen));
    }
}
