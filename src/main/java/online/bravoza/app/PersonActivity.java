/*
 * Builds a person's page in two phases. onCreate sets up a results grid whose header is the
 * container column, shows a loading state through showStatus, and starts background work keyed by
 * the intent's id. buildContent later reads the person field, which must be non-null by then, and
 * replaces the loading state with a profile header, an optional biography and two filter chips.
 * showSeries picks which credit list seeds the grid loader and which empty message applies. Both
 * methods clear container first, so either can run repeatedly.
 */
package online.bravoza.app;

import task.CacheCleaner;
import app.task.ProgressReporter;
import task.ProgressView;

import app.player.ui.ActionClickListener;

import app.updater.ViewFactory;

import app.core.FlagToggleListener;
import app.core.GridLayouts;
import app.core.GridSpacingDecoration;
import core.PersonDetails;
import app.core.ResultsAdapter;
import app.core.SpinnerView;
import app.core.ToolbarActivity;
import app.core.ApiClient;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * The actor/crew page: profile header, biography and a Movies/Series
 * filtered poster grid.
 */
public class PersonActivity extends ToolbarActivity {
    public static final int DEFAULT_TAB;
    public LinearLayout container;
    public RecyclerView recyclerView;
    public PersonDetails person;
    public boolean showSeries;
    public ResultsAdapter adapter;

    static {
        DEFAULT_TAB = 0;
    }

    @Override public final void onCreate(Bundle b) {
        super.onCreate(b);
        // A missing "id" extra yields 0, and that value is still passed to both worker tasks
        // below.
        final int id = getIntent().getIntExtra("id", 0);
        final String name = getIntent().getStringExtra("name");
        recyclerView = ToolbarActivity.createRecyclerView(this);
        adapter = new ResultsAdapter(this);
        recyclerView.setLayoutManager(adapter.createLayoutManager());
        recyclerView.addItemDecoration(new GridSpacingDecoration(this, GridLayouts.columnCountFor(this)));
        container = ViewFactory.column(this);
        container.setPadding(ViewFactory.dp(this, 16), ViewFactory.dp(this, 8), ViewFactory.dp(this, 16), ViewFactory.dp(this, 18));
        adapter.headerView = container;
        recyclerView.setAdapter(adapter);
        // A null name becomes an empty string here and again in showStatus, so no null text is
        // ever set.
        setupHeader(recyclerView, name == null ? "" : name, false);
        // Cleared while loading; buildContent later sets the wording for the chosen tab.
        adapter.emptyMessage = "";
        showStatus(name);
        // The background work starts last, after the header and spinner are already in place.
        App.runOnWorker(this, new CacheCleaner(id, 3), new ProgressView(id, 5, this));
    }

    /** Loading state: the name as title with a spinner below it. */
    public final void showStatus(String name) {
        // Clears whatever the column holds, so this can also replace previously built content.
        container.removeAllViews();
        container.addView(ViewFactory.title(this, name == null ? "" : name, 40));
        SpinnerView spinner = new SpinnerView(this);
        // The spinner is 30dp square with a 30dp top margin; its params are then cast back from
        // the view to centre it horizontally within the column.
        container.addView(spinner, ViewFactory.marginParams(ViewFactory.dp(this, 30), ViewFactory.dp(this, 30), 0, ViewFactory.dp(this, 30), 0, 0));
        ((LinearLayout.LayoutParams) spinner.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL;
        adapter.notifyDataSetChanged();
    }

    public final void buildContent() {
        // Every string field used below is read with isEmpty directly, so birthday, deathday,
        // birthplace and biography must be non-null, as must the movies and series lists.
        final PersonDetails p = person;
        container.removeAllViews();

        LinearLayout header = ViewFactory.row(this);
        header.setGravity(Gravity.TOP);
        FrameLayout photo = new FrameLayout(this);
        photo.setBackground(ViewFactory.roundedRect(ViewFactory.dp(this, 14), 0xFF191D28));
        ViewFactory.clipToRadius(photo, ViewFactory.dp(this, 14));
        ImageView img = new ImageView(this);
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        photo.addView(img, new FrameLayout.LayoutParams(-1, -1));
        ViewFactory.loadImage(img, ApiClient.buildImageUrl("w342", p.profilePath));
        header.addView(photo, new LinearLayout.LayoutParams(ViewFactory.dp(this, 120), ViewFactory.dp(this, 180)));

        LinearLayout info = ViewFactory.column(this);
        info.addView(ViewFactory.label(this, p.department));
        TextView title = ViewFactory.title(this, p.name, 36);
        title.setSingleLine(false);
        title.setMaxLines(3);
        info.addView(title, ViewFactory.marginParams(-1, -2, 0, ViewFactory.dp(this, 4), 0, 0));
        ArrayList<String> meta = new ArrayList<>();
        // A death date appears only together with a birthday, giving "Born B · Died D"; the counts
        // line is always added, so meta has one to three lines, e.g. "12 movies · 3 series".
        if (!p.birthday.isEmpty()) meta.add("Born " + p.birthday + (p.deathday.isEmpty() ? "" : " · Died " + p.deathday));
        if (!p.birthplace.isEmpty()) meta.add(p.birthplace);
        meta.add(p.movies.size() + " movies · " + p.series.size() + " series");
        for (String line : meta) {
            TextView mt = ViewFactory.bodyText(this, 13, 0xFF8F96A9, App.regularFont);
            mt.setText(line);
            info.addView(mt, ViewFactory.marginParams(-1, -2, 0, ViewFactory.dp(this, 6), 0, 0));
        }
        // Zero width with weight 1 lets the info column take all the width left after the 120dp
        // photo and the 16dp gap.
        header.addView(info, ViewFactory.marginParams(0, -2, ViewFactory.dp(this, 16), 0, 0, 0));
        ((LinearLayout.LayoutParams) info.getLayoutParams()).weight = 1;
        container.addView(header);

        // The biography block is omitted entirely when empty; otherwise it is clipped to five
        // lines and ends in an ellipsis.
        if (!p.biography.isEmpty()) {
            TextView bio = ViewFactory.bodyText(this, 14, 0xCCECEEF4, App.regularFont);
            bio.setText(p.biography);
            bio.setLineSpacing(ViewFactory.dp(this, 3), 1.0f);
            bio.setMaxLines(5);
            bio.setEllipsize(TextUtils.TruncateAt.END);
            bio.setOnClickListener(new ActionClickListener(bio, 10));
            container.addView(bio, ViewFactory.marginParams(-1, -2, 0, ViewFactory.dp(this, 16), 0, 0));
        }

        LinearLayout chips = ViewFactory.row(this);
        // Chip labels carry the list sizes, e.g. "Movies (12)", and exactly one chip is drawn
        // selected according to showSeries.
        View movies = ViewFactory.chip(this, "Movies (" + p.movies.size() + ")", !showSeries);
        View series = ViewFactory.chip(this, "Series (" + p.series.size() + ")", showSeries);
        movies.setOnClickListener(new FlagToggleListener(this, 0));
        series.setOnClickListener(new FlagToggleListener(this, 1));
        chips.addView(movies, ViewFactory.marginParams(-2, ViewFactory.dp(this, 36), 0, 0, ViewFactory.dp(this, 8), 0));
        chips.addView(series, new LinearLayout.LayoutParams(-2, ViewFactory.dp(this, 36)));
        container.addView(chips, ViewFactory.marginParams(-1, -2, 0, ViewFactory.dp(this, 18), 0, 0));

        // The same flag picks both the seed list and the empty message, so they always describe
        // the same tab.
        ArrayList seed = showSeries ? p.series : p.movies;
        adapter.emptyMessage = showSeries ? "No series." : "No movies.";
        adapter.setLoader(new ProgressReporter(seed, 18));
    }
}
