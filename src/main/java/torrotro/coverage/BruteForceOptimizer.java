/*
 * A random-search optimizer. It draws a number of random suites of the requested size from the
 * samples and scores each with the ranker. It returns the highest-scoring suite and records the
 * mean score in the shared Statistics object.
 */
package torrotro.coverage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.ToDoubleFunction;

import torrotro.Main;
import torrotro.bprogram.TestPlan;
import torrotro.scenarios.Scenario;

/**
 * Ranks a number of random suites and keeps the best one.
 */
public class BruteForceOptimizer implements OptimizerInterface {

    /** Figures gathered while optimizing. */
    public static class Statistics {
        /** Mean rank of the random suites that were drawn. */
        public double average;

        public Statistics() {
        }
    }

    private final int iterations;
    private final Statistics stats;

    public BruteForceOptimizer(int iterations, Statistics stats) {
        this.iterations = iterations;
        this.stats = stats;
    }

    @Override
    public TestPlan optimize(Set<Scenario> samples, int suiteSize, ToDoubleFunction<Set<Scenario>> ranker) {
        List<Scenario> pool = new ArrayList<>(OptimizerInterface.inStableOrder(samples));
        Set<Scenario> best = null;
        double bestRank = Double.NEGATIVE_INFINITY;
        double sum = 0;
        // At least one suite is drawn, so best is never null and the mean never divides by zero.
        int count = Math.max(1, iterations);
        for (int i = 0; i < count; i++) {
            // partial Fisher-Yates: the first suiteSize places hold a uniform random subset
            for (int j = 0; j < suiteSize; j++) {
                // Assumes suiteSize is at most the pool size. With 5 samples and suiteSize 2,
                // place 0 swaps with any of indices 0..4 and place 1 with any of indices 1..4.
                Collections.swap(pool, j, j + Main.RANDOM_GENERATOR.nextInt(pool.size() - j));
            }
            Set<Scenario> candidate = new LinkedHashSet<>(pool.subList(0, suiteSize));
            double rank = ranker.applyAsDouble(candidate);
            sum += rank;
            // Strict comparison keeps the earliest of equally ranked suites.
            if (best == null || rank > bestRank) {
                best = candidate;
                bestRank = rank;
            }
        }
        stats.average = sum / count;
        return new TestPlan(best);
    }
}
