/*
 * Shows either the saved list or the watch history as a poster grid, both rebuilt from the local
 * store by refreshContent. onCreate wires the grid, its adapter and a header column, then performs
 * the first build. onResume compares savedStamp with LibraryStore.version and rebuilds only when
 * they differ, so returning to the screen redraws only after the store has moved on.
 * refreshContent fills items, and historyItems in history mode, before it rebuilds the header
 * column, because the header's hint text depends on items already being filled.
 */
package online.bravoza.app;

import storage.LibraryStore;

import app.core.ContentAdapter;
import app.core.DownloadProgress;
import app.core.GridLayouts;
import app.core.GridSpacingDecoration;
import app.core.GridSpanLookup;
import app.core.ListFilterClickListener;
import app.core.MediaItem;
import app.core.ToolbarActivity;

import app.updater.ViewFactory;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * The "My List" screen; with the "history" extra set it shows the watch
 * history instead. Both read from the local store.
 */
public class MyListActivity extends ToolbarActivity {
    public boolean showHistory;
    public LinearLayout container;
    public ContentAdapter adapter;
    public final ArrayList items = new ArrayList<>();
    /** Parallel to {@code items} in history mode only (empty in My List mode). */
    public final ArrayList historyItems = new ArrayList<>();
    /** Store version the content was last built at; -1 before the first build. */
    public int savedStamp = -1;

    @Override public final void onCreate(Bundle b) {
        super.onCreate(b);
        // Read once here; refreshContent branches on this flag every time it runs.
        showHistory = getIntent().getBooleanExtra("history", false);
        RecyclerView rv = ToolbarActivity.createRecyclerView(this);
        int cols = GridLayouts.columnCountFor(this);
        // The same column count feeds the layout manager, the span lookup and the spacing
        // decoration, so all three agree on the grid width.
        GridLayoutManager gm = new GridLayoutManager(this, cols);
        gm.setSpanSizeLookup(new GridSpanLookup(cols, 2, this));
        rv.setLayoutManager(gm);
        rv.addItemDecoration(new GridSpacingDecoration(this, cols));
        adapter = new ContentAdapter(this, 1);
        rv.setAdapter(adapter);
        container = ViewFactory.column(this);
        container.setPadding(0, ViewFactory.dp(this, 8), 0, ViewFactory.dp(this, 18));
        setupHeader(rv, "My List", false);
        refreshContent();
    }

    @Override public final void onResume() {
        super.onResume();
        // Rebuild only when the store changed since the last build.
        if (savedStamp != LibraryStore.version) refreshContent();
    }

    public final void refreshContent() {
        // Recorded first, so onResume skips further rebuilds until LibraryStore.version changes
        // again.
        savedStamp = LibraryStore.version;
        // Both lists are cleared together so that, in history mode, entry i of items is always the
        // server of entry i of historyItems.
        items.clear();
        historyItems.clear();
        if (showHistory) {
            for (DownloadProgress item : (ArrayList<DownloadProgress>) LibraryStore.all()) {
                historyItems.add(item);
                items.add(item.server);
            }
        } else {
            ArrayList fresh = new ArrayList<>();
            JSONArray list = LibraryStore.readArray("list");
            // Elements that are not JSON objects are skipped rather than failing the build; e.g.
            // an array of [object, 5, object] yields two items.
            for (int i = 0; i < list.length(); i++)
                if (list.optJSONObject(i) != null)
                    fresh.add(MediaItem.fromCache(list.optJSONObject(i)));
            items.addAll(fresh);
        }

        // The header is rebuilt from scratch on each refresh, so repeated refreshes never stack
        // duplicate labels or chips.
        container.removeAllViews();
        TextView saved = ViewFactory.label(this, "Saved on this phone");
        saved.setPadding(ViewFactory.dp(this, 16), 0, ViewFactory.dp(this, 16), 0);
        container.addView(saved);
        TextView pageTitle = ViewFactory.title(this, showHistory ? "Watch history" : "My List", 40);
        pageTitle.setPadding(ViewFactory.dp(this, 16), ViewFactory.dp(this, 4), ViewFactory.dp(this, 16), 0);
        container.addView(pageTitle);

        LinearLayout actions = ViewFactory.row(this);
        actions.setPadding(ViewFactory.dp(this, 16), ViewFactory.dp(this, 14), ViewFactory.dp(this, 16), 0);
        // Exactly one of the two chips is drawn selected, chosen by showHistory; the listeners are
        // told apart only by the 0 and 1 they receive.
        View all = ViewFactory.chip(this, "My List", !showHistory);
        View unwatched = ViewFactory.chip(this, "Continue watching", showHistory);
        all.setOnClickListener(new ListFilterClickListener(this, 0));
        unwatched.setOnClickListener(new ListFilterClickListener(this, 1));
        actions.addView(all, ViewFactory.marginParams(-2, ViewFactory.dp(this, 36), 0, 0, ViewFactory.dp(this, 8), 0));
        actions.addView(unwatched, new LinearLayout.LayoutParams(-2, ViewFactory.dp(this, 36)));
        container.addView(actions);

        TextView hint = ViewFactory.bodyText(this, 13, 0xFF8F96A9, App.regularFont);
        hint.setPadding(ViewFactory.dp(this, 16), ViewFactory.dp(this, 12), ViewFactory.dp(this, 16), 0);
        // The hint is blank when nothing is listed, but the view is still added, so the header
        // always has the same rows.
        hint.setText(items.isEmpty() ? "" : "Long-press a title to remove it.");
        container.addView(hint);

        adapter.notifyDataSetChanged();
    }
}
