/*
 * Handles taps on a trending card and its buttons by dispatching on the action code chosen when
 * TrendingAdapter bound the card.
 */
package app.core;

import android.support.v4.media.session.b_2;
import android.view.View;

public final class TrendingActionListener implements View.OnClickListener {
    public final int action;

    public final TrendingAdapter adapter;

    public final MediaItem item;

    public TrendingActionListener(TrendingAdapter adapter, MediaItem item, int action) {
        this.action = action;
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0:
                // Code 0 comes from the "Watch now" button and passes the item with fixed
                // arguments 1 and 1.
                b_2.r(adapter.host.activity, item, 1, 1);
                return;
            case 1:
                b_2.u(adapter.host.activity, item);
                return;
            // Code 1 (the "More info" button) and any other code, including 2 for the card body,
            // take the same path.
            default:
                b_2.u(adapter.host.activity, item);
                return;
        }
    }
}
