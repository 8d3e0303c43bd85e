/*
 * Pads a target view from window insets, with mode choosing the owner's type and the layout. Mode
 * 0 pads a DownloadSheet panel, 1 a MainActivity panel, and 2 a ToolbarActivity header and
 * content. Mode 3 pads the SearchActivity header and three content views, and any other mode a
 * plain activity panel. Modes 2 and 3 store the measured top and bottom insets on the owner before
 * sizing views from them. Every branch returns the insets unchanged.
 */
package app.core;

import android.app.Activity;
import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.updater.ViewFactory;
import com.bumptech.glide.f_2;
import online.bravoza.app.MainActivity;
import online.bravoza.app.SearchActivity;

public final class InsetsPaddingListener implements View.OnApplyWindowInsetsListener {
    public final int mode;
    public final Object owner;
    public final View target;

    /**
     * This form fixes mode 4, which reaches the default branch.
     */
    public InsetsPaddingListener(LinearLayout target, Activity owner) {
        this.mode = 4;
        this.target = target;
        this.owner = owner;
    }

    public InsetsPaddingListener(Object obj, View view, int i) {
        this.mode = i;
        this.owner = obj;
        this.target = view;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        View view2 = this.target;
        Object obj = this.owner;
        switch (this.mode) {
            case 0:
                DownloadSheet downloadSheet = (DownloadSheet) obj;
                Activity activity = downloadSheet.activity;
                ((LinearLayout) view2).setPadding(ViewFactory.dpToPx(activity, 20.0f), ViewFactory.dpToPx(activity, 10.0f), ViewFactory.dpToPx(activity, 20.0f), ViewFactory.dpToPx(activity, 18.0f) + windowInsets.getSystemWindowInsetBottom());
                return windowInsets;
            case 1:
                MainActivity mainActivity = (MainActivity) obj;
                ((LinearLayout) view2).setPadding(ViewFactory.dpToPx(mainActivity, 16.0f), ViewFactory.dpToPx(mainActivity, 10.0f), ViewFactory.dpToPx(mainActivity, 16.0f), windowInsets.getSystemWindowInsetBottom() + ViewFactory.dpToPx(mainActivity, 16.0f));
                return windowInsets;
            case 2:
                ToolbarActivity toolbarActivity = (ToolbarActivity) obj;
                toolbarActivity.getClass();
                // From API 30 the cutout and system bars are combined and the sides are padded on
                // the root; older releases read only top and bottom system window insets.
                if (Build.VERSION.SDK_INT >= 30) {
                    Insets insets = windowInsets.getInsets(WindowInsets.Type.displayCutout() | WindowInsets.Type.systemBars());
                    toolbarActivity.marginTop = insets.top;
                    toolbarActivity.marginBottom = insets.bottom;
                    view.setPadding(insets.left, 0, insets.right, 0);
                } else {
                    toolbarActivity.marginTop = windowInsets.getSystemWindowInsetTop();
                    toolbarActivity.marginBottom = windowInsets.getSystemWindowInsetBottom();
                }
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) toolbarActivity.headerContainer.getLayoutParams();
                // The header is 56 dp plus marginTop, and its child tagged "row" is pushed down by
                // marginTop; findViewWithTag gives null without such a child, so the header must
                // contain one.
                layoutParams.height = toolbarActivity.marginTop + ViewFactory.dpToPx(toolbarActivity, 56.0f);
                toolbarActivity.headerContainer.setLayoutParams(layoutParams);
                View row = toolbarActivity.headerContainer.findViewWithTag("row");
                row.setPadding(ViewFactory.dpToPx(toolbarActivity, 4.0f), toolbarActivity.marginTop, ViewFactory.dpToPx(toolbarActivity, 12.0f), 0);
                int paddingLeft = view2.getPaddingLeft();
                // No top offset while the header overlays the content
                int paddingTop = toolbarActivity.dimmed ? 0 : ViewFactory.dpToPx(toolbarActivity, 56.0f) + toolbarActivity.marginTop;
                int paddingRight = view2.getPaddingRight();
                // The target keeps its side padding; its bottom gets the bar inset plus 16 dp.
                view2.setPadding(paddingLeft, paddingTop, paddingRight, toolbarActivity.marginBottom + ViewFactory.dpToPx(toolbarActivity, 16.0f));
                return windowInsets;
            case 3:
                SearchActivity searchActivity = (SearchActivity) obj;
                searchActivity.getClass();
                if (Build.VERSION.SDK_INT >= 30) {
                    Insets insets = windowInsets.getInsets(WindowInsets.Type.displayCutout() | WindowInsets.Type.systemBars());
                    // The keyboard inset is read separately and the larger bottom wins: a 48 px
                    // bar with a 900 px keyboard gives 900, keeping results above the keyboard.
                    Insets insets2 = windowInsets.getInsets(WindowInsets.Type.ime());
                    searchActivity.topInset = insets.top;
                    searchActivity.bottomInset = Math.max(insets.bottom, insets2.bottom);
                    view.setPadding(insets.left, 0, insets.right, 0);
                } else {
                    searchActivity.topInset = windowInsets.getSystemWindowInsetTop();
                    searchActivity.bottomInset = windowInsets.getSystemWindowInsetBottom();
                }
                LinearLayout header = (LinearLayout) view2;
                FrameLayout.LayoutParams layoutParams2 = (FrameLayout.LayoutParams) header.getLayoutParams();
                layoutParams2.height = searchActivity.topInset + ViewFactory.dpToPx(searchActivity, 64.0f);
                header.setLayoutParams(layoutParams2);
                header.setPadding(ViewFactory.dpToPx(searchActivity, 4.0f), searchActivity.topInset, ViewFactory.dpToPx(searchActivity, 12.0f), 0);
                // All three content views start below the 64 dp header and end 8 dp above the
                // bottom inset; below API 30 the keyboard is not considered.
                int contentTop = searchActivity.topInset + ViewFactory.dpToPx(searchActivity, 64.0f);
                for (View view3 : new View[]{searchActivity.homeScroll, searchActivity.suggestionsScroll, searchActivity.resultsView}) {
                    view3.setPadding(0, contentTop, 0, searchActivity.bottomInset + ViewFactory.dpToPx(searchActivity, 8.0f));
                }
                return windowInsets;
            default:
                // Only the navigation bar's bottom is used here from API 30, not the cutout or
                // status bar.
                int bottomInset = Build.VERSION.SDK_INT >= 30 ? windowInsets.getInsets(WindowInsets.Type.navigationBars()).bottom : windowInsets.getSystemWindowInsetBottom();
                Activity activity2 = (Activity) obj;
                LinearLayout layout = (LinearLayout) view2;
                layout.setPadding(f_2.i(activity2, 22.0f), f_2.i(activity2, 10.0f), f_2.i(activity2, 22.0f), f_2.i(activity2, 20.0f) + bottomInset);
                return windowInsets;
        }
    }
}
