/*
 * Checks FindCache under lookupKey for a stream found elsewhere and, when its URL is new, adds it
 * to the player screen's server list.
 */
package app.core;

import android.util.Log;

import online.bravoza.app.PlayerActivity;

import org.json.JSONObject;

// Adds a stream another app has already found, unless it is in the server list already
public final class SharedStreamCheck implements Runnable {
    public final PlayerActivity activity;
    public final String lookupKey;
    public final long startedAt;
    public final String origin;

    public SharedStreamCheck(PlayerActivity activity, String lookupKey, long startedAt, String origin) {
        this.activity = activity;
        this.lookupKey = lookupKey;
        this.startedAt = startedAt;
        this.origin = origin;
    }

    @Override
    public final void run() {
        PlayerActivity activity = this.activity;
        // Does nothing while the screen is closing or once the first frame is shown.
        if (!activity.isFinishing() && !activity.firstFrameShown) {
            JSONObject found = FindCache.lookup(activity, this.lookupKey);
            if (found != null) {
                for (Object server : activity.servers) {
                    // Compared by the s field against each server's url; any match ends the check
                    // with nothing added.
                    if (((StreamInfo4) server).url.equals(found.optString("s"))) {
                        return;
                    }
                }
                Log.i("CMFind", "another app had it: " + found.optString("c") + " after " + (System.currentTimeMillis() - this.startedAt) + " ms");
                // The label c defaults to Shared and the type y to hls, r falls back to an empty
                // string, and origin is passed through.
                activity.addFoundSource(found.optString("c", "Shared"), found.optString("s"), found.optString("y", "hls"), found.optString("r"), "", this.origin);
            }
        }
    }
}
