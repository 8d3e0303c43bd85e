/*
 * Adapts a list of MediaItem entries to fixed-width MovieCard views, with stable ids derived from
 * each item's id and type. The card width is computed once at construction. The optional ratings
 * and labels maps are looked up by item key at bind time, and taps are routed to a ClickHandler.
 */
package app.core;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import androidx.recyclerview.widget.RecyclerView;

import app.updater.ViewFactory;

public final class ResultsAdapter2 extends RecyclerView.Adapter {
    public final Activity activity;
    public final int itemWidth;
    public final String itemWidthKey;
    public List entries = new ArrayList<>();
    public HashMap ratings;
    public HashMap labels;
    public SizeAwareConsumer selectionListener;

    public ResultsAdapter2(Activity activity) {
        this.activity = activity;
        int screenWidth = ViewFactory.screenWidth(activity);
        // wide screens (600dp and up) use a fixed card width, narrower ones a share of the screen
        this.itemWidth = Math.round(screenWidth / activity.getResources().getDisplayMetrics().density) >= 600
                ? ViewFactory.dpToPx(activity, 150.0f)
                : Math.round((screenWidth - ViewFactory.dpToPx(activity, 16.0f)) * 0.38f);
        this.itemWidthKey = ViewFactory.widthKey(this.itemWidth);
        // The stable-id flag may only change while no observers are registered, so it is set here
        // before any can attach.
        setHasStableIds(true);
    }

    @Override
    public int getItemCount() {
        return this.entries.size();
    }

    @Override
    public long getItemId(int position) {
        MediaItem item = (MediaItem) this.entries.get(position);
        // TV items get their own id range so they never clash with movies
        return item.id + (item.isTv() ? 1000000000L : 0L);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MovieCard card = (MovieCard) holder.itemView;
        // A recycled card keeps its params when the width already matches, so no new params object
        // is set. The value -2 is WRAP_CONTENT for the height.
        if (card.getLayoutParams().width != this.itemWidth) {
            card.setLayoutParams(new RecyclerView.LayoutParams(this.itemWidth, -2));
        }
        MediaItem item = (MediaItem) this.entries.get(position);
        card.bind(item, this.itemWidthKey);
        HashMap ratings = this.ratings;
        // Progress is set only for items that appear in ratings, and the stored value must be a
        // Float.
        if (ratings != null && ratings.containsKey(item.key())) {
            card.setProgress((Float) this.ratings.get(item.key()));
        }
        HashMap labels = this.labels;
        String title = labels == null ? null : (String) labels.get(item.key());
        // The subtitle label is made visible only when a label exists for this item's key.
        if (title != null) {
            card.subtitleLabel.setText(title);
            card.subtitleLabel.setVisibility(TextView.VISIBLE);
        }
        card.setOnClickListener(new ClickHandler(this, item, null, 11));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        MovieCard card = new MovieCard(this.activity);
        card.setLayoutParams(new RecyclerView.LayoutParams(this.itemWidth, -2));
        return new SimpleViewHolder(card);
    }
}
