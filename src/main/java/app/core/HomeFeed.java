/*
 * Builds the home screen as a single RecyclerView whose rows are MediaInfo entries told apart by a
 * type code. loadRows lays out the fixed rows plus one type-7 row per category, then starts async
 * loads whose callbacks fill them in. refreshRow asks the adapter to redraw one position.
 * genreCache decides whether loadDetails fetches again, and refreshRecent rebuilds searchRow from
 * active downloads only when LibraryStore.version has changed.
 */
package app.core;

import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import core.RunnableClick;
import storage.LibraryStore;
import app.widget.PositionListener;
import app.dispatch.CallbackTask;
import app.player.GenericHandler;
import app.task.ProgressReporter;
import app.updater.ViewFactory;
import online.bravoza.app.App;
import online.bravoza.app.MainActivity;

public final class HomeFeed {
    public final MainActivity activity;
    public final MainActivity host;
    public final RecyclerView recycler;
    public final ContentAdapter adapter;
    public final ArrayList rows = new ArrayList();
    public final MediaInfo headerRow = new MediaInfo(0);
    public final MediaInfo searchRow = new MediaInfo(2);
    public final MediaInfo trendingRow = new MediaInfo(3);
    public final MediaInfo continueRow = new MediaInfo(5);
    public final MediaInfo footerRow = new MediaInfo(6);
    public final HashMap genreCache = new HashMap();
    public MainActivityAction navigator;
    /**
     * "8" matches the first entry of providers, so the first load uses that provider.
     */
    public String providerId = "8";
    public List recentItems = new ArrayList();
    /**
     * Holds the last LibraryStore.version that refreshRecent handled. It starts at -1, so the
     * first call rebuilds unless the generation is also -1.
     */
    public int selectedIndex = -1;
    public int lastPosition;

    /**
     * Each pair is a display label and a path that loadRows copies into a type-7 row.
     * seriesCategories below has the same form.
     */
    public static final String[][] homeCategories = {
            {"In cinemas now", "m/cat/now_playing"},
            {"Latest Bollywood", "m/lang/hi"},
            {"Critically acclaimed", "m/acclaimed"},
            {"Trending on Netflix", "m/provider/8"},
            {"Popular on Prime Video", "m/provider/119"},
            {"Popular on JioHotstar", "m/provider/2336"},
            {"South Indian hits", "m/lang/te"},
            {"Tamil cinema", "m/lang/ta"},
            {"Korean movies", "m/lang/ko"},
            {"Anime movies", "m/anime/trending"},
            {"All-time top rated", "m/cat/top_rated"}
    };
    public static final String[][] seriesCategories = {
            {"Trending web series", "t/trending"},
            {"Indian TV shows", "t/indian/all/hi"},
            {"Hindi web series", "t/lang/hi"},
            {"Trending anime", "t/anime/trending"},
            {"Superhit anime", "t/anime/hits"},
            {"K-dramas", "t/lang/ko"},
            {"Top rated series", "t/cat/top_rated"}
    };
    /**
     * Each pair is a provider id and its display name. The ids match the "m/provider/<id>" paths
     * used in the other tables.
     */
    public static final String[][] providers = {
            {"8", "Netflix"},
            {"119", "Prime Video"},
            {"2336", "JioHotstar"},
            {"232", "ZEE5"},
            {"237", "SonyLIV"},
            {"350", "Apple TV+"},
            {"515", "MX Player"}
    };
    /**
     * Label and path pairs. The last entry is the bare path "genres", not an "m/..." path.
     */
    public static final String[][] providerFilters = {
            {"Netflix", "m/provider/8"},
            {"Prime Video", "m/provider/119"},
            {"JioHotstar", "m/provider/2336"},
            {"ZEE5", "m/provider/232"},
            {"SonyLIV", "m/provider/237"},
            {"Bollywood", "m/lang/hi"},
            {"Telugu", "m/lang/te"},
            {"Tamil", "m/lang/ta"},
            {"Korean", "m/lang/ko"},
            {"All genres", "genres"}
    };
    public static final String[][] movieCategories = {
            {"Bollywood movies", "m/lang/hi"},
            {"Hollywood movies", "m/lang/en"},
            {"South Indian movies", "m/lang/te"},
            {"Tamil movies", "m/lang/ta"},
            {"Telugu movies", "m/lang/te"},
            {"Malayalam movies", "m/lang/ml"},
            {"Korean movies", "m/lang/ko"},
            {"New movies", "m/cat/now_playing"},
            {"Top rated movies", "m/cat/top_rated"},
            {"Action movies", "m/genre/28"},
            {"Horror movies", "m/genre/27"},
            {"Comedy movies", "m/genre/35"},
            {"Romantic movies", "m/genre/10749"},
            {"Hindi web series", "t/lang/hi"},
            {"Korean dramas", "t/lang/ko"},
            {"Popular web series", "t/cat/popular"}
    };

    public HomeFeed(MainActivity activity, MainActivity navigator) {
        this.activity = activity;
        this.host = navigator;
        this.recycler = new RecyclerView(activity, null);
        LinearLayoutManager layout = new LinearLayoutManager(activity, 1, false);
        layout.setInitialPrefetchItemCount(3);
        this.recycler.setLayoutManager(layout);
        this.recycler.setItemViewCacheSize(6);
        // 2 is View.OVER_SCROLL_NEVER.
        this.recycler.setOverScrollMode(2);
        // 393216 is ViewGroup.FOCUS_BLOCK_DESCENDANTS, which keeps the RecyclerView itself from
        // handing focus to its children.
        this.recycler.setDescendantFocusability(393216);
        // Turning clipping off lets rows scroll through any padding instead of being cut off at
        // it.
        this.recycler.setClipToPadding(false);
        ContentAdapter pagedList = new ContentAdapter(this, 0);
        this.adapter = pagedList;
        this.recycler.setAdapter(pagedList);
        this.recycler.addOnScrollListener(new PositionListener(this, 1));
        // Called last, once the adapter is attached, so the refresh inside loadRows reaches a
        // ready RecyclerView.
        loadRows();
    }

    /**
     * With a null title there is no title view and no top padding, bodyText gets 25 instead of 30,
     * and the subtitle has no top margin. "See all" is wired to run onSeeAllClick.
     */
    public static LinearLayout buildSectionHeader(HomeFeed owner, String title, String subtitle, Runnable onSeeAllClick) {
        MainActivity context = owner.activity;
        LinearLayout row = ViewFactory.newRow(context);
        // 80 is Gravity.BOTTOM, so "See all" lines up with the bottom of the text column.
        row.setGravity(80);
        row.setPadding(ViewFactory.dp(context, 16.0f), title != null ? ViewFactory.dp(context, 12.0f) : 0, ViewFactory.dp(context, 16.0f), 0);
        LinearLayout col = ViewFactory.newColumn(context);
        if (title != null) {
            col.addView(ViewFactory.sectionTitle(context, title));
        }
        TextView sub = ViewFactory.bodyText(context, subtitle, title != null ? 30.0f : 25.0f);
        col.addView(sub, ViewFactory.marginParams(-1, -2, 0, title != null ? ViewFactory.dp(context, 4.0f) : 0, 0, 0));
        // Width 0 with weight 1 makes the text column take all space left over after "See all".
        row.addView(col, new LinearLayout.LayoutParams(0, -2, 1.0f));
        TextView seeAll = ViewFactory.linkText(context, 14.0f, -7366999, App.semiBoldFont);
        seeAll.setText("See all");
        seeAll.setPadding(ViewFactory.dp(context, 10.0f), ViewFactory.dp(context, 8.0f), 0, ViewFactory.dp(context, 4.0f));
        seeAll.setOnClickListener(new RunnableClick(onSeeAllClick, 0));
        row.addView(seeAll);
        return row;
    }

    /**
     * Does nothing if the row is not in rows. Otherwise it notifies the adapter about that single
     * position.
     */
    public final void refreshRow(MediaInfo row) {
        int pos = rows.indexOf(row);
        if (pos >= 0) adapter.notifyItemChanged(pos);
    }

    /**
     * The order sets the row positions. The seven fixed rows take 0 to 6, the 11 home and 7 series
     * category rows take 7 to 24, and the type-8 row sits at 25, for 26 rows in total.
     */
    public final void loadRows() {
        rows.clear();
        rows.add(headerRow);
        rows.add(new MediaInfo(1));
        rows.add(searchRow);
        rows.add(trendingRow);
        rows.add(new MediaInfo(4));
        rows.add(continueRow);
        rows.add(footerRow);
        for (String[] cat : homeCategories) {
            MediaInfo row = new MediaInfo(7);
            row.label = cat[0];
            row.url = cat[1];
            rows.add(row);
        }
        for (String[] cat : seriesCategories) {
            MediaInfo row = new MediaInfo(7);
            row.label = cat[0];
            row.url = cat[1];
            rows.add(row);
        }
        rows.add(new MediaInfo(8));
        // The adapter is refreshed before any async load starts, so the layout appears at once and
        // the loads then fill rows in place.
        adapter.notifyDataSetChanged();
        refreshRecent();
        App.runOnWorker(activity, new GenericHandler(6), new ListResultCallback(this, 0));
        App.runOnWorker(activity, new GenericHandler(7), new ListResultCallback(this, 1));

        // Each type-7 row gets its own async load. All of them come from the two category tables
        // above.
        for (Object o : rows) {
            MediaInfo row = (MediaInfo) o;
            if (row.type == 7) {
                App.runOnWorker(activity, new ProgressReporter(row, 17), new CallbackTask(this, row, 9));
            }
        }
        loadDetails(providerId);
        App.runOnWorker(activity, new GenericHandler(8), new ListResultCallback(this, 2));
    }

    public final void loadDetails(String provider) {
        // A cached provider needs no fetch, and only continueRow is redrawn.
        if (genreCache.containsKey(provider)) {
            refreshRow(continueRow);
            return;
        }
        App.runOnWorker(activity, new ContentLoader(1, provider), new CallbackTask(this, provider, 8));
    }

    public final void refreshRecent() {
        // Rebuilds only when the download generation differs from the last one handled.
        // searchRow.tracks gets one server per active download, in the order activeDownloads
        // returns them.
        int gen = LibraryStore.version;
        if (selectedIndex == gen) return;
        selectedIndex = gen;
        ArrayList tracks = new ArrayList();
        for (DownloadProgress dl : (ArrayList<DownloadProgress>) LibraryStore.recentItems()) {
            tracks.add(dl.server);
        }
        searchRow.tracks = tracks;
        refreshRow(searchRow);
    }
}
