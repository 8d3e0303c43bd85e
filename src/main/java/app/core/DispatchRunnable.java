/*
 * Runs one of three deferred actions chosen by mode, reading target, index and extra differently
 * in each: a mirror speed measurement, a quality-picker refresh, or an event fan-out to a set of
 * subscribers.
 */
package app.core;

import android.widget.LinearLayout;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public final class DispatchRunnable implements Runnable {
    public final int mode;
    public final Object target;
    public final int index;
    public final Object extra;

    public DispatchRunnable(Object target, int index, Object extra, int mode) {
        this.mode = mode;
        this.target = target;
        this.index = index;
        this.extra = extra;
    }

    public final void run() {
        switch (this.mode) {
            case 0:
                SourceConfig base = (SourceConfig) this.target;
                int c = this.index;
                long s = 0;
                try {
                    // A failed measurement is stored as 0 rather than skipped, so every mirror
                    // gets an entry in both maps.
                    s = DownloadUtils.measureSpeed(base, c);
                } catch (Exception ignored) {
                }
                ((ConcurrentHashMap) this.extra).put(base.name, Long.valueOf(s));
                DownloadUtils.speedCache.put(base.url, s);
                return;
            case 1:
                DownloadSheet sheet = (DownloadSheet) this.target;
                // The selection is stored before both re-renders so that they draw the new choice.
                sheet.selectedQuality = this.index;
                sheet.renderQualities((LinearLayout) this.extra);
                sheet.renderSpaceInfo();
                return;
            default:
                // Iterating a CopyOnWriteArraySet walks a snapshot, so subscribers added or
                // removed during accept do not disturb this loop. Released subscribers are
                // skipped, and an index of -1 records no event id.
                for (events.ListenerRecord sub : (CopyOnWriteArraySet<events.ListenerRecord>) this.target) {
                    if (!sub.released) {
                        int evtId = this.index;
                        if (evtId != -1) {
                            sub.flags.add(evtId);
                        }
                        sub.invoked = true;
                        ((events.Consumer2) this.extra).accept(sub.listener);
                    }
                }
                return;
        }
    }
}
