/*
 * Stand-in for the Drive v2 about resource: part of the Drive replacement.
 */
package c3;

public class a_2 {
    private final Long quotaBytesTotal;
    private final Long quotaBytesUsed;

    a_2(long quotaBytesTotal, long quotaBytesUsed) {
        this.quotaBytesTotal = quotaBytesTotal;
        this.quotaBytesUsed = quotaBytesUsed;
    }

    /** The quota limit in bytes. */
    public Long o() {
        return quotaBytesTotal;
    }

    /** The bytes in use. */
    public Long r() {
        return quotaBytesUsed;
    }
}
