/*
 * Turns each trace reported by the verifier into a scenario of its events, puts it on the queue
 * the file writer reads, and counts it in the shared counter.
 */
package torrotro.runmodes;

import il.ac.bgu.cs.bp.bpjs.analysis.ExecutionTrace;
import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import torrotro.scenarios.Scenario;

/**
 * Copies the events of a trace found by the verifier into a scenario, and puts it on the queue
 * the file writer reads.
 */
class TraceEnqueuer {

    private final AtomicInteger counter;
    private final BlockingQueue<Scenario> queue;

    TraceEnqueuer(AtomicInteger counter, BlockingQueue<Scenario> queue) {
        this.counter = counter;
        this.queue = queue;
    }

    /**
     * Nodes with no event are dropped, so a trace of n nodes gives at most n events.
     */
    void enqueue(ExecutionTrace et) {
        // copied now: the verifier keeps changing the trace as its search goes on
        List<BEvent> events = et.getNodes().stream()
                .map(n -> n.getEvent())
                .flatMap(Optional::stream)
                .collect(Collectors.toList());
        try {
            // put blocks while the queue is full, so the verifier waits until the writer takes a
            // scenario.
            queue.put(new Scenario(events));
            // Counted only after the scenario is on the queue, so the counter never runs ahead of
            // what was queued.
            counter.incrementAndGet();
        } catch (InterruptedException e) {
            // Restores the interrupt flag before rethrowing unchecked, so code up the stack can
            // still see the interruption.
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
    }
}
