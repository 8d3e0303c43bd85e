/*
 * A Runnable that prefetches stream data for a DetailActivity's current item. It passes "tv" or
 * "movie", the item id, and the starting season and episode captured at construction.
 */
package app.core;

import online.bravoza.app.DetailActivity;

public final class DelayedTrackingRunnable implements Runnable {
    public final DetailActivity activity;
    public final boolean tvShow;
    public final int startSeason;
    public final int startEpisode;

    public DelayedTrackingRunnable(DetailActivity detailActivity, boolean tvShow, int startSeason, int startEpisode) {
        this.activity = detailActivity;
        this.tvShow = tvShow;
        this.startSeason = startSeason;
        this.startEpisode = startEpisode;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int flags = DetailActivity.NO_FLAGS;
        DetailActivity detailActivity = this.activity;
        // Nothing is prefetched once the activity is finishing, so a run that arrives after the
        // screen closes does nothing.
        if (!detailActivity.isFinishing()) {
            StreamApi.prefetch(this.tvShow ? "tv" : "movie", detailActivity.item.id, this.startSeason, this.startEpisode);
        }
    }
}
