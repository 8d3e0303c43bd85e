/*
 * A signed mutable DHT item: its value, sequence number and signature. The arrays are stored as
 * passed, not copied.
 */
package app.core;

public final class CachedPayload {
    public final byte[] value;
    public final long seq;
    public final byte[] signature;
    public CachedPayload(byte[] p, long t, byte[] h) {
        this.value = p;
        this.seq = t;
        this.signature = h;
    }
}
