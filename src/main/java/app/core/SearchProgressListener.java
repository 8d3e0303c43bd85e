/*
 * Shows the number of servers checked so far, with elapsed whole seconds, in the player screen's
 * status text.
 */
package app.core;

import android.widget.TextView;

import java.util.function.IntConsumer;

import online.bravoza.app.PlayerActivity;

public final class SearchProgressListener implements IntConsumer {
    public final PlayerActivity activity;
    public final int total;
    public final long startedAt;

    public SearchProgressListener(PlayerActivity activity, int total, long startedAt) {
        this.activity = activity;
        this.total = total;
        this.startedAt = startedAt;
    }

    @Override
    public final void accept(int checked) {
        PlayerActivity activity = this.activity;
        TextView statusText = activity.statusView;
        // Skipped when there is no status view or the intro has been shown.
        if (statusText != null && !activity.sourcesReady) {
            int total = this.total;
            // The count is capped at total, so 14 checked of 12 shows 12 of 12; 2500 ms elapsed
            // shows 2 s by integer division.
            statusText.setText("Searching on this phone… server " + Math.min(checked, total) + " of " + total + " (" + ((System.currentTimeMillis() - this.startedAt) / 1000) + " s)");
        }
    }
}
