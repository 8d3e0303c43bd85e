/*
 * Builds one browse tab (movies, series or anime, chosen by type) as a results list with a header
 * that holds a title, a subtitle and rows of filter chips. Chip callbacks change the public sort,
 * language, genre or animeMovies fields. rebuild redraws the chips from those fields,
 * normalizeSort drops sort choices the current filters do not allow, and reload turns the fields
 * into a request path for the adapter's loader. The constructor builds the header before the first
 * reload, because reload and updateLabels read titleView and subtitleView. genres starts empty, so
 * no genre row appears until it is filled and rebuild runs again.
 */
package app.core;

import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import online.bravoza.app.App;
import online.bravoza.app.MainActivity;

import app.task.FetchTask;
import app.task.GenreListTask;
import app.updater.ViewFactory;

public final class BrowseSection {
    /**
     * Each entry is {key, label}: the key is matched against sort and used in reload's path, and
     * the label is both the chip text and the subtitle text.
     */
    public static final String[][] MOVIE_SORTS = {
            {"trending", "Trending"},
            {"popular", "Popular"},
            {"now_playing", "In cinemas"},
            {"new", "Newest"},
            {"top_rated", "Top rated"},
            {"upcoming", "Coming soon"}
    };
    public static final String[][] TV_SORTS = {
            {"trending", "Trending"},
            {"popular", "Popular"},
            {"top_rated", "Top rated"},
            {"on_the_air", "New episodes"},
            {"airing_today", "Airing today"}
    };
    public static final String[][] ANIME_SORTS = {
            {"trending", "Trending"},
            {"hits", "Superhits"},
            {"new", "New releases"}
    };
    /**
     * The empty key means no language filter; every filter check in this class treats an empty
     * language as unset.
     */
    public static final String[][] LANGUAGES = {
            {"", "All languages"},
            {"hi", "Hindi"},
            {"en", "English"},
            {"ta", "Tamil"},
            {"te", "Telugu"},
            {"ml", "Malayalam"},
            {"kn", "Kannada"},
            {"ko", "Korean"},
            {"ja", "Japanese"}
    };

    public boolean animeMovies;
    public final MainActivity activity;
    public final ResultsAdapter adapter;
    public final LinearLayout container;
    public String genre = "";
    /**
     * Raw list of {key, label} String arrays; rebuild casts each element to String[], so any other
     * element type throws ClassCastException.
     */
    public List genres = new ArrayList();
    public final RecyclerView list;
    public String language = "";
    public String network = "";
    /**
     * "trending" is present in all three sort tables, so updateLabels finds a label for the first
     * load whatever the type.
     */
    public String sort = "trending";
    public TextView subtitleView;
    public TextView titleView;
    public final int type; // 0 movies, 1 series, 2 anime

    public BrowseSection(MainActivity activity, int type) {
        this.activity = activity;
        this.type = type;
        list = new RecyclerView(activity, null);
        adapter = new ResultsAdapter(activity);
        list.setLayoutManager(adapter.createLayoutManager());
        list.addItemDecoration(new GridSpacingDecoration(
                activity, GridLayouts.columnCountFor(activity)));
        list.setClipToPadding(false);
        list.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
        list.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        // Header holding the title and the filter chip rows above the results.
        container = ViewFactory.verticalLayout(activity);
        container.setPadding(0, ViewFactory.dp(activity, 12), 0, ViewFactory.dp(activity, 16));
        // The header is attached to the adapter before setAdapter and is filled by rebuild
        // afterwards; because the same LinearLayout is kept, later rebuilds change the header in
        // place.
        adapter.headerView = container;
        list.setAdapter(adapter);
        // rebuild must run before reload, because it creates the title and subtitle views that
        // reload refreshes through updateLabels.
        rebuild();
        // Anime skips the genre request, since rebuild shows no language or genre rows for type 2.
        if (type != 2) {
            App.runOnWorker(activity, new GenreListTask(type, 2),
                    new ListLoadCallback(this, 0));
        }
        reload();
    }

    /**
     * Appends one horizontally scrolling row to the header with a chip for each {key, label} item
     * and marks the chip whose key equals current. Each chip's ClickHandler gets its item, the
     * current key and the action.
     */
    public final void addChipRow(String[][] items, String current,
                                 ListLoadCallback action) {
        MainActivity context = activity;
        HorizontalScrollView scroll = new HorizontalScrollView(context);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
        LinearLayout row = ViewFactory.horizontalLayout(context);
        row.setPadding(ViewFactory.dp(context, 16), 0, ViewFactory.dp(context, 16), 0);
        TextView selected = null;
        for (String[] item : items) {
            // A null current matches no key, so no chip is selected and no scroll task is posted.
            boolean sel = item[0].equals(current);
            TextView chip = ViewFactory.chip(context, item[1], sel);
            if (sel) {
                selected = chip;
            }
            chip.setOnClickListener(new ClickHandler(item, current, action, 0));
            row.addView(chip, ViewFactory.layoutParams(-2, ViewFactory.dp(context, 36),
                    0, 0, ViewFactory.dp(context, 8), 0));
        }
        scroll.addView(row);
        container.addView(scroll, ViewFactory.layoutParams(
                -1, -2, 0, ViewFactory.dp(context, 12), 0, 0));
        if (selected != null) {
            // Posted, not run at once, so it runs after the new row has been through a layout pass
            // and the selected chip has a position.
            scroll.post(new FetchTask(this, scroll, selected, 4));
        }
    }

    /**
     * Clears every child of the header first, so it can be called again after any filter change
     * without duplicating rows.
     */
    public final void rebuild() {
        LinearLayout c = container;
        c.removeAllViews();
        String title = type == 0 ? "Browse" : type == 1 ? "Binge-worthy" : "Anime";
        MainActivity context = activity;
        TextView header = ViewFactory.heading(context, title);
        header.setPadding(ViewFactory.dp(context, 16), 0,
                ViewFactory.dp(context, 16), 0);
        c.addView(header);
        titleView = ViewFactory.titleText(context, "", 40f);
        titleView.setPadding(ViewFactory.dp(context, 16), ViewFactory.dp(context, 4),
                ViewFactory.dp(context, 16), 0);
        c.addView(titleView);
        subtitleView = ViewFactory.text(context, 13f,
                0xFF8F96A9, App.mediumFont);
        subtitleView.setPadding(ViewFactory.dp(context, 16), ViewFactory.dp(context, 4),
                ViewFactory.dp(context, 16), 0);
        c.addView(subtitleView);
        updateLabels();
        // Anime gets only a series/movies toggle and its own sort row, with no language or genre
        // rows.
        if (type == 2) {
            addChipRow(new String[][]{{"tv", "Series"}, {"movie", "Movies"}},
                    animeMovies ? "movie" : "tv", new ListLoadCallback(this, 1));
            addChipRow(ANIME_SORTS, sort, new ListLoadCallback(this, 2));
            return;
        }
        java.util.ArrayList<String[]> sorts = new java.util.ArrayList<>();
        // Release-window sorts are only offered while no filter is set.
        for (String[] s : (type == 0 ? MOVIE_SORTS : TV_SORTS)) {
            // Example: with language "hi" on movies, the sort row becomes Trending, Popular,
            // Newest, Top rated.
            if ((!language.isEmpty() || !genre.isEmpty()) && (s[0].equals("now_playing") || s[0].equals("upcoming")
                    || s[0].equals("on_the_air") || s[0].equals("airing_today"))) {
                continue;
            }
            sorts.add(s);
        }
        // TV_SORTS has no "new" entry. While a filter is set it is inserted at index 1, giving
        // Trending, Newest, Popular, Top rated.
        if (type == 1 && (!language.isEmpty() || !genre.isEmpty())) {
            sorts.add(1, new String[]{"new", "Newest"});
        }
        addChipRow(sorts.toArray(new String[0][]), sort,
                new ListLoadCallback(this, 3));
        addChipRow(LANGUAGES, language, new ListLoadCallback(this, 4));
        if (!genres.isEmpty()) {
            // One slot longer than genres, so index 0 can hold the "All genres" entry with the
            // empty key.
            String[][] gs = new String[genres.size() + 1][];
            gs[0] = new String[]{"", "All genres"};
            for (int i = 0; i < genres.size(); i++) {
                gs[i + 1] = (String[]) genres.get(i);
            }
            addChipRow(gs, genre, new ListLoadCallback(this, 5));
        }
    }

    /**
     * Keeps sort pointing at a chip that rebuild would show. Example: sort "upcoming" with a
     * language picked becomes "popular". Series sort "new" with all filters cleared becomes
     * "trending", because series offer Newest only while filtered.
     */
    public final void normalizeSort() {
        boolean hasFilter = !language.isEmpty() || !genre.isEmpty();
        if (hasFilter && (sort.equals("now_playing") || sort.equals(
                "upcoming") || sort.equals("on_the_air") || sort.equals(
                "airing_today"))) {
            sort = "popular";
        }
        if (!hasFilter && type == 1 && sort.equals("new")) {
            sort = "trending";
        }
    }

    /**
     * Three path shapes. Example: unfiltered movies with "trending" give "m/trending/week". Series
     * with "top_rated" and language "ta" give "t/discover?lang=ta&genre=&sort=vote_average.desc".
     * Anime movies with "new" give "m/anime/new".
     */
    public final void reload() {
        // Anime ignores this prefix and picks "m" or "t" from animeMovies instead.
        String prefix = type == 0 ? "m" : "t";
        String path;
        if (type == 2) {
            path = (animeMovies ? "m" : "t") + "/anime/" + sort;
        } else if (language.isEmpty() && genre.isEmpty()) {
            if (sort.equals("trending")) {
                path = prefix + "/trending" + (type == 0 ? "/week" : "");
            } else if (sort.equals("new")) {
                path = prefix + "/discover?sort=primary_release_date.desc";
            } else {
                path = prefix + "/cat/" + sort;
            }
        } else {
            // With a filter, every sort other than top_rated and new, trending included, falls
            // back to popularity.desc.
            String order = sort.equals("top_rated") ? "vote_average.desc"
                    : sort.equals("new") ? (type == 1
                            ? "first_air_date.desc"
                            : "primary_release_date.desc") : "popularity.desc";
            path = prefix + "/discover?lang=" + language + "&genre=" + genre
                    + "&sort=" + order;
        }
        adapter.emptyMessage = "No titles match these filters.";
        adapter.setLoader(new ContentLoader(0, path));
        list.scrollToPosition(0);
        // updateLabels dereferences both label views, so it runs only once rebuild has created
        // them.
        if (titleView != null) {
            updateLabels();
        }
    }

    /**
     * Example: type 1, language "ko", empty network and genre, sort "popular" give the title
     * "Korean Web Series" and the subtitle "Popular". Setting a genre changes the subtitle to
     * "Popular · filtered".
     */
    public final void updateLabels() {
        String kind = type == 0 ? "Movies" : (type == 1 ? "Web Series" : "Anime");
        String lang = "";
        for (String[] l : LANGUAGES) {
            // The isEmpty check keeps "All languages" out of the title; trim then drops the
            // trailing space, so an unfiltered movie tab reads "Movies".
            if (l[0].equals(language) && !language.isEmpty()) {
                lang = l[1] + " ";
            }
        }
        String net = network.isEmpty() ? "" : network + " ";
        titleView.setText(type == 2 ? (animeMovies ? "Anime movies"
                : "Anime series") : (lang + net + kind).trim());
        String s = "";
        for (String[] x : (type == 0 ? MOVIE_SORTS
                : (type == 1 ? TV_SORTS : ANIME_SORTS))) {
            if (x[0].equals(sort)) {
                s = x[1];
            }
        }
        subtitleView.setText(type == 2
                ? ("Japanese animation from 2005 on \u00b7 " + s)
                : (s + (language.isEmpty() && genre.isEmpty()
                ? "" : " \u00b7 filtered")));
    }
}
