/*
 * A holder for a single item view that passes it to the superclass and adds no state.
 */
package app.core;

import android.view.View;

public final class ItemViewHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder {
    public ItemViewHolder(View itemView) {
        super(itemView);
    }
}
