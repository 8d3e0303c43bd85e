/*
 * A worker job picked by mode. 2: the download sheet's server test; every copy of the chosen
 * language is measured at once (DispatchRunnable mode 0, at the preferred height) and the result
 * is the map of copy name to speed in bytes/s, 0 for a copy that failed. Waits at most 20 s.
 */
package app.task;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import app.core.DispatchRunnable;
import app.core.PlaybackSource;
import app.core.SourceConfig;
import app.core.ThrowingCallable;

public final class SourceTask implements ThrowingCallable {
    public final int prefHeight;
    public final int mode;
    public final PlaybackSource selection;

    public SourceTask(int prefHeight, int mode, PlaybackSource selection) {
        this.prefHeight = prefHeight;
        this.mode = mode;
        this.selection = selection;
    }

    @Override
    public final Object run() throws Exception {
        ConcurrentHashMap<String, Long> speeds = new ConcurrentHashMap<>();
        ArrayList<SourceConfig> mirrors = (ArrayList<SourceConfig>) selection.segments;
        ExecutorService pool = Executors.newFixedThreadPool(Math.max(1, Math.min(6, mirrors.size())));
        for (SourceConfig src : mirrors) pool.execute(new DispatchRunnable(src, prefHeight, speeds, 0));
        pool.shutdown();
        pool.awaitTermination(20, TimeUnit.SECONDS);
        pool.shutdownNow();
        return speeds;
    }
}
