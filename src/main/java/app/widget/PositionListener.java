/*
 * One RecyclerView scroll listener for several screens; the kind picks the reaction. 1: the home
 * feed keeps its scroll offset and fades the main screen's top bar with it. 2: when the home
 * carousel settles, the page it snapped to becomes current and its dots are redrawn. 3: on a list
 * screen the bar title fades in while the header (adapter position 0) scrolls away, reaching full
 * opacity once half of it is gone. 4: on the search screen, starting to drag the results hides the
 * keyboard.
 */
package app.widget;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core.CarouselView;
import app.core.HomeFeed;

import online.bravoza.app.ListActivity;
import online.bravoza.app.SearchActivity;

public final class PositionListener extends RecyclerView.OnScrollListener {
    public final Object owner;
    public final int kind;

    public PositionListener(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        switch (this.kind) {
            case 1: {
                HomeFeed feed = (HomeFeed) this.owner;
                feed.lastPosition = recyclerView.computeVerticalScrollOffset();
                feed.activity.updateTopBarFade();
                return;
            }
            case 3: {
                ListActivity activity = (ListActivity) this.owner;
                View header = recyclerView.getLayoutManager() == null ? null
                        : recyclerView.getLayoutManager().findViewByPosition(0);
                float progress = header == null || header.getHeight() == 0 ? 1f
                        : Math.max(0f, Math.min(1f, -header.getTop() / (header.getHeight() * 0.5f)));
                activity.titleView.setAlpha(progress);
                return;
            }
        }
    }

    @Override
    public final void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        switch (this.kind) {
            case 2: {
                if (newState != RecyclerView.SCROLL_STATE_IDLE) return;
                CarouselView carousel = (CarouselView) this.owner;
                int page = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                if (page != RecyclerView.NO_POSITION) {
                    carousel.currentPage = page;
                    carousel.updateIndicators();
                }
                return;
            }
            case 4:
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) ((SearchActivity) this.owner).hideKeyboard();
                return;
        }
    }
}
