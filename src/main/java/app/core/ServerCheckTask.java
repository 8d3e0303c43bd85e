/*
 * Runnable with four modes in one class. Modes 0 to 2 form a retry chain around SpeedProber.prefetchEpisode,
 * with first and second passed straight through: mode 0 prefetches, and if that returns false it
 * posts mode 1 on the main handler after 60 s; mode 1 hands mode 2 to SpeedProber.executor unless
 * the activity is finishing; mode 2 prefetches once more and ignores the result. Any other mode only
 * updates a DownloadSheet's status text.
 */
package app.core;

import android.app.Activity;
import android.widget.TextView;

import online.bravoza.app.App;
import online.bravoza.app.PlayerActivity;

public final class ServerCheckTask implements Runnable {
    public final int mode;
    public final Object target;
    public final int first;
    public final int second;

    public ServerCheckTask(int first, int second, int mode, Object target) {
        this.mode = mode;
        this.target = target;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                PlayerActivity activity = (PlayerActivity) target;
                int id = activity.item.id;
                // Try once more after a minute when this fails.
                if (!SpeedProber.prefetchEpisode(activity, "tv", id, first, second, 0L)) {
                    App.mainHandler.postDelayed(new ServerCheckTask(first, second, 1, activity), 60000L);
                }
                return;
            }
            case 1: {
                Activity activity = (PlayerActivity) target;
                if (!activity.isFinishing()) {
                    SpeedProber.executor.execute(new ServerCheckTask(first, second, 2, activity));
                }
                return;
            }
            case 2: {
                PlayerActivity activity = (PlayerActivity) target;
                SpeedProber.prefetchEpisode(activity, "tv", activity.item.id, first, second, 0L);
                return;
            }
            default: {
                TextView text = ((DownloadSheet) target).statusView;
                if (text != null) {
                    // min keeps the count from passing the total, so first 12 and second 10 show
                    // "Checked 10 of 10 servers".
                    text.setText("Checked " + Math.min(first, second) + " of " + second + " servers");
                }
                return;
            }
        }
    }
}
