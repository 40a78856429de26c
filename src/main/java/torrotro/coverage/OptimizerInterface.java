/*
 * The common contract of the suite optimizers, plus a helper that gives them a sample order that
 * does not depend on hash codes.
 */
package torrotro.coverage;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.function.ToDoubleFunction;

import torrotro.TorrotroException;
import torrotro.bprogram.TestPlan;
import torrotro.scenarios.Scenario;

/**
 * Picks a test suite of at most {@code suiteSize} scenarios out of a set of samples.
 */
public interface OptimizerInterface {

    /**
     * @param samples distinct sampled scenarios
     * @param suiteSize the maximal number of scenarios in the result
     * @param ranker scores a candidate suite; higher is better
     * @return the chosen suite
     */
    TestPlan optimize(Set<Scenario> samples, int suiteSize, ToDoubleFunction<Set<Scenario>> ranker) throws TorrotroException;

    /**
     * The samples in a fixed order that does not depend on hash codes, so a seeded random
     * generator picks the same suite on every run.
     */
    static List<Scenario> inStableOrder(Set<Scenario> samples) {
        // Copies into a new list, leaving the caller's set untouched.
        List<Scenario> list = new ArrayList<>(samples);
        // Sorts by the text of each scenario's events; List.sort is stable, so scenarios with
        // equal text keep the set's iteration order.
        list.sort(Comparator.comparing((Scenario s) -> s.getEvents().toString()));
        return list;
    }
}
