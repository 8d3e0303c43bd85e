/*
 * Handles the search screen's bar and home panel: 0 is the back arrow (closes the screen), 1 the
 * clear button in the field (empties it and keeps the focus there), 2 the "Clear" action of the
 * recent searches (forgets them and redraws the home panel).
 */
package app.core;

import android.view.View;

import storage.LibraryStore;
import online.bravoza.app.SearchActivity;

import org.json.JSONArray;

public final class SearchBarClickListener implements View.OnClickListener {
    public final SearchActivity activity;
    public final int kind;

    public SearchBarClickListener(SearchActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                activity.finish();
                return;
            case 1:
                activity.searchInput.setText("");
                activity.searchInput.requestFocus();
                return;
            case 2:
                LibraryStore.writeArray("searches", new JSONArray());
                activity.showHome();
                return;
        }
    }
}
