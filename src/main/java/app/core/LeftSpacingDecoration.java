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

import H0.M_2;
import H0.h0_2;

public final class LeftSpacingDecoration extends M_2 {
    public final Activity activity;

    public LeftSpacingDecoration(Activity activity) { this.activity = activity; }

    @Override public final void a(Rect outRect, View view, RecyclerView parent) {
        // Adapter position of the view, or -1 when it is not bound.
        h0_2 holder = RecyclerView.K(view);
        int pos = -1;
        if (holder != null) {
            RecyclerView owner = holder.r;
            if (owner != null) pos = owner.H(holder);
        }
        // Position 0 and an unbound view (-1) both keep a zero left inset; only later positions
        // get 12 dp converted through ViewFactory.dpToPx.
        if (pos > 0) outRect.left = ViewFactory.dpToPx(activity, 12);
    }
}
