/*
 * A set-cover optimizer driven by goals the model defines in JavaScript. It scores every sample
 * against every goal once, storing the results in per-sample bit sets. It then repeatedly builds a
 * greedy suite, prunes it and keeps the best, stopping early on the configured halt conditions.
 * Each JavaScript call runs inside its own entered Rhino context, and suiteSize only caps the
 * greedy phase.
 */
package torrotro.coverage;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.eventsets.EventSet;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.ToDoubleFunction;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

import torrotro.Main;
import torrotro.TorrotroException;
import torrotro.bprogram.TestPlan;
import torrotro.configs.Config;
import torrotro.configs.RunOptions;
import torrotro.scenarios.Scenario;

/**
 * Picks a suite that covers as many goals as possible. The model's goals function
 * ({@code ensemble.goals.function}, default {@code makeGoals}) returns an array of goals. A goal is
 * either a function, called with a scenario's events (an array of events) and covered when it
 * returns true, or an event set (an event, or e.g. {@code bp.EventSet("x", e => ...)}), covered by a
 * scenario that holds an event of that set. The ranking function is not used.
 * <p>
 * Each generation attempt builds a suite greedily (the scenario adding the most uncovered goals
 * first, ties broken at random), then tries to drop redundant scenarios. The best suite (most goals,
 * then fewest scenarios) wins. Attempts stop early when the covered fraction reaches
 * {@code halt-condition.threshold}, after {@code halt-condition.timeout} seconds, or after
 * {@code halt-condition.stability} attempts without improvement.
 */
public class GoalsOptimizer implements OptimizerInterface {

    /**
     * The scope in which the goals function is looked up and in which goals are called.
     */
    private final Scriptable scope;
    private final String goalsFunctionName;
    private final int attempts;
    private final int minimizationAttempts;
    /**
     * Each halt condition is null when not configured, which switches that check off.
     */
    private final Double threshold;
    private final Long timeout;
    private final Integer stability;

    public GoalsOptimizer(Scriptable scope, RunOptions opt) {
        this.scope = scope;
        goalsFunctionName = opt.get(Config.Keys.GOALS_FUNCTION, String.class);
        // attempts is the number of suites to generate; minimizationAttempts is the number of
        // pruning passes run on each.
        attempts = opt.get(Config.Keys.GOALS_GENERATION_SELECTION_COUNT, Number.class).intValue();
        minimizationAttempts = opt.get(Config.Keys.GOALS_NON_MINIMAL_SUITE, Number.class).intValue();
        threshold = opt.getOptional(Config.Keys.HALT_CONDITION_THRESHOLD, Number.class).map(Number::doubleValue).orElse(null);
        timeout = opt.getOptional(Config.Keys.HALT_CONDITION_TIMEOUT, Number.class).map(Number::longValue).orElse(null);
        stability = opt.getOptional(Config.Keys.HALT_CONDITION_STABILITY, Number.class).map(Number::intValue).orElse(null);
    }

    @Override
    public TestPlan optimize(Set<Scenario> samples, int suiteSize, ToDoubleFunction<Set<Scenario>> ranker) throws TorrotroException {
        List<Scenario> pool = OptimizerInterface.inStableOrder(samples);
        List<Object> goals = makeGoals();
        // coverage.get(i) holds the goals covered by pool.get(i); bit g stands for goals.get(g).
        List<BitSet> coverage = new ArrayList<>(pool.size());
        // The union of all samples' coverage: the most any suite could reach.
        BitSet coverable = new BitSet();
        for (Scenario s : pool) {
            BitSet c = covered(s, goals);
            coverage.add(c);
            coverable.or(c);
        }
        Main.log.info(String.format("%d goals, %d of them covered by the samples.", goals.size(), coverable.cardinality()));

        List<Integer> best = null;
        int bestCount = -1;
        int sinceImprovement = 0;
        Instant start = Instant.now();
        // At least one attempt runs, so best is set before it is read below.
        for (int attempt = 0; attempt < Math.max(1, attempts); attempt++) {
            List<Integer> suite = greedySuite(coverage, suiteSize);
            for (int m = 0; m < minimizationAttempts; m++) {
                minimize(suite, coverage);
            }
            int count = union(suite, coverage).cardinality();
            // bestCount starts at -1, so the first attempt always wins and best.size() is read
            // only once best exists; later ties go to the smaller suite.
            if (count > bestCount || (count == bestCount && suite.size() < best.size())) {
                best = suite;
                bestCount = count;
                sinceImprovement = 0;
            } else {
                sinceImprovement++;
            }
            // For threshold 0.9 and 20 goals, the loop stops once the best suite covers 18 goals.
            // The threshold is skipped when there are no goals, and the timeout counts whole
            // seconds since the first attempt.
            if ((threshold != null && !goals.isEmpty() && bestCount >= threshold * goals.size())
                    || (timeout != null && Duration.between(start, Instant.now()).getSeconds() >= timeout)
                    || (stability != null && sinceImprovement >= stability)) {
                break;
            }
        }
        Main.log.info(String.format("GoalsOptimizer covered %d of %d goals with %d scenarios.", bestCount, goals.size(), best.size()));
        Set<Scenario> out = new LinkedHashSet<>();
        best.forEach(i -> out.add(pool.get(i)));
        return new TestPlan(out);
    }

    private List<Object> makeGoals() throws TorrotroException {
        // A missing name yields a value that is not a Function, so it reaches the error below.
        Object fct = scope.get(goalsFunctionName, scope);
        if (!(fct instanceof Function)) {
            throw new TorrotroException("Could not find goals function called: " + goalsFunctionName);
        }
        Context cx = Context.enter();
        try {
            Object res = ((Function) fct).call(cx, scope, scope, new Object[0]);
            // A JavaScript array is a Collection.
            if (res instanceof Collection) {
                return new ArrayList<>((Collection<?>) res);
            } else if (res instanceof Object[]) {
                return List.of((Object[]) res);
            }
            throw new TorrotroException("Goals function " + goalsFunctionName + " should return an array of goals, got: " + res);
        } finally {
            // Exiting in finally keeps enter and exit paired, even when the call throws.
            Context.exit();
        }
    }

    /**
     * Scores one scenario against every goal; bit g of the result is set when goal g is covered.
     */
    private BitSet covered(Scenario s, List<Object> goals) throws TorrotroException {
        BitSet out = new BitSet(goals.size());
        Context cx = Context.enter();
        try {
            // The whole event list goes to each goal function as one array argument.
            Object[] events = s.getEvents().toArray();
            for (int g = 0; g < goals.size(); g++) {
                Object goal = goals.get(g);
                boolean hit;
                if (goal instanceof EventSet) {
                    // An event-set goal is covered when any event of the scenario belongs to the
                    // set.
                    hit = s.getEvents().stream().anyMatch(((EventSet) goal)::contains);
                } else if (goal instanceof Function) {
                    // A function goal's result is converted with JavaScript truthiness, so e.g. a
                    // non-empty string counts as covered.
                    hit = Context.toBoolean(((Function) goal).call(cx, scope, scope, new Object[]{events}));
                } else {
                    throw new TorrotroException("A goal must be a function or an event set, got: " + goal);
                }
                out.set(g, hit);
            }
        } finally {
            Context.exit();
        }
        return out;
    }

    /**
     * Builds one suite greedily until suiteSize is reached or no scenario adds a goal. The result
     * may be shorter than suiteSize, and is empty when no sample covers any goal.
     */
    private static List<Integer> greedySuite(List<BitSet> coverage, int suiteSize) {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < coverage.size(); i++) order.add(i);
        // Shuffling decides ties: the strict comparison below keeps the first best scenario in
        // this order.
        Collections.shuffle(order, Main.RANDOM_GENERATOR);
        List<Integer> suite = new ArrayList<>();
        BitSet covered = new BitSet();
        while (suite.size() < suiteSize) {
            int pick = -1;
            int pickGain = 0;
            for (int i : order) {
                BitSet gain = (BitSet) coverage.get(i).clone();
                gain.andNot(covered);
                // E.g. with coverage A={0,1}, B={1,2} and C={2}: A or B is picked first with gain
                // 2, then a scenario covering the goal still missing, then nothing adds a goal and
                // the loop ends.
                if (gain.cardinality() > pickGain) {
                    pick = i;
                    pickGain = gain.cardinality();
                }
            }
            if (pick < 0) {
                break;
            }
            suite.add(pick);
            // Removes by value, not by position, since pick is a pool index.
            order.remove(Integer.valueOf(pick));
            covered.or(coverage.get(pick));
        }
        return suite;
    }

    /** Drops, in random order, scenarios whose goals the rest of the suite covers. */
    private static void minimize(List<Integer> suite, List<BitSet> coverage) {
        List<Integer> order = new ArrayList<>(suite);
        Collections.shuffle(order, Main.RANDOM_GENERATOR);
        // The target stays the suite's original coverage, so a scenario is dropped only when
        // losing it loses no goal.
        int total = union(suite, coverage).cardinality();
        for (Integer i : order) {
            List<Integer> without = new ArrayList<>(suite);
            without.remove(i);
            // At least one scenario is always kept, even when the suite covers no goals.
            if (!without.isEmpty() && union(without, coverage).cardinality() == total) {
                suite.remove(i);
            }
        }
    }

    /**
     * The goals a suite covers: the OR of its members' bit sets; an empty suite covers nothing.
     */
    private static BitSet union(List<Integer> suite, List<BitSet> coverage) {
        BitSet out = new BitSet();
        suite.forEach(i -> out.or(coverage.get(i)));
        return out;
    }
}
