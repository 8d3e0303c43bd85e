/*
 * Builds a vertical home-feed section made of a header, a horizontally scrolling row of provider
 * chips, and a results grid below them. bindChips rebuilds the chips from the first seven
 * HomeFeed.providers rows, marks as selected the one whose id equals state.providerId, and then
 * fills the grid from state.genreCache for that provider. Each chip's click goes to an
 * ActionClickListener2 carrying that provider row. This means bindChips is the method to call
 * again after providerId or the cache changes.
 */
package app.core;

import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.dispatch.TaskDispatcher;
import app.updater.ViewFactory;
import online.bravoza.app.MainActivity;

public final class BiggestHitsSection extends LinearLayout {
    public final LinearLayout chipContainer;
    public final ResultsAdapter2 listAdapter;
    public final RecyclerView list;
    public final HomeFeed state;

    public BiggestHitsSection(HomeFeed homeFeed) {
        super(homeFeed.activity);
        this.state = homeFeed;
        setOrientation(1);
        // The section matches the parent's width, wraps its content's height, and sits 40dp below
        // the section above it.
        RecyclerView.LayoutParams sizedParams = new RecyclerView.LayoutParams(-1, -2);
        MainActivity mainActivity = homeFeed.activity;
        sizedParams.topMargin = ViewFactory.dp(mainActivity, 40.0f);
        setLayoutParams(sizedParams);
        // Header clicks are routed to a TaskDispatcher of kind 9 bound to this section.
        addView(HomeFeed.buildSectionHeader(homeFeed, "Biggest hits", "Hit movies on every platform", new TaskDispatcher(this, 9)));
        HorizontalScrollView horizontalScrollView = new HorizontalScrollView(mainActivity);
        horizontalScrollView.setHorizontalScrollBarEnabled(false);
        horizontalScrollView.setOverScrollMode(2);
        LinearLayout horizontalRow = ViewFactory.horizontalRow(mainActivity);
        this.chipContainer = horizontalRow;
        horizontalRow.setPadding(ViewFactory.dp(mainActivity, 16.0f), 0, ViewFactory.dp(mainActivity, 16.0f), 0);
        horizontalScrollView.addView(this.chipContainer);
        addView(horizontalScrollView, ViewFactory.layoutParams(-1, -2, 0, ViewFactory.dp(mainActivity, 14.0f), 0, 0));
        RecyclerView createRecyclerView = GridLayouts.createRecyclerView(mainActivity);
        this.list = createRecyclerView;
        ResultsAdapter2 resultsAdapter2 = new ResultsAdapter2(mainActivity);
        this.listAdapter = resultsAdapter2;
        createRecyclerView.setAdapter(resultsAdapter2);
        addView(createRecyclerView, ViewFactory.layoutParams(-1, -2, 0, ViewFactory.dp(mainActivity, 12.0f), 0, 0));
    }

    public final void bindChips() {
        LinearLayout linearLayout = this.chipContainer;
        linearLayout.removeAllViews();
        int i = 0;
        while (true) {
            String[][] providers = HomeFeed.providers;
            HomeFeed homeFeed = this.state;
            // Exactly seven provider rows are turned into chips. Only after the last chip is added
            // is the grid bound, and then the method returns.
            if (i >= 7) {
                List list = (List) homeFeed.genreCache.get(homeFeed.providerId);
                if (list == null) {
                    // Placeholder items with negative ids while nothing is cached
                    list = new ArrayList();
                    for (int index = 0; index < 4; index++) {
                        // The placeholder ids are -1 to -4: index 0 gives -1 and index 3 gives -4.
                        int placeholderId = (-index) - 1;
                        MediaItem placeholder = new MediaItem();
                        placeholder.id = placeholderId;
                        list.add(placeholder);
                    }
                }
                ResultsAdapter2 resultsAdapter2 = this.listAdapter;
                // The adapter takes the list by reference and is then refreshed. After that, the
                // recycler goes back to the first card.
                resultsAdapter2.entries = list;
                resultsAdapter2.notifyDataSetChanged();
                this.list.scrollToPosition(0);
                return;
            }
            String[] provider = providers[i];
            // Column 0 of a provider row is its id, compared with providerId; column 1 is the chip
            // label.
            boolean selected = provider[0].equals(homeFeed.providerId);
            MainActivity mainActivity = homeFeed.activity;
            View createChip = ViewFactory.createChip(mainActivity, provider[1], selected);
            createChip.setOnClickListener(new ActionClickListener2(this, provider, 6));
            // Chips are 36dp tall, wrap their width, and are separated by an 8dp right margin.
            linearLayout.addView(createChip, ViewFactory.layoutParams(-2, ViewFactory.dp(mainActivity, 36.0f), 0, 0, ViewFactory.dp(mainActivity, 8.0f), 0));
            i++;
        }
    }
}
