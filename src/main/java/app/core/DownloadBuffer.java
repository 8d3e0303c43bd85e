/*
 * Mutable state for a download: a cached payload, a list of chunks, an insertion-ordered set of
 * pending keys, and read and write positions. Nothing here keeps these consistent with each other.
 */
package app.core;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashSet;

public final class DownloadBuffer {
    public CachedPayload buffer;
    public final ArrayList<PeerPacket> chunks = new ArrayList<>();
    public final LinkedHashSet<InetSocketAddress> pendingKeys = new LinkedHashSet<>();
    public int readPos;
    public int writePos;
}
