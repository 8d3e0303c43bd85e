/*
 * Builds a full-screen search UI: a root frame holds a content layer with three overlapping
 * panels, plus a search bar pinned on top of it. showPanel keeps exactly one of homeScroll,
 * suggestionsScroll and resultsView visible. showHome fills the home panel from stored recent
 * searches and starts a background load of trending titles. search records an accepted query,
 * switches to the results panel and installs a fresh ResultsBinder loader on resultsAdapter. An
 * initial "q" extra runs a search straight away; otherwise the input takes focus.
 */
package online.bravoza.app;

import app.dispatch.CallbackTask;
import app.dispatch.TaskDispatcher;

import app.widget.PositionListener;

import app.updater.ViewFactory;

import app.player.GenericHandler;

import storage.LibraryStore;

import app.core.GridLayoutView;
import app.core.GridLayouts;
import app.core.GridSpacingDecoration;
import app.core.EditorActionHandler;
import app.core.InsetsPaddingListener;
import app.core.ResultsAdapter;
import app.core.ResultsBinder;
import app.core.SearchBarClickListener;
import app.core.StreamInfo3;
import core.SearchResultClickListener;
import app.core.SearchSuggestionListener;
import app.core.SearchTextWatcher;
import app.core.ToolbarActivity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * The search screen: a search bar pinned over three stacked panels (home,
 * suggestions and results), of which only one is visible at a time.
 */
public class SearchActivity extends Activity {
    public static final int INITIAL_STATE;

    public FrameLayout root;
    public FrameLayout contentLayer;
    public LinearLayout homeContent;
    public LinearLayout resultsHeader;
    public LinearLayout suggestionsContent;
    public EditText searchInput;
    public RecyclerView resultsView;
    public ResultsAdapter resultsAdapter;
    public ScrollView homeScroll, suggestionsScroll;
    public TextView statusText;
    public String query = "";
    /** Incremented on every submitted search. */
    public int searchId;
    public int topInset;
    public int bottomInset;
    /**
     * search cancels any pending run of this task on root before it starts a new query.
     */
    public final TaskDispatcher hideBarTask = new TaskDispatcher(this, 17);

    static {
        INITIAL_STATE = 0;
    }

    @Override public final void onCreate(Bundle b) {
        super.onCreate(b);
        Window w = getWindow();
        // With a transparent status bar and these layout flags, content draws behind the system
        // bars; the insets listener set further down then adjusts the bar.
        w.setStatusBarColor(Color.TRANSPARENT);
        w.setNavigationBarColor(0xFF090B10);
        w.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        // ADJUST_RESIZE shrinks the window while the keyboard is open, so the panels stay above
        // it; STATE_VISIBLE asks for the keyboard on entry.
        w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        root = new FrameLayout(this);
        root.setBackgroundColor(0xFF090B10);
        setContentView(root);

        contentLayer = new FrameLayout(this);
        root.addView(contentLayer, new FrameLayout.LayoutParams(-1, -1));

        // Home panel.
        homeScroll = new ScrollView(this);
        // Turning clip-to-padding off lets scrolled content draw into the padding area instead of
        // being cut at it.
        homeScroll.setClipToPadding(false);
        homeContent = ViewFactory.column(this);
        homeContent.setPadding(ViewFactory.dp(this, 16), ViewFactory.dp(this, 8), ViewFactory.dp(this, 16), ViewFactory.dp(this, 24));
        homeScroll.addView(homeContent);
        contentLayer.addView(homeScroll, new FrameLayout.LayoutParams(-1, -1));

        // Suggestions panel, hidden at first.
        suggestionsScroll = new ScrollView(this);
        suggestionsScroll.setClipToPadding(false);
        suggestionsContent = ViewFactory.column(this);
        suggestionsContent.setPadding(0, ViewFactory.dp(this, 4), 0, ViewFactory.dp(this, 24));
        suggestionsScroll.addView(suggestionsContent);
        suggestionsScroll.setVisibility(View.GONE);
        contentLayer.addView(suggestionsScroll, new FrameLayout.LayoutParams(-1, -1));

        // Results panel, hidden until a search runs.
        resultsView = ToolbarActivity.createRecyclerView(this);
        resultsAdapter = new ResultsAdapter(this);
        resultsView.setLayoutManager(resultsAdapter.createLayoutManager());
        resultsView.addItemDecoration(new GridSpacingDecoration(this,
                GridLayouts.columnCountFor(this)));
        resultsHeader = ViewFactory.column(this);
        resultsHeader.setPadding(ViewFactory.dp(this, 16), ViewFactory.dp(this, 8), ViewFactory.dp(this, 16), ViewFactory.dp(this, 16));
        statusText = ViewFactory.bodyText(this, 14, 0xFF8F96A9, App.regularFont);
        resultsHeader.addView(statusText);
        // The status line lives in the adapter's header view, so it scrolls together with the
        // results.
        resultsAdapter.headerView = resultsHeader;
        resultsView.setAdapter(resultsAdapter);
        resultsView.setVisibility(View.GONE);
        resultsView.addOnScrollListener(new PositionListener(this, 4));
        contentLayer.addView(resultsView, new FrameLayout.LayoutParams(-1, -1));

        // Search bar — pinned to the top, outside contentLayer: always
        // visible regardless of which panel is showing.
        LinearLayout bar = ViewFactory.row(this);
        bar.setBackgroundColor(0xFF090B10);
        bar.setTag("bar");
        bar.setPadding(ViewFactory.dp(this, 4), 0, ViewFactory.dp(this, 12), 0);
        View backBtn = ViewFactory.iconButton(this, 2131165265, 0xFFECEEF4, Color.TRANSPARENT, 44, 24);
        backBtn.setOnClickListener(new SearchBarClickListener(this, 0));
        bar.addView(backBtn);

        FrameLayout field = new FrameLayout(this);
        field.setBackground(ViewFactory.roundedStroke(ViewFactory.dp(this, 99), 0xFF11141C, ViewFactory.dp(this, 1), 0xFF262B3A));
        ImageView magnify = ViewFactory.icon(this, 2131165290, 0xFF8F96A9, 18);
        FrameLayout.LayoutParams mp = new FrameLayout.LayoutParams(
                ViewFactory.dp(this, 18), ViewFactory.dp(this, 18), Gravity.START | Gravity.CENTER_VERTICAL);
        mp.leftMargin = ViewFactory.dp(this, 14);
        field.addView(magnify, mp);

        searchInput = new EditText(this);
        searchInput.setHint("Search movies, series, people…");
        searchInput.setHintTextColor(0xFF8F96A9);
        searchInput.setTextColor(0xFFECEEF4);
        searchInput.setTextSize(15);
        searchInput.setTypeface(App.regularFont);
        searchInput.setSingleLine(true);
        searchInput.setBackground(null);
        searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // 40dp of padding on each side keeps typed text clear of the magnifier on the left (14dp
        // margin plus 18dp icon makes 32dp) and of the 36dp clear button on the right.
        searchInput.setPadding(ViewFactory.dp(this, 40), 0, ViewFactory.dp(this, 40), 0);
        field.addView(searchInput, new FrameLayout.LayoutParams(-1, -1));

        FrameLayout clear = ViewFactory.iconButton(this, 2131165271, 0xFF8F96A9, Color.TRANSPARENT, 36, 18);
        // Hidden at first; SearchTextWatcher is the only listener handed a reference to it.
        clear.setVisibility(View.GONE);
        clear.setOnClickListener(new SearchBarClickListener(this, 1));
        field.addView(clear, new FrameLayout.LayoutParams(
                ViewFactory.dp(this, 36), ViewFactory.dp(this, 36), Gravity.END | Gravity.CENTER_VERTICAL));
        // Zero width with weight 1 makes the field fill the bar to the right of the back button.
        bar.addView(field, ViewFactory.marginParams(0, ViewFactory.dp(this, 46), ViewFactory.dp(this, 4), 0, 0, 0));
        ((LinearLayout.LayoutParams) field.getLayoutParams()).weight = 1;
        // Added after contentLayer, so the bar is drawn above every panel in the frame, at a fixed
        // height of 64dp.
        root.addView(bar, new FrameLayout.LayoutParams(-1, ViewFactory.dp(this, 64), Gravity.TOP));

        searchInput.addTextChangedListener(new SearchTextWatcher(this, clear));

        searchInput.setOnEditorActionListener(new EditorActionHandler(this, 1));

        root.setOnApplyWindowInsetsListener(new InsetsPaddingListener(this, bar, 3));

        String initial = getIntent().getStringExtra("q");

        // The home panel is built even when an initial query follows, so its content already
        // exists once the user returns from results.
        showHome();
        // An empty "q" extra is treated the same as a missing one.
        if (initial != null && !initial.isEmpty()) {
            searchInput.setText(initial);
            search(initial);
        } else {
            searchInput.requestFocus();
        }
    }

    /** Builds the home panel: recent searches (if any) and today's trending titles. */
    public final void showHome() {
        homeContent.removeAllViews();
        ArrayList<String> recent = new ArrayList<>();
        // Recent terms are re-read from the store each time; optString turns every element into a
        // string.
        JSONArray arr = LibraryStore.readArray("searches");
        for (int i = 0; i < arr.length(); i++) recent.add(arr.optString(i));
        // The heading, the Clear action and the chips appear only when at least one stored term
        // exists.
        if (!recent.isEmpty()) {
            LinearLayout head = ViewFactory.row(this);
            head.addView(ViewFactory.title(this, "Recent searches", 24),
                    new LinearLayout.LayoutParams(0, -2, 1));
            TextView clear = ViewFactory.lineText(this, 13, 0xFF8F96A9, App.mediumFont);
            clear.setText("Clear");
            clear.setPadding(ViewFactory.dp(this, 10), ViewFactory.dp(this, 8), 0, ViewFactory.dp(this, 8));
            clear.setOnClickListener(new SearchBarClickListener(this, 2));
            head.addView(clear);
            homeContent.addView(head, ViewFactory.marginParams(-1, -2, 0, ViewFactory.dp(this, 12), 0, ViewFactory.dp(this, 6)));
            GridLayoutView chips = new GridLayoutView(this, ViewFactory.dp(this, 8));
            for (final String term : recent) {
                View chip = ViewFactory.chip(this, term, false);
                // Each listener captures its own term, so tapping a chip acts on that exact text.
                chip.setOnClickListener(new SearchSuggestionListener(1, term, this));
                chips.addView(chip, new ViewGroup.LayoutParams(
                        -2, ViewFactory.dp(this, 36)));
            }
            homeContent.addView(chips);
        }
        homeContent.addView(ViewFactory.title(this, "Trending today", 24),
                ViewFactory.marginParams(-1, -2, 0, ViewFactory.dp(this, 22), 0, ViewFactory.dp(this, 10)));
        LinearLayout trendingGrid = ViewFactory.column(this);
        // The trending column is added empty; it is handed to the CallbackTask given to
        // runOnWorker to be filled.
        homeContent.addView(trendingGrid);
        App.runOnWorker(this, new GenericHandler(12),
                new CallbackTask(this, trendingGrid, 11));
    }

    public final void hideKeyboard() {
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
    }

    /** Runs a search for the trimmed query; blank queries are ignored. */
    public final void search(String raw) {
        String nq = raw.trim();
        // A query that is blank after trimming, such as "   ", returns before any state changes.
        if (nq.length() < 1) return;
        query = nq;
        // searchId rises once per accepted query; e.g. two searches leave it at 2.
        searchId++;
        root.removeCallbacks(hideBarTask);
        hideKeyboard();
        // Saved before the panel switch, so the term appears among the recent chips the next time
        // showHome runs.
        LibraryStore.addSearch(nq);
        showPanel(resultsView);
        statusText.setText("Searching for “" + nq + "”…");

        final String q = nq;
        // A one-element array is a mutable holder that can be passed to ResultsBinder while the
        // reference itself stays final; it starts as false.
        final boolean[] empty = {false};
        resultsAdapter.emptyMessage =
                "Nothing found for “" + q + "”. Check the spelling, or try the title in English.";

        // Each search installs a new loader, replacing the one from the previous query.
        resultsAdapter.setLoader(new ResultsBinder(this, q, empty));
        resultsView.scrollToPosition(0);
    }

    /** Shows {@code active} and hides the other panels. */
    public final void showPanel(View active) {
        // A view outside this array leaves all three panels hidden.
        View[] panels = {homeScroll, suggestionsScroll, resultsView};
        for (View p : panels) {
            p.setVisibility(p == active ? View.VISIBLE : View.GONE);
        }
    }

    /** One result row: thumbnail (round for people), title and a type/year or known-for line. */
    public final LinearLayout resultRow(StreamInfo3 item, boolean padded) {
        LinearLayout row = ViewFactory.row(this);
        row.setPadding(padded ? ViewFactory.dp(this, 16) : 0, ViewFactory.dp(this, 8),
                padded ? ViewFactory.dp(this, 16) : 0, ViewFactory.dp(this, 8));
        row.setBackground(ViewFactory.ripple(null, 0x1AFFFFFF));
        // This single check drives the thumbnail shape, its height and the subtitle text.
        boolean person = "person".equals(item.type);
        FrameLayout thumb = new FrameLayout(this);
        thumb.setBackground(ViewFactory.roundedRect(ViewFactory.dp(this, person ? 99 : 6), 0xFF191D28));
        // For people the 46x46dp thumbnail is clipped with a 23dp radius, half its side, which
        // makes a circle; titles get a 46x68dp poster with 6dp corners.
        ViewFactory.clipToRadius(thumb, ViewFactory.dp(this, person ? 23 : 6));
        ImageView img = new ImageView(this);
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        thumb.addView(img, new FrameLayout.LayoutParams(-1, -1));
        ViewFactory.loadImage(img, item.posterPath);
        row.addView(thumb, new LinearLayout.LayoutParams(ViewFactory.dp(this, 46), ViewFactory.dp(this, !person ? 68 : 46)));
        LinearLayout text = ViewFactory.column(this);
        TextView name = ViewFactory.lineText(this, 15, 0xFFECEEF4, App.mediumFont);
        name.setText(item.title);
        text.addView(name);
        TextView sub = ViewFactory.lineText(this, 12.5F, 0xFF8F96A9, App.regularFont);
        // Because + binds tighter than ?:, the year is appended only for non-people: a person
        // shows knownFor or "Person", a title shows "Series · Y" or just "Movie" when year is 0.
        sub.setText(person ? (item.subtitle.isEmpty() ? "Person" : item.subtitle)
                : ("tv".equals(item.type) ? "Series" : "Movie")
                + (item.year > 0 ? " · " + item.year : ""));
        text.addView(sub, ViewFactory.marginParams(-1, -2, 0, ViewFactory.dp(this, 4), 0, 0));
        row.addView(text, ViewFactory.marginParams(0, -2, ViewFactory.dp(this, 14), 0, 0, 0));
        ((LinearLayout.LayoutParams) text.getLayoutParams()).weight = 1;
        // The listener receives the person flag and the item so it can act on the result that was
        // tapped.
        row.setOnClickListener(new SearchResultClickListener(this, person, item));
        return row;
    }

    @Override public final void finish() {
        // The keyboard is hidden before finishing, while the input's window token is still valid;
        // the screen then leaves with a plain fade-out and no enter animation.
        hideKeyboard();
        super.finish();
        overridePendingTransition(0, android.R.anim.fade_out);
    }
}
