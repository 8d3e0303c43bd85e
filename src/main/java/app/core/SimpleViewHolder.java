/*
 * Wraps a view with no extra state, passing it straight to RecyclerView.ViewHolder.
 */
package app.core;

import android.view.View;

public final class SimpleViewHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder {
    public SimpleViewHolder(View view) {
        super(view);
    }
}
