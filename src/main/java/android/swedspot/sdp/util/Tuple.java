package android.swedspot.sdp.util;

/**
 * An immutable pair of two values.
 */
public final class Tuple<A, B> {
    private final A first;
    private final B second;

    public Tuple(A first, B second) {
        this.first = first;
        this.second = second;
    }

    /**
     * @return the first value
     */
    public A getFirst() {
        return first;
    }

    /**
     * @return the second value
     */
    public B getSecond() {
        return second;
    }
}
