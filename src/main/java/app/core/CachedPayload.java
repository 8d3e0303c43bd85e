/*
 * Groups a byte payload with a timestamp and a checksum. The arrays are stored as passed, not
 * copied.
 */
package app.core;

public final class CachedPayload {
    public final byte[] payload;
    public final long timestamp;
    public final byte[] checksum;
    public CachedPayload(byte[] p, long t, byte[] h) {
        this.payload = p;
        this.timestamp = t;
        this.checksum = h;
    }
}
