/*
 * Handles the side button of a released episode row: if a download matching this season and
 * episode is found it calls b_2.i, otherwise it opens the download dialog for that one episode.
 */
package app.core;

import android.support.v4.media.session.b_2;
import android.view.View;

import java.util.Collections;
import java.util.List;

import app.dispatch.TaskDispatcher;
import online.bravoza.app.DetailActivity;

public final class EpisodeClickListener implements View.OnClickListener {

    public final TrackInfo episode;

    /**
     * Season number captured when the row was built, not read from the activity at click time.
     */
    public final int requestId;

    public final DetailActivity activity;

    public EpisodeClickListener(DetailActivity activity, int requestId, TrackInfo episode) {
        this.activity = activity;
        this.requestId = requestId;
        this.episode = episode;
    }

    @Override
    public final void onClick(View view) {
        final DetailActivity detailActivity = activity;
        MediaItem item = detailActivity.item;
        final TrackInfo episode = this.episode;
        // The lookup uses the season and episode number, so the same episode number in another
        // season does not match.
        if (DownloadIndex.findForRequest(detailActivity, item, requestId, episode.width) != null) {
            b_2.i(detailActivity);
        } else {
            MediaItem item2 = detailActivity.item;
            // A one-element list, since this button acts on a single episode.
            List<EpisodeRef> refs = Collections.singletonList(new EpisodeRef(requestId, episode.width, episode.label));
            // Falls back to the title's runtime from details when the episode has no positive
            // runtime of its own.
            int runtime = episode.height > 0 ? episode.height : detailActivity.details.runtime;
            DownloadSheet.showDownloadDialog(detailActivity, item2, refs, runtime, new TaskDispatcher(detailActivity, 7));
        }
    }
}
