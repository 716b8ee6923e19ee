/*
 * Bundles three values so that one method can return them together; equality is Object identity.
 */
package ua.minevan.DsLib.Utils;

/**
 * A triple of values; the fields are public and may be reassigned.
 */
public class Three<A, B, C> {
    public A first;
    public B second;
    public C third;

    public Three(A first, B second, C third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
