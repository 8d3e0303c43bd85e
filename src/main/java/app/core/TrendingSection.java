/*
 * Builds the vertical "Trending today" block of the home feed with a 40 dp top margin and a header
 * whose "See all" runs a TaskDispatcher. Below it is an empty padded column, content, which other
 * code fills later. items is not set here.
 */
package app.core;

import android.widget.LinearLayout;

import java.util.List;

import androidx.recyclerview.widget.RecyclerView;

import app.dispatch.TaskDispatcher;
import app.updater.ViewFactory;
import online.bravoza.app.MainActivity;

public final class TrendingSection extends LinearLayout {
    public List items;
    public final LinearLayout content;
    public final HomeFeed owner;

    public TrendingSection(HomeFeed owner) {
        super(owner.activity);
        this.owner = owner;
        // 1 is LinearLayout.VERTICAL.
        setOrientation(1);
        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(-1, -2);
        MainActivity context = owner.activity;
        lp.topMargin = ViewFactory.dp(context, 40.0f);
        setLayoutParams(lp);

        addView(HomeFeed.buildSectionHeader(owner, "Trending today", "Top 10 movies right now", new TaskDispatcher(this, 12)));
        this.content = ViewFactory.newColumn(context);
        // Padding goes on the left, top and right only, so the last child sits flush with the
        // section's bottom edge.
        content.setPadding(ViewFactory.dp(context, 16.0f), ViewFactory.dp(context, 16.0f), ViewFactory.dp(context, 16.0f), 0);
        addView(content);
    }
}
