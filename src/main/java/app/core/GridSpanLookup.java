/*
 * Gives each grid position its span by asking the owner's adapter for the view type at that
 * position, so card cells sit side by side while every other row fills the width.
 */
package app.core;

import androidx.recyclerview.widget.GridLayoutManager;

import online.bravoza.app.MyListActivity;

// `kind` selects the owner: 0 = ResultsAdapter, 1 = LiveTvPanel, 2 = MyListActivity.
// Items of view type 0 take one span, every other row takes spanCount.
public final class GridSpanLookup extends GridLayoutManager.SpanSizeLookup {
    public final int kind;
    public final Object owner;
    public final int spanCount;

    public GridSpanLookup(int spanCount, int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
        this.spanCount = spanCount;
    }

    @Override
    public final int getSpanSize(int pos) {
        // With spanCount 3, a view type 0 card returns 1, so three fit in a row, while a header or
        // footer returns 3.
        int spanCount = this.spanCount;
        switch (kind) {
            case 0: {
                ResultsAdapter adapter = (ResultsAdapter) owner;
                int type = adapter.getItemViewType(pos);
                if (type == 0) {
                    return 1;
                }
                return spanCount;
            }
            case 1: {
                LiveTvPanel panel = (LiveTvPanel) owner;
                int type = panel.adapter.getItemViewType(pos);
                if (type == 0) {
                    return 1;
                }
                return spanCount;
            }
            // Any kind other than 0 or 1 lands here, so the owner must then be a MyListActivity or
            // the cast throws ClassCastException.
            default: {
                MyListActivity myListActivity = (MyListActivity) owner;
                if (myListActivity.adapter.getItemViewType(pos) == 0) {
                    return 1;
                }
                return spanCount;
            }
        }
    }
}
