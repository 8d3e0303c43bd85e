/*
 * Runs a search for a fixed term when tapped. Kind 1 (a recent-search chip) first puts the term
 * into the search field.
 */
package app.core;

import android.view.View;

import online.bravoza.app.SearchActivity;

public final class SearchSuggestionListener implements View.OnClickListener {
    public final int kind;
    public final String term;
    public final SearchActivity activity;

    public SearchSuggestionListener(int kind, String term, SearchActivity activity) {
        this.kind = kind;
        this.term = term;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 1:
                activity.searchInput.setText(term);
                activity.searchInput.setSelection(term.length());
                activity.search(term);
                return;
        }
    }
}
