/*
 * Base of the edge-to-edge screens with a top bar (Detail, Downloads, Genres, List, MyList, Person,
 * Trending). onCreate lets the content draw behind the system bars, as MainActivity and
 * SearchActivity do. setupHeader puts the scrolling content under a 56 dp bar holding a back arrow
 * and the title; InsetsPaddingListener kind 2 sizes the bar and pads the content by the insets.
 * With overlay (Detail) the bar starts transparent over the content, and the screen's own scroll
 * listener fades headerView and titleView in.
 */
package app.core;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.updater.ViewFactory;

import online.bravoza.app.App;

public class ToolbarActivity extends Activity {
    /** Status-bar and navigation-bar insets, written by InsetsPaddingListener kind 2. */
    public int marginTop;
    public int marginBottom;
    /** The bar: its background view, then the row (tagged "row") with the back arrow and title. */
    public FrameLayout headerContainer;
    public View headerView;
    public TextView titleView;
    /** True while the bar overlays the content, which then gets no top padding. */
    public boolean dimmed;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window w = getWindow();
        w.setStatusBarColor(Color.TRANSPARENT);
        w.setNavigationBarColor(0xFF090B10);
        w.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /** A vertical list that scrolls under the bars. */
    public static RecyclerView createRecyclerView(Activity activity) {
        RecyclerView recyclerView = new RecyclerView(activity);
        recyclerView.setClipToPadding(false);
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        return recyclerView;
    }

    public void setupToolbar(View content, String title, boolean overlay) {
        setupHeader(content, title, overlay);
    }

    /** Makes content the screen under a top bar with a back arrow and title. */
    public void setupHeader(View content, String title, boolean overlay) {
        dimmed = overlay;
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF090B10);
        root.addView(content, new FrameLayout.LayoutParams(-1, -1));
        headerContainer = new FrameLayout(this);
        headerView = new View(this);
        headerView.setBackgroundColor(0xF2090B10);
        headerContainer.addView(headerView, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout row = ViewFactory.row(this);
        row.setTag("row");
        View back = ViewFactory.iconButton(this, 2131165265, 0xFFECEEF4, Color.TRANSPARENT, 44, 24);
        back.setOnClickListener(v -> finish());
        row.addView(back, new LinearLayout.LayoutParams(ViewFactory.dp(this, 44), ViewFactory.dp(this, 44)));
        titleView = ViewFactory.lineText(this, 17, 0xFFECEEF4, App.boldFont);
        titleView.setText(title);
        row.addView(titleView, new LinearLayout.LayoutParams(0, -2, 1f));
        headerContainer.addView(row, new FrameLayout.LayoutParams(-1, -1));
        if (overlay) {
            headerView.setAlpha(0f);
            titleView.setAlpha(0f);
        }
        root.addView(headerContainer, new FrameLayout.LayoutParams(-1, ViewFactory.dp(this, 56), Gravity.TOP));
        root.setOnApplyWindowInsetsListener(new InsetsPaddingListener(this, content, 2));
        setContentView(root);
    }
}
