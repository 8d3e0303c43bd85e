/*
 * Runs on the UI thread after the first page of search results arrived and sets the status line
 * above them, unless the user has searched for something else meanwhile. flag[0] is set when no
 * title matched the query closely, so the results are only the closest matches.
 */
package app.core;

import online.bravoza.app.SearchActivity;

public final class SearchHeaderUpdater implements Runnable {
    public final SearchActivity activity;
    public final int shown;
    public final boolean[] flag;
    public final String query;

    public SearchHeaderUpdater(SearchActivity activity, int shown, boolean[] flag, String query) {
        this.activity = activity;
        this.shown = shown;
        this.flag = flag;
        this.query = query;
    }

    @Override
    public final void run() {
        if (!query.equals(activity.query)) return;
        activity.statusText.setText(shown == 0 ? "No results for “" + query + "”"
                : flag[0] ? "No exact match for “" + query + "”. Closest matches:"
                : shown + (shown == 1 ? " result" : " results") + " for “" + query + "”");
    }
}
