/*
 * Builds shared list layouts: a column count scaled to the screen width, and a padded RecyclerView
 * whose recycled-view pool is shared per activity.
 */
package app.core;

import android.app.Activity;
import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;

import app.updater.ViewFactory;

public abstract class GridLayouts {
    public static final HashMap viewPools = new HashMap<>();

    /**
     * Fits one column per 118 dp after a 16 dp margin, clamped to the range 3 to 8. For example,
     * 411 dp gives (411-16)/118 = 3.3, so 3 columns, while 1280 dp gives 10.7, capped at 8.
     */
    public static int columnCountFor(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        float screenWidthDp = ViewFactory.screenWidth(context) / density;
        return Math.max(3, Math.min(8, (int) ((screenWidthDp - 16.0f) / 118.0f)));
    }

    public static RecyclerView createRecyclerView(Activity activity) {
        RecyclerView recyclerView = new RecyclerView(activity, null);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity, 0, false);
        layoutManager.setInitialPrefetchItemCount(4);
        recyclerView.setLayoutManager(layoutManager);
        // one shared pool per activity, capped at 40 scrap views
        HashMap pools = GridLayouts.viewPools;
        RecyclerView.RecycledViewPool pool = (RecyclerView.RecycledViewPool) pools.get(activity);
        if (pool == null) {
            pool = new RecyclerView.RecycledViewPool();
            // The cap is applied to view type 0 only.
            pool.setMaxRecycledViews(0, 40);
            pools.put(activity, pool);
        }
        recyclerView.setRecycledViewPool(pool);
        // Fixed size lets item changes skip re-measuring the RecyclerView itself. Turning off
        // clipToPadding lets items draw into the 16 dp side padding.
        recyclerView.setHasFixedSize(true);
        recyclerView.setClipToPadding(false);
        int padding16 = ViewFactory.dpToPx(activity, 16.0f);
        int padding4 = ViewFactory.dpToPx(activity, 4.0f);
        recyclerView.setPadding(padding16, padding4, padding16, padding4);
        // The value 2 is View.OVER_SCROLL_NEVER.
        recyclerView.setOverScrollMode(2);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.addItemDecoration(new LeftSpacingDecoration(activity));
        return recyclerView;
    }
}
