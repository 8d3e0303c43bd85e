/*
 * Builds a vertical home-feed section: a header followed by a horizontally scrolling row,
 * container. The constructor leaves container empty, and nothing in this class adds items to it.
 * Header clicks go to a TaskDispatcher of kind 10 bound to this section.
 */
package app.core;

import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import app.dispatch.TaskDispatcher;
import app.updater.ViewFactory;
import online.bravoza.app.MainActivity;

public final class LiveTvSection extends LinearLayout {
    public final LinearLayout container;
    public final HomeFeed state;

    public LiveTvSection(HomeFeed homeFeed) {
        super(homeFeed.activity);
        this.state = homeFeed;
        setOrientation(1);
        addView(HomeFeed.buildSectionHeader(homeFeed, "● On air now", "Live TV", new TaskDispatcher(this, 10)));
        MainActivity mainActivity = homeFeed.activity;
        HorizontalScrollView horizontalScrollView = new HorizontalScrollView(mainActivity);
        horizontalScrollView.setHorizontalScrollBarEnabled(false);
        horizontalScrollView.setOverScrollMode(2);
        LinearLayout horizontalRow = ViewFactory.horizontalRow(mainActivity);
        this.container = horizontalRow;
        // Gravity 48 is TOP, so children of different heights line up along their top edges. The
        // row has 16dp side padding, no scroll bar and no overscroll glow.
        horizontalRow.setGravity(48);
        horizontalRow.setPadding(ViewFactory.dp(mainActivity, 16.0f), 0, ViewFactory.dp(mainActivity, 16.0f), 0);
        horizontalScrollView.addView(horizontalRow);
        addView(horizontalScrollView, ViewFactory.layoutParams(-1, -2, 0, ViewFactory.dp(mainActivity, 14.0f), 0, 0));
    }
}
