/*
 * Opens a tapped search row: a person opens the person screen, a movie or series its detail screen.
 */
package core;

import android.content.Intent;
import android.support.v4.media.session.b_2;
import android.view.View;

import app.core.MediaItem;
import app.core.StreamInfo3;
import online.bravoza.app.PersonActivity;
import online.bravoza.app.SearchActivity;

/**
 * A tap uses only the three fields set at construction, so each result row gets its own listener
 * holding everything the next screen needs.
 */
public final class SearchResultClickListener implements View.OnClickListener {
    public final SearchActivity activity;
    public final boolean person;
    public final StreamInfo3 result;

    public SearchResultClickListener(SearchActivity activity, boolean person, StreamInfo3 result) {
        this.activity = activity;
        this.person = person;
        this.result = result;
    }

    @Override
    public final void onClick(View view) {
        if (person) {
            // A person opens PersonActivity with its id and its title as the "name" extra; the
            // early return keeps the movie and series path below from also running.
            activity.startActivity(new Intent(activity, PersonActivity.class).putExtra("id", result.id).putExtra("name", result.title));
            return;
        }
        MediaItem item = new MediaItem();
        // Any type other than "tv", including null or an unknown value, is opened as a movie, so
        // mediaType is always one of the two kinds.
        item.mediaType = "tv".equals(result.type) ? "tv" : "movie";
        item.id = result.id;
        item.title = result.title;
        item.year = result.year;
        b_2.u(activity, item);
    }
}
