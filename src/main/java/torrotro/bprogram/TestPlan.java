/*
 * Holds a test plan as a set of scenarios, so duplicate scenarios collapse; equality and hashing
 * follow the scenario set.
 */
package torrotro.bprogram;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import torrotro.scenarios.Scenario;

public class TestPlan {

    private final Set<Scenario> traces;

    public TestPlan() {
        this.traces = new HashSet<>();
    }

    public TestPlan(List<Scenario> tracesList) {
        this.traces = new HashSet<>(tracesList);
    }

    public TestPlan(Set<Scenario> traces) {
        // The given set is kept as the backing set, so later changes to it show in this plan.
        this.traces = traces;
    }

    public Set<Scenario> getTraces() {
        return traces;
    }

    public void addTrace(Scenario trace) {
        traces.add(trace);
    }

    public int getSize() {
        return traces.size();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TestPlan)) {
            return false;
        }

        TestPlan otherTestPlan = (TestPlan) other;

        // The size check is only a shortcut; the set comparison decides.
        if (getSize() != otherTestPlan.getSize()) {
            return false;
        }

        return getTraces().equals(otherTestPlan.getTraces());
    }

    @Override
    public int hashCode() {
        // XOR of element hashes does not depend on iteration order, so equal sets hash alike.
        return getTraces().stream().map(Object::hashCode).reduce(0, (acc, x) -> acc ^ x);

    }

}
