/*
 * Mutable per-address record of contact times, failures, byte counters and connection state.
 * HostRecencyComparator ranks hosts by lastSeen and firstSeen, and every numeric field starts at
 * zero until it is assigned.
 */
package app.core;

import java.net.InetSocketAddress;

public final class HostRecord {
    public final InetSocketAddress address;
    public long firstAttempt;
    public long firstSeen;
    public long lastSeen;
    public int failures = 0;
    public long sentBytes = 0;
    public long receivedBytes = 0;
    public int connectionState = 0;
    public long startedAt = 0;

    public HostRecord(InetSocketAddress inetSocketAddress) {
        this.address = inetSocketAddress;
    }
}
