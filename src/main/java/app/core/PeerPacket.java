/*
 * Holds a peer's socket address, which is fixed, together with mutable payload, reply buffer,
 * retry count and last-seen time.
 */
package app.core;

import java.net.InetSocketAddress;

public final class PeerPacket {
    public final InetSocketAddress address;
    public byte[] payload;
    public byte[] replyBuffer;
    public int retryCount;
    public long lastSeen;

    public PeerPacket(InetSocketAddress addr, byte[] data) {
        this.address = addr;
        this.payload = data;
    }
}
