/*
 * Debounces search input: each edit cancels the pending search task and either returns to the home
 * panel or schedules the task again after a short pause.
 */
package app.core;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.FrameLayout;

import online.bravoza.app.SearchActivity;

public final class SearchTextWatcher implements TextWatcher {

    public final FrameLayout clearButton;

    public final SearchActivity activity;

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

    }

    public SearchTextWatcher(SearchActivity activity, FrameLayout clearButton) {
        this.activity = activity;
        this.clearButton = clearButton;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        String str = editable.toString().trim();
        // Uses the untrimmed length, so a field holding only spaces still shows the clear button.
        clearButton.setVisibility(editable.length() > 0 ? View.VISIBLE : View.GONE);
        // Cancelling first means only the last edit within the delay window triggers the task.
        activity.root.removeCallbacks(activity.hideBarTask);
        // Queries shorter than two trimmed characters show home instead of searching, e.g. "a "
        // trims to "a" and goes back home.
        if (str.length() < 2) {
            activity.showPanel(activity.homeScroll);
            activity.showHome();
        } else if (activity.resultsView.getVisibility() != View.VISIBLE || !str.equals(activity.query)) {
            activity.root.postDelayed(activity.hideBarTask, 220);
        }
    }
}
