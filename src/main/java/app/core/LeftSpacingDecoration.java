/*
 * Sets a 12 dp left inset on every item whose adapter position is above 0, so the first item stays
 * flush and later ones are spaced apart.
 */
package app.core;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.updater.ViewFactory;

public final class LeftSpacingDecoration extends RecyclerView.ItemDecoration {
    public final Activity activity;

    public LeftSpacingDecoration(Activity activity) { this.activity = activity; }

    @Override public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Adapter position of the view, or -1 when it is not bound.
        int pos = parent.getChildAdapterPosition(view);
        // Position 0 and an unbound view (-1) both keep a zero left inset; only later positions
        // get 12 dp converted through ViewFactory.dpToPx.
        if (pos > 0) outRect.left = ViewFactory.dpToPx(activity, 12);
    }
}
