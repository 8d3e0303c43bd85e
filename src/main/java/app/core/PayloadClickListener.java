/*
 * Click on a home-feed element that carries a value; the kind picks what a tap does with it. 5:
 * the promo card's join button opens its link (a String). 7: a live channel card (a channel JSON
 * object) plays that channel. 8: a "Trending today" card (a MediaItem) opens its detail.
 */
package app.core;

import android.support.v4.media.session.b_2;
import android.view.View;

import online.bravoza.app.MainActivity;

import org.json.JSONObject;

public final class PayloadClickListener implements View.OnClickListener {
    public final Object owner;
    public final Object payload;
    public final int kind;

    public PayloadClickListener(Object owner, Object payload, int kind) {
        this.owner = owner;
        this.payload = payload;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 5:
                b_2.l(((HomeFeed) this.owner).activity, (String) this.payload);
                return;
            case 7:
                // The card lives on the main screen, in the home row or in the Live TV grid.
                b_2.p((MainActivity) view.getContext(), (JSONObject) this.payload);
                return;
            default:
                b_2.u(((TrendingSection) this.owner).owner.activity, (MediaItem) this.payload);
                return;
        }
    }
}
