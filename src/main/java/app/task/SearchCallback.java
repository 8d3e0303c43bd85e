/*
 * Receives the quick-search matches (ContentLoader kind 5) for the suggestions panel. A reply for
 * an older request (searchId moved on) is dropped. Otherwise the panel lists one row per match, or
 * a short note when nothing matched or the lookup failed.
 */
package app.task;

import android.widget.TextView;

import java.util.List;

import app.core.ErrorCallback;
import app.core.StreamInfo3;
import app.updater.ViewFactory;
import online.bravoza.app.App;
import online.bravoza.app.SearchActivity;

public final class SearchCallback implements ErrorCallback {
    public final int requestId;
    public final String text;
    public final SearchActivity activity;

    public SearchCallback(int requestId, String text, SearchActivity activity) {
        this.requestId = requestId;
        this.text = text;
        this.activity = activity;
    }

    @Override
    public final void onError(Object result, Exception error) {
        SearchActivity a = this.activity;
        if (requestId != a.searchId) return;
        a.suggestionsContent.removeAllViews();
        List<StreamInfo3> matches = (List<StreamInfo3>) result;
        if (matches == null || matches.isEmpty()) {
            TextView note = ViewFactory.bodyText(a, 14, 0xFF8F96A9, App.regularFont);
            note.setText(matches == null ? "Couldn't search right now. Check your connection."
                    : "No quick matches for “" + text + "”. Press search to look further.");
            note.setPadding(ViewFactory.dp(a, 16), ViewFactory.dp(a, 12), ViewFactory.dp(a, 16), 0);
            a.suggestionsContent.addView(note);
            return;
        }
        for (StreamInfo3 match : matches) a.suggestionsContent.addView(a.resultRow(match, true));
    }
}
