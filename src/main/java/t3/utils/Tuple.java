package t3.utils;

/**
 * A pair of values.
 */
public class Tuple<A, B> {

    /**
     * Public and mutable, with no equals or hashCode, so tuples compare by identity.
     */
    public A first;
    public B second;

    public Tuple(A first, B second) {
        this.first = first;
        this.second = second;
    }
}
