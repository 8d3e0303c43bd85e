/*
 * Probes one candidate source of a SegmentedDownload and writes the outcome into
 * session.segments[index]. It then wakes any threads waiting on session.lock. An "mp4" source gets
 * a single probe. Other sources load their variants and probe them in order until one returns
 * something other than -1. The outcome is then saved through SpeedProber.
 */
package app.core;

import android.content.Context;
import android.net.Uri;

import androidx.media3.common.util.Assertions;
import androidx.media3.datasource.DataSpec;

import java.util.ArrayList;

public final class ProbeTask implements Runnable {
    public final int index;
    public final SegmentedDownload session;
    public final ArrayList sources;
    public final Context context;
    public final long startTime;
    public final int attempt;
    public final String key;

    public ProbeTask(SegmentedDownload back, int i, ArrayList av, Context ctx,
              long s, int st, String k) {
        this.session = back;
        this.index = i;
        this.sources = av;
        this.context = ctx;
        this.startTime = s;
        this.attempt = st;
        this.key = k;
    }

    @Override
    public final void run() {
        SegmentedDownload session = this.session;
        int index = this.index;
        ArrayList sources = this.sources;
        Context context = this.context;
        long startTime = this.startTime;
        int attempt = this.attempt;
        String key = this.key;
        // index must be valid in both session.segments and sources, or this throws before the try
        // block.
        SegmentState state = session.segments[index];
        TaggedValue item = (TaggedValue) sources.get(index);
        try {
            if ("mp4".equals(item.extra)) {
                Uri uri = Uri.parse(StreamApi.resolveUrl(item.value));
                Assertions.checkStateNotNull(uri, "The uri must be set.");
                long measured = SpeedProber.measureSegment(context,
                        new DataSpec(uri, 0L, 1500000L),
                        session.listeners, 5000L);
                state.startedAt = measured;
                // failed is set true when the probe returned a positive value, and false
                // otherwise.
                state.failed = measured > 0;
            } else {
                // This cached figure for the key and label is passed into loadVariants. If probing
                // fails it is read again below.
                long estimated = SpeedProber.cachedBandwidth(context, key, item.label);
                StreamInfo info = SpeedProber.loadVariants(context, item, startTime, attempt, estimated, 4);
                if (info != null && !info.entries.isEmpty()) {
                    state.lastUpdate = info.createdAt;
                    state.totalBytes = info.updatedAt;
                    state.downloadedBytes = info.expiresAt;
                    // The value from this probe is not kept. Only the variant probes below set the
                    // result.
                    if (info.server != null) {
                        SpeedProber.measureSegment(context, info.server, session.listeners, 4000L);
                    }
                    // try the variants in order until one gives a measurement
                    long measured = -1L;
                    // The loop stops at the first value other than -1, or after the last entry.
                    for (int i = 0; i < info.entries.size() && measured == -1L; ++i) {
                        measured = SpeedProber.measureSegment(context,
                                (DataSpec) info.entries.get(i), session.listeners, 7000L);
                    }
                    state.startedAt = Math.max(0L, measured);
                    // For example, a measured value of -1 with a cached 800 gives failed true and
                    // startedAt 800, while a measured value of 0 gives failed false and startedAt
                    // 0.
                    state.failed = measured > 0
                            || measured == -1L && SpeedProber.cachedBandwidth(context, key, item.label) > 0;
                    if (measured == -1L) {
                        state.startedAt = SpeedProber.cachedBandwidth(context, key, item.label);
                    }
                }
            }
        } catch (Exception e) {
        }
        // A true flag with a positive startedAt records that speed, and a false flag bumps the
        // record. A true flag with startedAt 0 writes nothing.
        if (state.failed && state.startedAt > 0L) {
            SpeedProber.recordSpeed(context, key, item.label, state.startedAt, state.downloadedBytes);
        } else if (!state.failed) {
            SpeedProber.bumpRecord(context, key, item.label);
        }
        // complete is set before notifying, so a waiter woken here finds it already true.
        state.complete = true;
        synchronized (session.lock) {
            session.lock.notifyAll();
        }
    }
}
