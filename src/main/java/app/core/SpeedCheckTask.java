/*
 * Runnable with two unrelated jobs picked by the constructor: probing candidate servers until one
 * is fast enough, or updating a download progress bar and its label. The probing mode walks the
 * list in order, measures each entry through SpeedProber, stores the outcome, and posts exactly
 * one SpeedResultTask to the UI thread. That task carries either the first qualifying entry or
 * null. Fields are reused with different meanings per mode, so read the constructors before the
 * run branches.
 */
package app.core;

import android.util.Log;
import android.view.KeyEvent;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import online.bravoza.app.PlayerActivity;

public final class SpeedCheckTask implements Runnable {
    public final int mode;
    public final KeyEvent.Callback target;
    public final int resolution;
    public final Object payload;
    public final long totalBytes;
    public final long downloadedBytes;

    public SpeedCheckTask(PlayerActivity target, ArrayList payload, long totalBytes, int resolution, long downloadedBytes) {
        // In probe mode, totalBytes carries the file size and downloadedBytes a value that a
        // measured speed must at least double.
        this.mode = 0;
        this.target = target;
        this.payload = payload;
        this.totalBytes = totalBytes;
        this.resolution = resolution;
        this.downloadedBytes = downloadedBytes;
    }

    public SpeedCheckTask(ProgressBar bar, int percent, TextView label, long downloaded, long total) {
        // In progress mode, resolution holds the percent and payload the label. The fourth and
        // fifth arguments go to totalBytes and downloadedBytes, in that order.
        this.mode = 1;
        this.target = bar;
        this.resolution = percent;
        this.payload = label;
        this.totalBytes = downloaded;
        this.downloadedBytes = total;
    }

    public final void run() {
        PlayerActivity activity;
        switch (mode) {
            case 0:
                long fileSize = this.totalBytes;
                int videoHeight = this.resolution;
                activity = (PlayerActivity) target;
                Iterator it = ((ArrayList) payload).iterator();
                while (it.hasNext()) {
                    TaggedValue entry = (TaggedValue) it.next();
                    String networkKey = "unknown";
                    long probed = 0L;
                    long cachedSize = 0L;
                    try {
                        networkKey = SpeedProber.networkKey(activity);
                        // A null or empty variant result skips measuring, which leaves probed and
                        // cachedSize at 0.
                        StreamInfo info = SpeedProber.loadVariants(activity, entry, fileSize, videoHeight, 0L, 2);
                        if (info != null && !info.entries.isEmpty()) {
                            if (info.server != null) {
                                // The server is measured first with a 6000 ms limit and its result
                                // is discarded. Then each variant is measured with an 8000 ms
                                // limit.
                                SpeedProber.measureSegment(activity, info.server, null, 6000L);
                            }
                            // try the variants in order until one gives a measurement
                            long measured = -1;
                            long birth = 0;
                            while (birth < info.entries.size() && measured == -1) {
                                // A result of -1 means no measurement, so the next variant is
                                // tried. A result of 0 or more ends the loop.
                                measured = SpeedProber.measureSegment(activity, (androidx.media3.datasource.DataSpec) info.entries.get((int) birth), null, 8000L);
                                birth++;
                            }
                            long createdAt = info.createdAt;
                            cachedSize = createdAt;
                            // A positive speed is saved with the info's expiry, and 0 bumps the
                            // record instead. A -1 left after all variants stores nothing.
                            if (measured > 0) {
                                SpeedProber.recordSpeed(activity, networkKey, entry.label, measured, info.expiresAt);
                            } else if (measured == 0) {
                                SpeedProber.bumpRecord(activity, networkKey, entry.label);
                            }
                            probed = Math.max(0L, measured);
                        }
                    } catch (Exception ignored) {
                    }
                    Log.i("CMSpeed", "check " + entry.label + ": " + (probed / 1000) + " kbps (its " + videoHeight + "p needs " + (cachedSize / 1000) + ")");
                    // Both bounds must hold. For example, with a threshold of 500000 and a
                    // createdAt of 2000000, probed must be at least 1000000 and at least 2600000,
                    // so 2600000 wins. The first entry that qualifies ends the run.
                    if (probed > 0 && probed >= this.downloadedBytes * 2 && probed >= (cachedSize * 13) / 10) {
                        activity.runOnUiThread(new SpeedResultTask(activity, entry, probed, 0));
                        return;
                    }
                }
                // Reached only when no entry qualified, which includes an empty list.
                activity.runOnUiThread(new SpeedResultTask(activity, null, 0L, 0));
                return;
            default:
                int pctComplete = this.resolution;
                ProgressBar progressBar = (ProgressBar) this.target;
                // A negative percent switches the bar to indeterminate and leaves its progress
                // value untouched.
                progressBar.setIndeterminate(pctComplete < 0);
                if (pctComplete >= 0) {
                    progressBar.setProgress(pctComplete);
                }
                // Bytes are shown as MB with one decimal under Locale.US, so the decimal mark is
                // always a point. For example, 5242880 bytes reads 5.0. Two figures appear only
                // when totalBytes is positive.
                String currentDownloadLabel = this.totalBytes > 0L ? String.format(Locale.US, "Downloading… %.1f of %.1f MB", Double.valueOf((double) this.downloadedBytes / 1048576.0), Double.valueOf((double) this.totalBytes / 1048576.0)) : String.format(Locale.US, "Downloading… %.1f MB", Double.valueOf((double) this.downloadedBytes / 1048576.0));
                ((TextView) this.payload).setText(currentDownloadLabel);
                return;
        }
    }
}
