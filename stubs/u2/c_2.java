/*
 * Stand-in for the byte array content of the Google API client: part of the Drive replacement.
 */
package u2;

public final class c_2 {
    private final byte[] bytes;

    public c_2(String type, byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
