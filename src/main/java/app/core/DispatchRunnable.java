/*
 * Runs one of two deferred actions chosen by mode, reading target, index and extra differently
 * in each: a mirror speed measurement or a quality-picker refresh.
 */
package app.core;

import android.widget.LinearLayout;

import java.util.concurrent.ConcurrentHashMap;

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
                sheet.configuredQuality = this.index;
                sheet.renderQualities((LinearLayout) this.extra);
                sheet.renderSpaceInfo();
                return;
        }
    }
}
