/*
 * Builds a vertical home-feed row made of an empty headerFrame on top and a results grid below it,
 * spaced 10dp apart and bound to its own ResultsAdapter2. Nothing here fills headerFrame or sets
 * filter. The state reference also gives helpers such as SizeAwareConsumer access to the
 * activity.
 */
package app.core;

import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.updater.ViewFactory;
import online.bravoza.app.MainActivity;

public final class CategoryRowView extends LinearLayout {
    public final ResultsAdapter2 adapter;
    public final FrameLayout headerFrame;
    public MediaInfo filter;
    public final HomeFeed state;

    public CategoryRowView(HomeFeed homeFeed) {
        super(homeFeed.activity);
        this.state = homeFeed;
        MainActivity mainActivity = homeFeed.activity;
        this.headerFrame = new FrameLayout(mainActivity);
        setOrientation(1);
        addView(this.headerFrame, new LinearLayout.LayoutParams(-1, -2));
        RecyclerView createRecyclerView = GridLayouts.createRecyclerView(mainActivity);
        ResultsAdapter2 resultsAdapter2 = new ResultsAdapter2(mainActivity);
        this.adapter = resultsAdapter2;
        createRecyclerView.setAdapter(resultsAdapter2);
        addView(createRecyclerView, ViewFactory.layoutParams(-1, -2, 0, ViewFactory.dp(mainActivity, 10.0f), 0, 0));
    }
}
