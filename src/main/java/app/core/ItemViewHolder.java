/*
 * A holder for a single item view that passes it to the superclass and adds no state.
 */
package app.core;

import android.view.View;

public final class ItemViewHolder extends H0.h0_2 {
    public ItemViewHolder(View itemView) {
        super(itemView);
    }
}
