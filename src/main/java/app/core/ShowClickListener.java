/*
 * A click listener that passes a DetailActivity, its current item, and the position and index
 * fixed at construction to b_2.r. The item is read at click time, so it reflects whatever item the
 * activity holds then.
 */
package app.core;

import android.view.View;

import online.bravoza.app.DetailActivity;

public final class ShowClickListener implements View.OnClickListener {
    public final DetailActivity activity;
    public final int index;
    public final int position;

    public ShowClickListener(DetailActivity detailActivity, int position, int index) {
        this.activity = detailActivity;
        this.position = position;
        this.index = index;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        DetailActivity detailActivity = this.activity;
        android.support.v4.media.session.b_2.r(detailActivity, detailActivity.item, this.position, this.index);
    }
}
