/*
 * Click listener for the detail screen's buttons; the kind picks the action: 0 toggles the title in
 * My List, 1 opens the trailer on YouTube, 2 shares the title, 3 downloads the season's missing
 * episodes, 4 retries loading the details, 5 retries loading the episodes and 6 downloads the movie
 * (or opens Downloads when a download already exists).
 */
package app.core;

import android.content.Intent;
import android.support.v4.media.session.b_2;
import android.view.View;
import android.widget.Toast;

import java.util.Collections;

import app.dispatch.TaskDispatcher;
import app.updater.ViewFactory;
import storage.LibraryStore;
import online.bravoza.app.App;
import online.bravoza.app.DetailActivity;
import online.bravoza.app.R;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DetailActionListener implements View.OnClickListener {
    public final DetailActivity activity;
    public final int kind;

    public DetailActionListener(DetailActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        // The kind is fixed when the listener is built, so each button gets its own instance and
        // every branch below acts on the same activity.
        DetailActivity a = this.activity;
        switch (this.kind) {
            case 0: {
                // saved is read before the toggle, so it describes the old state and the labels
                // below show the new one; for example, removing a saved title turns the button
                // back to "My List" with the plus icon.
                boolean saved = LibraryStore.isInMyList(a.item);
                if (saved) {
                    LibraryStore.removeItem(a.item);
                } else {
                    // The newest entry goes first; any older copy of the same title is dropped.
                    JSONArray list = LibraryStore.readArray("list");
                    // The new entry goes in first and the loop copies the rest behind it, so a
                    // list [X, Y] becomes [Z, X, Y] when Z is added; a stored entry matches only
                    // when both its id and its "k" type agree.
                    JSONArray out = new JSONArray().put(a.item.toJson());
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject o = list.optJSONObject(i);
                        if (o == null || (o.optInt("id") == a.item.id && o.optString("k").equals(a.item.mediaType))) continue;
                        out.put(o);
                    }
                    LibraryStore.writeArray("list", out);
                }
                ViewFactory.setButtonText(a.myListButton, saved ? "My List" : "In My List");
                ViewFactory.setButtonIcon(a.myListButton, saved ? R.drawable.ic_plus_add : R.drawable.ic_check);
                Toast.makeText(a, saved ? "Removed from My List" : "Added to My List", Toast.LENGTH_SHORT).show();
                return;
            }
            case 1:
                // trailerKey is used as the watch page's v value; b_2.l receives the full URL.
                b_2.l(a, "https://www.youtube.com/watch?v=" + a.details.trailerKey);
                return;
            case 2: {
                String site = com.bumptech.glide.e_2.w(a);
                String text = a.item.title + (a.item.year > 0 ? " (" + a.item.year + ")" : "");
                // The link is added only when e_2.w returns a non-empty site; for a movie "Dune"
                // from 2021 with id 438631 the text becomes "Dune (2021)" plus a line
                // "SITE/movie/438631", and a year of 0 drops the brackets.
                if (site != null && !site.isEmpty()) text += "\n" + site + "/" + (a.item.isTv() ? "tv" : "movie") + "/" + a.item.id;
                Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_SUBJECT, a.item.title).putExtra(Intent.EXTRA_TEXT, text);
                a.startActivity(Intent.createChooser(send, "Share"));
                return;
            }
            case 3:
                // TaskDispatcher kind 7 is the sheet's callback here and in the movie branch
                // below.
                DownloadSheet.showDownloadDialog(a, a.item, a.missingEpisodes(), a.details.runtime, new TaskDispatcher(a, 7));
                return;
            case 4:
                // The loading state is shown before the worker starts, and two separate
                // DetailLoadCallback instances are passed to App.runOnWorker.
                a.showLoading();
                App.runOnWorker(a, new DetailLoadCallback(a), new DetailLoadCallback(a));
                return;
            case 5:
                a.loadEpisodes();
                return;
            case 6:
                // Season 0 and episode 0 stand for the movie itself, the same pair the EpisodeRef
                // below uses.
                if (DownloadIndex.findForRequest(a, a.item, 0, 0) != null) {
                    b_2.i(a);
                } else {
                    // A one-element list lets the movie go through the same sheet as a batch of
                    // episodes.
                    DownloadSheet.showDownloadDialog(a, a.item, Collections.singletonList(new EpisodeRef(0, 0, a.item.title)),
                            a.details.runtime, new TaskDispatcher(a, 7));
                }
                return;
        }
    }
}
