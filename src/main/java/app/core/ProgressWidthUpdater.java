/*
 * Sets the progress bar's width from the card frame's current width, so it only gives a true width
 * once the frame has been laid out.
 */
package app.core;

import android.widget.FrameLayout;

import app.updater.ViewFactory;

/** Sizes the progress bar to the given fraction of the card width. */
public final class ProgressWidthUpdater implements Runnable {
    public final MovieCard view;
    public final float fraction;
    public ProgressWidthUpdater(MovieCard view, float fraction) { this.view = view; this.fraction = fraction; }
    @Override
    public final void run() {
        MovieCard c = view;
        FrameLayout.LayoutParams p =
                (FrameLayout.LayoutParams) c.progressBar.getLayoutParams();
        int min = ViewFactory.dp(c.getContext(), 4);
        float full = c.cardFrame.getWidth() - ViewFactory.dp(c.getContext(), 14);
        // The fraction is capped at 1 and the width floored at 4dp. At density 1, a 300px frame
        // gives 286px usable; 0.5 gives 143 and 1.7 gives 286. An unlaid frame goes negative and
        // falls to the 4dp floor.
        p.width = Math.max(min, Math.round(full * Math.min(1f, fraction)));
        c.progressBar.setLayoutParams(p);
    }
}
