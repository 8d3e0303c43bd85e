/*
 * Computes item insets for a grid of spanCount columns with 16 dp outer margins, 10 dp gaps
 * between columns and an 18 dp bottom inset; a view with no holder or with a nonzero view type is left
 * unchanged.
 */
package app.core;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.updater.ViewFactory;

import androidx.recyclerview.widget.GridLayoutManager;

public final class GridSpacingDecoration extends RecyclerView.ItemDecoration {
    public final Activity activity;
    public final int spanCount;

    public GridSpacingDecoration(Activity activity, int spanCount) {
        this.activity = activity;
        this.spanCount = spanCount;
    }

    @Override public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        RecyclerView.ViewHolder vh = parent.getChildViewHolder(view);
        if (vh == null || vh.getItemViewType() != 0) return;
        int col = ((GridLayoutManager.LayoutParams) view.getLayoutParams()).getSpanIndex();
        float sideInset = ViewFactory.dpToPx(activity, 16);
        float gap = ViewFactory.dpToPx(activity, 10);
        // slotWidth is each column's share of all horizontal padding; left shrinks by slotWidth
        // minus gap for each column and right takes the remainder, so one item's right plus the
        // next item's left equals gap. Example with spanCount 3, 16 and 10 px: slotWidth is 52/3 ≈
        // 17.33; column 0 gets 16 and 1.33, column 1 gets 8.67 and 8.67, column 2 gets 1.33 and
        // 16.
        float slotWidth = (2 * sideInset + (spanCount - 1) * gap) / spanCount;
        float left = sideInset - col * (slotWidth - gap);
        float right = slotWidth - left;
        outRect.left = Math.round(left);
        outRect.right = Math.round(right);
        outRect.bottom = ViewFactory.dpToPx(activity, 18);
    }
}
