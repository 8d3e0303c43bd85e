/*
 * Progress flags and counters for one segment; every field is volatile, so each single read or
 * write is seen across threads.
 */
package app.core;

public final class SegmentState {
     public volatile boolean complete, failed;
     public volatile long totalBytes, downloadedBytes, lastUpdate, startedAt;
}
