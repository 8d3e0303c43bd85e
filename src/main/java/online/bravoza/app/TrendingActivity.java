/*
 * Shows trending titles in a grid whose header holds a title and a horizontally scrolling chip row
 * built from TABS. selectedTab holds the current route. onCreate builds the grid and header once,
 * then buildTabs redraws the chips with the selected one highlighted and installs a ContentLoader
 * for that route. Each chip listener receives its own TABS row.
 */
package online.bravoza.app;

import app.updater.ViewFactory;

import app.core.ActionClickListener2;
import app.core.ContentLoader;
import app.core.GridLayouts;
import app.core.GridSpacingDecoration;
import app.core.ResultsAdapter;
import app.core.ToolbarActivity;

import android.os.Bundle;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The trending screen: a fixed row of category chips over a
 * {@link ResultsAdapter} grid.
 */
public class TrendingActivity extends ToolbarActivity {

    /** Route + label for each chip, in display order. */
    public static final String[][] TABS = {
            {"m/trending/day", "Movies today"},
            {"m/trending/week", "Movies this week"},
            {"t/trending/day", "Series today"},
            {"t/trending/week", "Series this week"},
    };

    public LinearLayout tabsContainer;
    public RecyclerView recyclerView;
    public ResultsAdapter adapter;
    /**
     * Starts at the first route; since buildTabs compares routes with equals, one chip is
     * highlighted when this matches a TABS route and none otherwise.
     */
    public String selectedTab = TABS[0][0];

    @Override public final void onCreate(Bundle b) {
        super.onCreate(b);
        recyclerView = ToolbarActivity.createRecyclerView(this);
        adapter = new ResultsAdapter(this);
        recyclerView.setLayoutManager(adapter.createLayoutManager());
        recyclerView.addItemDecoration(new GridSpacingDecoration(this, GridLayouts.columnCountFor(this)));

        LinearLayout head = ViewFactory.column(this);
        head.setPadding(0, ViewFactory.dp(this, 8), 0, ViewFactory.dp(this, 18));
        TextView title = ViewFactory.label(this, "What everyone is watching");
        title.setPadding(ViewFactory.dp(this, 16), 0, ViewFactory.dp(this, 16), 0);
        head.addView(title);
        TextView intro = ViewFactory.title(this, "Trending", 40);
        intro.setPadding(ViewFactory.dp(this, 16), ViewFactory.dp(this, 4), ViewFactory.dp(this, 16), 0);
        head.addView(intro);
        HorizontalScrollView tabsScroll = new HorizontalScrollView(this);
        tabsScroll.setHorizontalScrollBarEnabled(false);
        tabsContainer = ViewFactory.row(this);
        tabsContainer.setPadding(ViewFactory.dp(this, 16), 0, ViewFactory.dp(this, 16), 0);
        tabsScroll.addView(tabsContainer);
        head.addView(tabsScroll, ViewFactory.marginParams(-1, -2, 0, ViewFactory.dp(this, 14), 0, 0));
        // The header is assigned before the adapter is attached, so the first layout already
        // includes it.
        adapter.headerView = head;
        recyclerView.setAdapter(adapter);

        setupHeader(recyclerView, "Trending", false);
        // Called last, because it needs both tabsContainer and adapter to exist.
        buildTabs();
    }

    /** Rebuilds the chip row for the selected tab and loads its titles. */
    public final void buildTabs() {
        // Chips are rebuilt from scratch on each call, so re-running never duplicates them.
        tabsContainer.removeAllViews();
        for (final String[] tab : TABS) {
            View chip = ViewFactory.chip(this, tab[1], tab[0].equals(selectedTab));
            chip.setOnClickListener(new ActionClickListener2(this, tab, 17));
            // Each chip is 36dp high with an 8dp gap to its right; the 16dp container padding
            // frames the row at both ends.
            tabsContainer.addView(chip, ViewFactory.marginParams(-2, ViewFactory.dp(this, 36), 0, 0, ViewFactory.dp(this, 8), 0));
        }

        // A new loader for the selected route replaces the previous one each time the tabs are
        // rebuilt.
        adapter.setLoader(new ContentLoader(6, selectedTab));
        recyclerView.scrollToPosition(0);
    }
}
