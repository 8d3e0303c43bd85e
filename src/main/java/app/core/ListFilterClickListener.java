/*
 * Handles the two chips of the My List screen: mode 0 shows the saved list, mode 1 the watch
 * history. The content is rebuilt only when the choice changes.
 */
package app.core;

import android.view.View;

import online.bravoza.app.MyListActivity;

public final class ListFilterClickListener implements View.OnClickListener {
    public final MyListActivity activity;
    public final int mode;

    public ListFilterClickListener(MyListActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public final void onClick(View view) {
        boolean history = this.mode == 1;
        if (activity.showHistory != history) {
            activity.showHistory = history;
            activity.refreshContent();
        }
    }
}
