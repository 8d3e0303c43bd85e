/*
 * UI-thread callbacks for several screens; the kind picks the job. 8: a provider's Biggest hits
 * list (ContentLoader kind 1) is cached on the home feed and its row redrawn. 9: a home category
 * row gets its titles (ProgressReporter kind 17); a failed load leaves the row empty. 7: the categories screen gets
 * its genre lists (GenericHandler kind 5): the spinner goes and a movie and a series section are
 * added. 11: the search screen's "Trending today" column is filled with rows (GenericHandler kind
 * 12). A failed load leaves a short note instead. 5 and 6 serve the download sheet: 6 is also the
 * worker job that looks up the copies, with progress shown through TrackLanguageCallback; 5 takes
 * the server test's speeds.
 */
package app.dispatch;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.core.DownloadSheet;
import app.core.DownloadUtils;
import app.core.EpisodeRef;
import app.core.ErrorCallback;
import app.core.HomeFeed;
import app.core.MediaInfo;
import app.core.TrackLanguageCallback;
import app.core.PlaybackSource;
import app.core.SourceConfig;
import app.core.ThrowingCallable;
import java.util.Map;
import app.core.StreamInfo3;
import app.updater.ViewFactory;
import online.bravoza.app.App;
import online.bravoza.app.GenresActivity;
import online.bravoza.app.SearchActivity;

public final class CallbackTask implements ErrorCallback, ThrowingCallable {
    public final Object target;
    public final Object payload;
    public final int kind;

    public CallbackTask(Object target, Object payload, int kind) {
        this.target = target;
        this.payload = payload;
        this.kind = kind;
    }

    /** 6: the download sheet's lookup of the copies of its first episode (see DownloadUtils.findSources). */
    @Override
    public final Object run() throws Exception {
        DownloadSheet sheet = (DownloadSheet) this.target;
        EpisodeRef ep = (EpisodeRef) this.payload;
        return DownloadUtils.findSources(sheet.item.isTv() ? "tv" : "movie", sheet.item.id,
                ep.season, ep.episode, new TrackLanguageCallback(sheet));
    }

    @Override
    public final void onError(Object result, Exception error) {
        switch (this.kind) {
            case 5: {
                // The server test of one language: speeds in, the fastest copy chosen, options drawn.
                DownloadSheet sheet = (DownloadSheet) this.target;
                PlaybackSource selection = (PlaybackSource) this.payload;
                if (result != null) sheet.speedBySource.putAll((Map<String, Long>) result);
                for (SourceConfig src : (ArrayList<SourceConfig>) selection.segments) {
                    Long speed = sheet.speedBySource.get(src.name), best = sheet.speedBySource.get(selection.source.name);
                    if (speed != null && (best == null || speed > best)) selection.source = src;
                }
                sheet.fetchedLangs.add(selection.title);
                if (!sheet.checking) sheet.renderOptions();
                return;
            }
            case 7: {
                GenresActivity activity = (GenresActivity) this.target;
                View spinner = (View) this.payload;
                ((ViewGroup) spinner.getParent()).removeView(spinner);
                ArrayList[] lists = (ArrayList[]) result;
                if (lists == null || (lists[0].isEmpty() && lists[1].isEmpty())) {
                    TextView note = ViewFactory.bodyText(activity, 15, 0xFF8F96A9, App.mediumFont);
                    note.setText("Couldn't load the categories. Check your connection and try again.");
                    activity.content2.addView(note, ViewFactory.marginParams(-1, -2, 0, ViewFactory.dp(activity, 20), 0, 0));
                    return;
                }
                activity.addGenreSection("Movies", "m", (List<String[]>) lists[0]);
                activity.addGenreSection("Web series", "t", (List<String[]>) lists[1]);
                return;
            }
            case 8: {
                HomeFeed feed = (HomeFeed) this.target;
                if (result != null) feed.genreCache.put((String) this.payload, result);
                feed.refreshRow(feed.continueRow);
                return;
            }
            case 9: {
                HomeFeed feed = (HomeFeed) this.target;
                MediaInfo row = (MediaInfo) this.payload;
                row.tracks = result == null ? new ArrayList() : (List) result;
                feed.refreshRow(row);
                return;
            }
            case 11: {
                SearchActivity activity = (SearchActivity) this.target;
                LinearLayout column = (LinearLayout) this.payload;
                column.removeAllViews();
                List<StreamInfo3> rows = (List<StreamInfo3>) result;
                if (rows == null) {
                    TextView note = ViewFactory.bodyText(activity, 14, 0xFF8F96A9, App.regularFont);
                    note.setText("Couldn't load trending titles.");
                    column.addView(note);
                    return;
                }
                for (StreamInfo3 row : rows) column.addView(activity.resultRow(row, false));
                return;
            }
        }
    }
}
