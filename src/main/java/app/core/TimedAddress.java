/*
 * Pairs a host name with a socket address and records the wall-clock millisecond time of creation.
 */
package app.core;

import java.net.InetSocketAddress;

public final class TimedAddress {
    public final String host;
    public final InetSocketAddress address;
    public final long createdAt = System.currentTimeMillis();

    public TimedAddress(String host, InetSocketAddress address) {
        this.host = host;
        this.address = address;
    }
}
