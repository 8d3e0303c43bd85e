/*
 * Applies window insets to one of two activities chosen by mode: 0 treats the activity as
 * MainActivity, any other value as PlayerActivity. For the main screen it stores the top and
 * bottom insets on the activity, sizes the toolbar container, pads the top bar and bottom
 * navigation, places the offline banner, and has each tab re-apply the top inset. For the player
 * it only adds side insets to the top and bottom bars. The insets are returned unchanged, so child
 * views still receive them.
 */
package app.core;

import android.app.Activity;
import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import app.updater.ViewFactory;
import online.bravoza.app.MainActivity;
import online.bravoza.app.PlayerActivity;

public final class ActivityInsetsListener implements View.OnApplyWindowInsetsListener {
    public final Activity activity;
    public final int mode;

    public ActivityInsetsListener(Activity activity, int i) {
        this.mode = i;
        this.activity = activity;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        int i3 = 0;
        switch (this.mode) {
            case 0:
                MainActivity mainActivity = (MainActivity) this.activity;
                mainActivity.getClass();
                // From API 30 the display cutout and system bars are merged and their left and
                // right go on the root as padding; older releases take only top and bottom and set
                // no side padding.
                if (Build.VERSION.SDK_INT >= 30) {
                    Insets insets = windowInsets.getInsets(WindowInsets.Type.displayCutout() | WindowInsets.Type.systemBars());
                    mainActivity.topInset = insets.top;
                    mainActivity.bottomInset = insets.bottom;
                    view.setPadding(insets.left, 0, insets.right, 0);
                } else {
                    mainActivity.topInset = windowInsets.getSystemWindowInsetTop();
                    mainActivity.bottomInset = windowInsets.getSystemWindowInsetBottom();
                }
                // Toolbar height is 56 dp plus the top inset: if 56 dp converts to 168 px and
                // topInset is 72, the parent becomes 240 px tall.
                mainActivity.toolbarHeight = ViewFactory.dpToPx(mainActivity, 56.0f) + mainActivity.topInset;
                View toolbarParent = (View) mainActivity.topBar.getParent();
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) toolbarParent.getLayoutParams();
                layoutParams.height = mainActivity.toolbarHeight;
                toolbarParent.setLayoutParams(layoutParams);
                mainActivity.topBar.setPadding(ViewFactory.dpToPx(mainActivity, 16.0f), mainActivity.topInset, ViewFactory.dpToPx(mainActivity, 8.0f), 0);
                ((View) mainActivity.bottomNav.getParent()).setPadding(0, 0, 0, mainActivity.bottomInset);
                // If the bottom inset is 48 px, 64 dp is 192 px and 12 dp is 36 px, then
                // bottomSpace is 240 and the banner margin is 276.
                mainActivity.bottomSpace = mainActivity.bottomInset + ViewFactory.dpToPx(mainActivity, 64.0f);
                FrameLayout.LayoutParams fabParams = (FrameLayout.LayoutParams) mainActivity.offlineBanner.getLayoutParams();
                fabParams.bottomMargin = mainActivity.bottomSpace + ViewFactory.dpToPx(mainActivity, 12.0f);
                mainActivity.offlineBanner.setLayoutParams(fabParams);
                View[] viewArr = mainActivity.tabs;
                int length = viewArr.length;
                // Null entries in tabs are skipped, so only tabs that exist get applyTopInset.
                while (i3 < length) {
                    View view2 = viewArr[i3];
                    if (view2 != null) {
                        mainActivity.applyTopInset(view2);
                    }
                    i3++;
                }
                break;
            default:
                PlayerActivity playerActivity = (PlayerActivity) this.activity;
                int left;
                int right;
                if (Build.VERSION.SDK_INT >= 30) {
                    // Ignoring visibility keeps the side padding the same while the bars are
                    // hidden; below API 30 both sides stay zero.
                    Insets insetsIgnoringVisibility = windowInsets.getInsetsIgnoringVisibility(WindowInsets.Type.displayCutout() | WindowInsets.Type.systemBars());
                    left = insetsIgnoringVisibility.left;
                    right = insetsIgnoringVisibility.right;
                } else {
                    right = 0;
                    left = 0;
                }
                // Each bar has 16 dp side padding plus the inset, and 10 dp on its outer edge.
                playerActivity.topBar.setPadding(ViewFactory.dpToPx(playerActivity, 16.0f) + left, ViewFactory.dpToPx(playerActivity, 10.0f), ViewFactory.dpToPx(playerActivity, 16.0f) + right, 0);
                playerActivity.bottomBar.setPadding(ViewFactory.dpToPx(playerActivity, 16.0f) + left, 0, ViewFactory.dpToPx(playerActivity, 16.0f) + right, ViewFactory.dpToPx(playerActivity, 10.0f));
                break;
        }
        return windowInsets;
    }
}
