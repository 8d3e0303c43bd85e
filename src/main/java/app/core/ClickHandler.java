/*
 * Runs one of several click actions chosen by kind, using three untyped data slots whose meaning
 * depends on that kind. Kind 0 applies a picked filter option to a BrowseSection, using the
 * ListLoadCallback's slot. Kind 1 opens a genre listing, and kind 2 shows a confirmation whose
 * first button runs a FetchTask. Kind 11 resumes or opens a result row, and any other kind opens a
 * list item, at an episode when progress exists. Each slot is cast only on click, so the
 * constructor's arguments must match the kind or a ClassCastException follows.
 */
package app.core;

import android.support.v4.media.session.b_2;
import android.view.View;
import android.widget.LinearLayout;

import app.task.FetchTask;
import com.bumptech.glide.f_2;
import com.bumptech.glide.manager.g_2;
import online.bravoza.app.GenresActivity;
import online.bravoza.app.MasterActivity;
import online.bravoza.app.MyListActivity;

import java.util.List;

public final class ClickHandler implements View.OnClickListener {
    public final int kind;
    public final Object data1;
    public final Object data2;
    public final Object data3;

    public ClickHandler(Object data1, Object data2, Object data3, int kind) {
        this.kind = kind;
        this.data1 = data1;
        this.data2 = data2;
        this.data3 = data3;
    }

    @Override
    public final void onClick(View v) {
        String[] typeArr;
        switch (this.kind) {
            case 0:
                typeArr = (String[]) this.data1;
                // Only react when the picked option differs from the current one
                if (!typeArr[0].equals((String) this.data2)) {
                    String str = typeArr[0];
                    ListLoadCallback listLoadCallback = (ListLoadCallback) this.data3;
                    BrowseSection browseFilter;
                    // The slot says which filter changed; every branch ends with rebuild and then
                    // reload.
                    switch (listLoadCallback.slot) {
                        case 1:
                            browseFilter = listLoadCallback.owner;
                            browseFilter.getClass();
                            // Only the value "movie" sets animeMovies; any other option clears it.
                            browseFilter.animeMovies = str.equals("movie");
                            browseFilter.rebuild();
                            browseFilter.reload();
                            break;
                        case 2:
                            browseFilter = listLoadCallback.owner;
                            browseFilter.sort = str;
                            browseFilter.rebuild();
                            browseFilter.reload();
                            break;
                        case 3:
                            browseFilter = listLoadCallback.owner;
                            browseFilter.sort = str;
                            browseFilter.rebuild();
                            browseFilter.reload();
                            break;
                        case 4:
                            browseFilter = listLoadCallback.owner;
                            browseFilter.language = str;
                            browseFilter.normalizeSort();
                            browseFilter.rebuild();
                            browseFilter.reload();
                            break;
                        default:
                            browseFilter = listLoadCallback.owner;
                            browseFilter.genre = str;
                            // network is cleared first, then copied from the genres entry whose
                            // first element matches; with no match it stays empty, and with
                            // duplicates the last match wins.
                            browseFilter.network = "";
                            for (String[] strArr2 : (List<String[]>) browseFilter.genres) {
                                if (strArr2[0].equals(str)) {
                                    browseFilter.network = strArr2[1];
                                }
                            }
                            browseFilter.normalizeSort();
                            browseFilter.rebuild();
                            browseFilter.reload();
                            break;
                    }
                }
                return;
            case 1:
                GenresActivity genresActivity = (GenresActivity) this.data3;
                genresActivity.getClass();
                // The title is the genre's second element plus " series" when type is "t", else "
                // movies"; the path is type, "/genre/", then the genre's first element, e.g.
                // "t/genre/18".
                b_2.o(genresActivity, ((String[]) this.data1)[1] + (((String) this.data2).equals("t") ? " series" : " movies"), (String) this.data2 + "/genre/" + ((String[]) this.data1)[0]);
                return;
            case 2:
                MasterActivity masterActivity = (MasterActivity) this.data2;
                masterActivity.getClass();
                // The title comes from element 1 of the command and the message from element 2;
                // only the first button carries the FetchTask built from the command and row.
                f_2.p(masterActivity, "Send command", ((String[]) this.data1)[1] + "?", ((String[]) this.data1)[2] + "\n\nThis goes to every app.", true, new g_2[]{new g_2("Send to all apps", true, new FetchTask(masterActivity, (String[]) this.data1, (LinearLayout) this.data3, 6)), new g_2("Cancel", false, null)}).show();
                return;
            case 11:
                // A row with a selection listener (continue watching) resumes; others open detail.
                ResultsAdapter2 resultsAdapter2 = (ResultsAdapter2) this.data1;
                if (resultsAdapter2.selectionListener != null) {
                    resultsAdapter2.selectionListener.accept(this.data2);
                } else {
                    b_2.u(resultsAdapter2.activity, (MediaItem) this.data2);
                }
                return;
            default:
                MyListActivity myListActivity = (MyListActivity) ((ContentAdapter) this.data1).owner;
                DownloadProgress downloadProgress = (DownloadProgress) this.data2;
                MediaItem mediaItem = (MediaItem) this.data3;
                if (downloadProgress != null) {
                    // Both progress values are clamped to at least 1, so a stored 0 is passed as
                    // 1.
                    b_2.r(myListActivity, mediaItem, Math.max(1, downloadProgress.tmdbId), Math.max(1, downloadProgress.episodeNumber));
                } else {
                    b_2.u(myListActivity, mediaItem);
                }
                return;
        }
    }

    /**
     * Builds kind 1, storing the activity in data3 as onClick expects.
     */
    public ClickHandler(GenresActivity genresActivity, String[] genre, String type) {
        this.kind = 1;
        this.data3 = genresActivity;
        this.data1 = genre;
        this.data2 = type;
    }

    /**
     * Builds kind 2, storing the activity in data2 and the row in data3.
     */
    public ClickHandler(MasterActivity masterActivity, String[] command, LinearLayout row) {
        this.kind = 2;
        this.data2 = masterActivity;
        this.data1 = command;
        this.data3 = row;
    }
}
