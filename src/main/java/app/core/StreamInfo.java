/*
 * Holds a stream server, its entries, and creation, update and expiry times.
 */
package app.core;

import java.util.ArrayList;

import stream.StreamServer;

public final class StreamInfo {
    public long createdAt;
    public ArrayList entries;
    public long expiresAt;
    public StreamServer server;
    public long updatedAt;
}
