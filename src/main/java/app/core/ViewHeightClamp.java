/*
 * Runnable that caps a ScrollView's laid-out height at a fixed maximum; both mode branches do the
 * same clamp.
 */
package app.core;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

public final class ViewHeightClamp implements Runnable {
    public final int mode;
    public final ScrollView view;
    public final int maxHeight;

    /**
     * Arguments are the view, the maximum, then the mode, which is stored though any value gives
     * the same result.
     */
    public ViewHeightClamp(ScrollView scrollView, int n, int n2) {
        this.mode = n2;
        this.view = scrollView;
        this.maxHeight = n;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                View view = this.view;
                // Only shrinks: height 900 with a maximum of 600 becomes 600, while 400 is left
                // alone. getHeight() is 0 before layout, so the clamp has no effect until the view
                // is measured.
                if (view.getHeight() > this.maxHeight) {
                    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    layoutParams.height = this.maxHeight;
                    view.setLayoutParams(layoutParams);
                }
                return;
            }
            default: {
                View view = this.view;
                if (view.getHeight() > this.maxHeight) {
                    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    layoutParams.height = this.maxHeight;
                    view.setLayoutParams(layoutParams);
                }
                return;
            }
        }
    }
}
