/*
 * Stand-in for the Drive v2 parent reference: part of the Drive replacement.
 */
package c3;

public class d_2 {
    String id;

    /** Sets the parent's id. */
    public d_2 r(String id) {
        this.id = id;
        return this;
    }
}
