/*
 * Bundles two values so that one method can return both; equality is Object identity.
 */
package ua.minevan.DsLib.Utils;

/**
 * A pair of values; the fields are public and may be reassigned.
 */
public class Two<A, B> {
    public A first;
    public B second;

    public Two(A first, B second) {
        this.first = first;
        this.second = second;
    }
}
