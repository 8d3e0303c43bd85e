/*
 * Each run copies the shared activeCount and totalBytes into the DownloadItem and projects its
 * total size from the average bytes per segment. It also tracks how long the stall conditions have
 * held. The lastCheck array and the stalled flag belong to the caller, so their values persist
 * between runs. stalled is only ever set here, never cleared.
 */
package app.core;

import android.content.Context;

import com.bumptech.glide.e_2;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

// Copies the shared counters into the download state and estimates its total size.
// lastCheck[0] remembers when the stall conditions first held.
public final class StatsMonitor implements Runnable {
    public final DownloadItem state;
    public final AtomicInteger activeCount;
    public final AtomicLong totalBytes;
    public final long startedAt;
    public final Context context;
    public final long[] lastCheck;
    public final AtomicBoolean stalled;

    public StatsMonitor(DownloadItem state, AtomicInteger activeCount, AtomicLong totalBytes,
                 long startedAt, Context context, long[] lastCheck, AtomicBoolean stalled) {
        this.state = state;
        this.activeCount = activeCount;
        this.totalBytes = totalBytes;
        this.startedAt = startedAt;
        this.context = context;
        this.lastCheck = lastCheck;
        this.stalled = stalled;
    }

    @Override
    public final void run() {
            DownloadItem state = this.state;
            AtomicInteger activeCount = this.activeCount;
            AtomicLong totalBytes = this.totalBytes;
            long startedAt = this.startedAt;
            Context context = this.context;
            long[] lastCheck = this.lastCheck;
            AtomicBoolean stalled = this.stalled;
            state.segmentsDone = activeCount.get();
            long _totalBytes = totalBytes.get();
            state.bytesDone = _totalBytes;
            int _segmentsDone = state.segmentsDone;
            // The projection waits for more than three segments. For example, 8,000,000 bytes over
            // 4 segments with segmentsTotal 20 gives 2,000,000 × 20 = 40,000,000. The division is
            // integer, so any remainder is dropped before multiplying.
            if (_segmentsDone > 3 && state.segmentsTotal > 0) {
                state.totalBytes = (_totalBytes / _segmentsDone) * state.segmentsTotal;
            }
            long now = System.currentTimeMillis();
            // flag a stall once these conditions have held for more than 20 s in a row
            if (state.speed > 0 && state.activeKeys.size() < 3
                    && now - startedAt > 20000L && state.getProgress() < 0.02f
                    && state.lastTickTime < 350000L
                    && e_2.q(context)) {
                // A lastCheck[0] of 0 means no stall window is open. The first qualifying run
                // opens one, and a qualifying run more than 20 s later sets stalled.
                if (lastCheck[0] == 0L) lastCheck[0] = now;
                else if (now - lastCheck[0] > 20000L) stalled.set(true);
            } else {
                // Any run where a condition fails closes the window, so the 20 s must pass without
                // a break.
                lastCheck[0] = 0L;
            }
    }
}
