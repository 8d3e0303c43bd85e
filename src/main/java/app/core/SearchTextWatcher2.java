/*
 * Turns each edit of the channel search box into a trimmed, lowercase query on LiveTvPanel and
 * reapplies its filters straight away.
 */
package app.core;

import android.text.Editable;
import android.text.TextWatcher;

public final class SearchTextWatcher2 implements TextWatcher {
    public final LiveTvPanel panel;

    public SearchTextWatcher2(LiveTvPanel panel) {
        this.panel = panel;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        // Whitespace-only input becomes an empty query, which applyFilters treats as no search.
        String query = editable.toString().trim().toLowerCase();
        LiveTvPanel panel = this.panel;
        panel.query = query;
        panel.applyFilters();
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
