/*
 * Warms the stream of the title or episode the detail screen's watch button would play. Kind 1 is
 * posted on the UI thread (4 s and 15 s after the button appears): unless the screen is finishing
 * it hands kind 0 to a worker, which asks SpeedProber to fetch the first segments around the resume
 * position (0 when there is nothing to resume).
 */
package app.core;

import online.bravoza.app.App;
import online.bravoza.app.DetailActivity;

public final class PrefetchTask implements Runnable {
    public final DetailActivity activity;
    public final boolean tv;
    public final int season;
    public final int episode;
    public final long resumeMs;
    public final int kind;

    public PrefetchTask(DetailActivity activity, boolean tv, int season, int episode, long resumeMs, int kind) {
        this.activity = activity;
        this.tv = tv;
        this.season = season;
        this.episode = episode;
        this.resumeMs = resumeMs;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                SpeedProber.prefetchEpisode(activity.getApplicationContext(), tv ? "tv" : "movie", activity.item.id, season, episode, resumeMs);
                return;
            case 1:
                if (!activity.isFinishing()) {
                    App.slowExecutor.execute(new PrefetchTask(activity, tv, season, episode, resumeMs, 0));
                }
                return;
        }
    }
}
