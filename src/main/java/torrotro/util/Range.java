/*
 * Holds two index bounds. Range(2, 5) contains 2, 3 and 4 but not 5, and any range with from >= to
 * contains nothing.
 */
package torrotro.util;

/**
 * A half-open range of indices, {@code [from, to)}.
 */
public class Range {

    private final int from;
    private final int to;

    public Range(int from, int to) {
        this.from = from;
        this.to = to;
    }

    public boolean contains(int index) {
        return index >= from && index < to;
    }
}
