/*
 * Handles a tap on an episode row: released episodes go to b_2.r with the title, season and
 * episode number, and unreleased ones show a short toast saying when they air.
 */
package app.core;

import android.support.v4.media.session.b_2;
import android.view.View;
import android.widget.Toast;

import online.bravoza.app.DetailActivity;

public final class EpisodeActionListener implements View.OnClickListener {

    public final TrackInfo episode;

    /**
     * Receives the season number captured by EpisodeListCallback when the row was built.
     */
    public final int type;

    /**
     * Fixed when the row is built, so a row stays unreleased until the list is rebuilt, even if
     * the air date passes.
     */
    public final boolean released;

    public final DetailActivity activity;

    public EpisodeActionListener(DetailActivity activity, boolean released, TrackInfo episode, int type) {
        this.activity = activity;
        this.released = released;
        this.episode = episode;
        this.type = type;
    }

    @Override
    public final void onClick(View view) {
        final DetailActivity detailActivity = activity;
        boolean isReleased = released;
        final TrackInfo trackInfo = episode;
        if (isReleased) {
            b_2.r(detailActivity, detailActivity.item, type, trackInfo.width);
            return;
        }
        int i = DetailActivity.NO_FLAGS;
        // Duration 0 is Toast.LENGTH_SHORT; an empty air date gives the generic message, otherwise
        // the air date string is inserted as is.
        Toast.makeText(detailActivity, trackInfo.mimeType.isEmpty() ? "This episode isn't out yet." : "This episode comes out on " + trackInfo.mimeType + ".", 0).show();
    }
}
