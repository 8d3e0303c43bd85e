/*
 * Result of the probes SpeedCheckTask ran while playback struggled, on the UI thread. The race
 * flag is cleared; a server that proved fast enough (kind 0) is prepared quietly by ActivityTask
 * with its measured bitrate as the new player's start estimate, otherwise playback stays.
 */
package app.core;

import android.util.Log;

import online.bravoza.app.PlayerActivity;

public final class SpeedResultTask implements Runnable {
    public final PlayerActivity activity;
    public final TaggedValue entry;
    public final long bitsPerSecond;
    public final int kind;

    public SpeedResultTask(PlayerActivity activity, TaggedValue entry, long bitsPerSecond, int kind) {
        this.activity = activity;
        this.entry = entry;
        this.bitsPerSecond = bitsPerSecond;
        this.kind = kind;
    }

    @Override
    public final void run() {
        activity.racing = false;
        if (entry == null) {
            Log.i("CMSpeed", "no other server is faster: staying");
            return;
        }
        new ActivityTask(activity, entry, bitsPerSecond, 0).run();
    }
}
