/*
 * Holds three mutable public values of independent types, first set by the constructor.
 */
package t3.utils;

/**
 * Three values.
 */
public class Triple<A, B, C> {

    public A first;
    public B second;
    public C third;

    public Triple(A first, B second, C third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
