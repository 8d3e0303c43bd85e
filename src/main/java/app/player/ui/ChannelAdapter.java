/*
 * Adapter of the Live TV tab's grid: the header (title, status, search box and chips) at position
 * 0, then one StreamCard per channel in items, then a footer that shows statusText while there is
 * no channel to show (loading, none yet, or none matching). Tapping a card plays that channel.
 */
package app.player.ui;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.core.ItemViewHolder;
import app.core.PayloadClickListener;
import app.core.StreamCard;
import app.updater.ViewFactory;
import online.bravoza.app.App;
import online.bravoza.app.MainActivity;

import org.json.JSONObject;

public final class ChannelAdapter extends RecyclerView.Adapter {
    public final MainActivity activity;
    public LinearLayout header;
    public List items = new ArrayList();
    public String statusText = "";

    public ChannelAdapter(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final int getItemCount() {
        // header + channels + footer
        return items.size() + 2;
    }

    @Override
    public final int getItemViewType(int position) {
        if (position == 0) return 1;
        if (position == getItemCount() - 1) return 2;
        return 0;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        if (viewType == 0) {
            v = new StreamCard(activity);
        } else {
            v = new FrameLayout(activity);
        }
        v.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
        return new ItemViewHolder(v);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        View v = holder.itemView;
        int type = getItemViewType(position);
        if (type == 1) {
            FrameLayout slot = (FrameLayout) v;
            // The header is moved here only when another frame holds it.
            if (header.getParent() != slot) {
                if (header.getParent() != null) ((ViewGroup) header.getParent()).removeView(header);
                slot.removeAllViews();
                slot.addView(header, new FrameLayout.LayoutParams(-1, -2));
            }
            return;
        }
        if (type == 2) {
            FrameLayout footer = (FrameLayout) v;
            footer.removeAllViews();
            if (items.isEmpty()) {
                TextView status = ViewFactory.text(activity, 14, 0xFF8F96A9, App.mediumFont);
                status.setText(statusText);
                status.setGravity(Gravity.CENTER);
                status.setPadding(ViewFactory.dp(activity, 24), ViewFactory.dp(activity, 40),
                        ViewFactory.dp(activity, 24), ViewFactory.dp(activity, 40));
                footer.addView(status, new FrameLayout.LayoutParams(-1, -2));
            }
            return;
        }
        JSONObject channel = (JSONObject) items.get(position - 1);
        StreamCard card = (StreamCard) v;
        card.bind(channel);
        card.setOnClickListener(new PayloadClickListener(this, channel, 7));
    }
}
