/*
 * Builds a scrolling column whose content depends on the "platforms" extra. In platform mode it
 * draws seven provider cards from HomeFeed.providers, each with three options that open
 * GenreClickListener with index 0, 1 or 2. Otherwise it shows a spinner and hands the loading to
 * App.runOnWorker. addGenreSection appends a media-type heading and a two-per-row grid of genre
 * cards into content2, so onCreate must have created content2 before it is called. Cards on both
 * paths cycle through the same gradient pairs.
 */
package online.bravoza.app;

import app.dispatch.CallbackTask;

import app.updater.ViewFactory;

import app.player.GenericHandler;

import app.core.ToolbarActivity;
import app.core.HomeFeed;
import app.core.SpinnerView;
import app.core.ClickHandler;
import app.core.GenreClickListener;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

public class GenresActivity extends ToolbarActivity {

    /**
     * Six top-left-to-bottom-right gradient pairs; card i uses pair i % 6, so the seventh card
     * reuses the first pair.
     */
    public static final int[][] gradientColors = {
            {0xFF3A1C2C, 0xFF151821}, {0xFF1C2B3A, 0xFF151821},
            {0xFF2E2A16, 0xFF151821}, {0xFF16302A, 0xFF151821},
            {0xFF2A1F3D, 0xFF151821}, {0xFF3A2416, 0xFF151821}
    };
    /**
     * The column that both onCreate and addGenreSection append to.
     */
    public LinearLayout content2;

    @Override
    public final void onCreate(Bundle b) {
        super.onCreate(b);
        boolean platformsMode = getIntent().getBooleanExtra("platforms", false);
        ScrollView sv = new ScrollView(this);
        sv.setClipToPadding(false);
        sv.setOverScrollMode(ScrollView.OVER_SCROLL_NEVER);
        content2 = ViewFactory.createColumn(this);
        content2.setPadding(ViewFactory.dp(this, 16), ViewFactory.dp(this, 8), ViewFactory.dp(this, 16),
                ViewFactory.dp(this, 16));
        sv.addView(content2);
        // setupHeader receives the ScrollView that already contains content2.
        setupHeader(sv, platformsMode ? "Platforms" : "Categories", false);
        content2.addView(ViewFactory.createSectionTitle(this, platformsMode ? "Streaming platforms" : "Browse by genre"));
        content2.addView(ViewFactory.createHeading(this, platformsMode ? "Platforms" : "Categories", 40),
                ViewFactory.createParams(-1, -2, 0, ViewFactory.dp(this, 4), 0, 0));
        if (platformsMode) {
            // The fixed count of 7 requires HomeFeed.providers to hold at least seven entries, or
            // the indexing throws. Each entry's index 1 is used as the card heading.
            for (int i = 0; i < 7; i++) {
                String[] p = HomeFeed.providers[i];
                LinearLayout card = ViewFactory.createColumn(this);
                int[] colors = gradientColors[i % gradientColors.length];
                GradientDrawable cardDrawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);
                cardDrawable.setCornerRadius(ViewFactory.dp(this, 16));
                cardDrawable.setStroke(ViewFactory.dp(this, 1), 0x14FFFFFF);
                card.setBackground(cardDrawable);
                card.setPadding(ViewFactory.dp(this, 16), ViewFactory.dp(this, 14), ViewFactory.dp(this, 16),
                        ViewFactory.dp(this, 14));
                card.addView(ViewFactory.createHeading(this, p[1], 30));
                ViewGroup actions = ViewFactory.createRow(this);
                View m = ViewFactory.createOption(this, "Movies", false);
                View t = ViewFactory.createOption(this, "Web series", false);
                View a = ViewFactory.createOption(this, "Biggest hits", false);
                // Index 0, 1 and 2 correspond to the Movies, Web series and Biggest hits options.
                m.setOnClickListener(new GenreClickListener(this, p, 0));
                t.setOnClickListener(new GenreClickListener(this, p, 1));
                a.setOnClickListener(new GenreClickListener(this, p, 2));
                actions.addView(m, ViewFactory.createParams(-2, ViewFactory.dp(this, 36), 0, 0, ViewFactory.dp(this, 8), 0));
                actions.addView(t, ViewFactory.createParams(-2, ViewFactory.dp(this, 36), 0, 0, ViewFactory.dp(this, 8), 0));
                // The last option gets no right margin, so the 8dp gap appears only between
                // options.
                actions.addView(a, new LinearLayout.LayoutParams(-2, ViewFactory.dp(this, 36)));
                card.addView(actions, ViewFactory.createParams(-1, -2, 0, ViewFactory.dp(this, 10), 0, 0));
                // The first card sits 20dp below the heading and later cards 12dp apart.
                content2.addView(card, ViewFactory.createParams(-1, -2, 0, ViewFactory.dp(this, i == 0 ? 20 : 12), 0, 0));
            }
        } else {
            SpinnerView spinner = new SpinnerView(this);
            content2.addView(spinner, ViewFactory.createParams(ViewFactory.dp(this, 32), ViewFactory.dp(this, 32), 0,
                    ViewFactory.dp(this, 40), 0, 0));
            ((LinearLayout.LayoutParams) spinner.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL;
            // The spinner is passed to the callback task while the load runs off the main thread.
            App.runOnWorker(this, new GenericHandler(5), new CallbackTask(this, spinner, 7));
        }
    }

    /**
     * Each genre entry shows its index 1 as the label and is passed to ClickHandler with the
     * endpoint. With five genres the rows are [0,1], [2,3] and [4, spacer], and the colors follow
     * i % 6.
     */
    public final void addGenreSection(String mediaType, String endpoint, List<String[]> catalog) {
        content2.addView(ViewFactory.createHeading(this, mediaType, 26),
                ViewFactory.createParams(-1, -2, 0, ViewFactory.dp(this, 26), 0, ViewFactory.dp(this, 10)));
        ViewGroup currentRow = null;
        for (int i = 0; i < catalog.size(); i++) {
            // Even indices open a new row; every row except the first gets a 10dp top margin.
            if (i % 2 == 0) {
                currentRow = ViewFactory.createRow(this);
                content2.addView(currentRow, ViewFactory.createParams(-1, -2, 0, i == 0 ? 0 : ViewFactory.dp(this, 10), 0, 0));
            }
            final String[] genre = catalog.get(i);
            FrameLayout card = new FrameLayout(this);
            int[] colors = gradientColors[i % gradientColors.length];
            GradientDrawable cardDrawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);
            cardDrawable.setCornerRadius(ViewFactory.dp(this, 14));
            cardDrawable.setStroke(ViewFactory.dp(this, 1), 0x14FFFFFF);
            card.setBackground(ViewFactory.rippleBackground(cardDrawable, 0x22FFFFFF));
            TextView t = ViewFactory.createLabel(this, 24, 0xFFECEEF4, App.displayFont);
            t.setLetterSpacing(0.04f);
            t.setText(genre[1]);
            t.setMaxLines(2);
            FrameLayout.LayoutParams tp = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM | Gravity.START);
            tp.setMargins(ViewFactory.dp(this, 14), 0, ViewFactory.dp(this, 14), ViewFactory.dp(this, 12));
            card.addView(t, tp);
            card.setClickable(true);
            card.setOnClickListener(new ClickHandler(this, genre, endpoint));
            // Zero width with weight 1 splits the row evenly. Only the left (even) card gets the
            // 10dp right margin, which forms the gutter.
            LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(0, ViewFactory.dp(this, 74), 1);
            if (i % 2 == 0) {
                clp.rightMargin = ViewFactory.dp(this, 10);
            }
            currentRow.addView(card, clp);
        }
        // Pad an odd last row so its single card keeps half the width.
        if (catalog.size() % 2 == 1 && currentRow != null) {
            currentRow.addView(new FrameLayout(this), new LinearLayout.LayoutParams(0, ViewFactory.dp(this, 74), 1));
        }
    }

}
