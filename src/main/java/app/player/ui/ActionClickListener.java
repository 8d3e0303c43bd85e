/*
 * One click listener for several screens; the kind picks what a tap does with the target.
 * 0: a quick-filter chip of the home feed (a {label, path} row) opens that list, or the categories
 * screen for the path "genres". 1: a category chip of the home feed's intro block opens its list.
 * 8: the retry footer of a results grid loads the failed page again.
 * 5: runs the target (a download sheet quality row). 6: the empty downloads screen opens search.
 * 10: the person screen's biography; a tap shows the whole text, another clips it to five lines.
 */
package app.player.ui;

import android.view.View;
import android.widget.TextView;

public final class ActionClickListener implements View.OnClickListener {
    public final Object target;
    public final Object payload;
    public final int kind;

    public ActionClickListener(Object target, int kind) {
        this.target = target;
        this.payload = null;
        this.kind = kind;
    }

    public ActionClickListener(Object target, Object payload, int kind) {
        this.target = target;
        this.payload = payload;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                online.bravoza.app.MainActivity activity = ((app.core.HomeFeed) this.target).activity;
                String[] filter = (String[]) this.payload;
                if (filter[1].equals("genres")) {
                    activity.startActivity(new android.content.Intent(activity, online.bravoza.app.GenresActivity.class));
                } else {
                    android.support.v4.media.session.b_2.o(activity, filter[0], filter[1]);
                }
                return;
            }
            case 1: {
                String[] category = (String[]) this.payload;
                android.support.v4.media.session.b_2.o(((app.core.HomeFeed) this.target).activity, category[0], category[1]);
                return;
            }
            case 8: {
                ((app.core.ResultsAdapter) this.target).loadNextPage();
                return;
            }
            case 5: {
                ((Runnable) this.target).run();
                return;
            }
            case 6: {
                // The empty downloads screen's "Find something to watch".
                android.app.Activity activity = (android.app.Activity) this.target;
                activity.startActivity(new android.content.Intent(activity, online.bravoza.app.SearchActivity.class));
                return;
            }
            case 10: {
                TextView bio = (TextView) this.target;
                bio.setMaxLines(bio.getMaxLines() == 5 ? Integer.MAX_VALUE : 5);
                return;
            }
        }
    }
}
