/*
 * Shared state of one multi-URL download: segments[i] is a fresh SegmentState for urls.get(i),
 * next to listeners, a lock object and the active segment index.
 */
package app.core;

import androidx.media3.datasource.cache.CacheWriter;

import java.util.ArrayList;

public final class SegmentedDownload {
    public final ArrayList urls;
    public final SegmentState[] segments;
    /**
     * Read from elapsedRealtime, so it is a monotonic clock value and not wall time.
     */
    public final long startedAt = android.os.SystemClock.elapsedRealtime();
    public final ArrayList<CacheWriter> listeners = new ArrayList<>();
    public final Object lock = new Object();
    public volatile int activeIndex = -1;

    public SegmentedDownload(ArrayList urls) {
        this.urls = urls;
        this.segments = new SegmentState[urls.size()];
        for (int i = 0; i < segments.length; i++) segments[i] = new SegmentState();
    }
}
