/*
 * Works on the MainActivity held as the NetworkWatcher's owner. The activity's offline flag links
 * the two modes: mode 0 sets it, and the other mode clears it and reloads.
 */
package app.core;

import android.view.View;

import online.bravoza.app.MainActivity;

/** Mode 0 shows the offline banner if there is no connection; other modes hide it and reload after a recovery. */
public final class ProgressToggle implements Runnable {
    public final int mode;
    public final NetworkWatcher host;
    public ProgressToggle(NetworkWatcher host, int mode) { this.mode = mode; this.host = host; }
    @Override
    public final void run() {
        MainActivity activity = (MainActivity) host.owner;
        switch (mode) {
            case 0 -> {
                if (!com.bumptech.glide.e_2.q(activity)) { activity.offline = true; activity.offlineBanner.setVisibility(View.VISIBLE); }
            }
            default -> {
                activity.offlineBanner.setVisibility(View.GONE);
                // The reload runs only when a mode-0 run has set the flag, so repeated recovery
                // calls hide the banner each time but reload only once. The reload refreshes the
                // screen, then the live channels, then the main content.
                if (activity.offline) {
                    activity.offline = false;
                    if (activity.homeFeed != null) activity.homeFeed.loadRows();
                    StreamApi.refreshLiveChannels();
                    activity.loadConfig(false);
                }
            }
        }
    }
}
