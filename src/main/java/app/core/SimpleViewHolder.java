/*
 * Wraps a view with no extra state, passing it straight to h0_2.
 */
package app.core;

import android.view.View;

public final class SimpleViewHolder extends H0.h0_2 {
    public SimpleViewHolder(View view) {
        super(view);
    }
}
