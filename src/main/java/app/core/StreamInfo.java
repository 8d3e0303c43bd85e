/*
 * Holds a stream server, its entries, and creation, update and expiry times.
 */
package app.core;

import java.util.ArrayList;

import androidx.media3.datasource.DataSpec;

public final class StreamInfo {
    public long createdAt;
    public ArrayList entries;
    public long expiresAt;
    public DataSpec server;
    public long updatedAt;
}
