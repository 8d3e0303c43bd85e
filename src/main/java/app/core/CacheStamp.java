/*
 * Timestamps and a hit count for one cache entry; freshness depends only on createdAt (the write
 * time), measured against the wall clock.
 */
package app.core;

public final class CacheStamp {
    public long createdAt,
            firstSeen,
            lastSeen;
    public int hits;

    /** True for 48 hours after createdAt. */
    public boolean isFresh() { return System.currentTimeMillis() - createdAt < 172800000L; }
}
