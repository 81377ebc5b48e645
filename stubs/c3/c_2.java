/*
 * Stand-in for the Drive v2 file list: part of the Drive replacement.
 */
package c3;

import java.util.List;

public class c_2 {
    private final List<b_2> items;

    c_2(List<b_2> items) {
        this.items = items;
    }

    /** The files found. */
    public List<b_2> o() {
        return items;
    }
}
