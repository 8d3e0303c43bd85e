/*
 * Supplies the pages of the trending banner from a list of MediaItem. onCreateViewHolder builds an
 * empty card: a cropped image, two gradient overlays and a bottom-anchored text box, with the image
 * and box tagged "img" and "box". onBindViewHolder finds those two views by tag, loads the backdrop and refills the box
 * with a label, title, rating and year, overview and action buttons. The buttons and the card body
 * share TrendingActionListener, which acts on the action code given to it.
 */
package app.core;

import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.updater.ViewFactory;
import online.bravoza.app.App;
import online.bravoza.app.R;

public final class TrendingAdapter extends RecyclerView.Adapter {
    public final HomeFeed host;

    /**
     * Raw list whose elements are cast to MediaItem in onBindViewHolder; replacing it does not by itself update
     * the list shown.
     */
    public List items = new ArrayList();

    public TrendingAdapter(HomeFeed homeFeed) {
        host = homeFeed;
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    /**
     * Binds position i into a reused card, so every dynamic view in the box is rebuilt from
     * scratch.
     */
    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        ItemViewHolder cardViewHolder = (ItemViewHolder) holder;
        MediaItem item = (MediaItem) items.get(i);
        FrameLayout frameLayout = (FrameLayout) cardViewHolder.itemView;
        ImageView image = (ImageView) frameLayout.findViewWithTag("img");
        // Picks the image width from the screen width, e.g. a 1080px screen requests "w1280" and a
        // 720px screen requests "w780".
        int bannerWidth = ViewFactory.screenWidth(host.activity) > 900 ? 1280 : 780;
        ViewFactory.loadImage(image, ApiClient.buildImageUrl("w" + bannerWidth, item.backdropPath));
        LinearLayout linearLayout = (LinearLayout) frameLayout.findViewWithTag("box");
        // Without clearing, a reused card would stack a second set of labels and buttons under the
        // first.
        linearLayout.removeAllViews();
        linearLayout.addView(ViewFactory.createSectionLabel(host.activity, "Trending this week"));
        TextView createText = ViewFactory.createText(host.activity, 46.0f, 0xFFECEEF4, App.displayFont);
        createText.setText(item.title);
        createText.setMaxLines(2);
        createText.setEllipsize(TextUtils.TruncateAt.END);
        createText.setLineSpacing(0.0f, 0.9f);
        createText.setLetterSpacing(0.02f);
        linearLayout.addView(createText, ViewFactory.marginParams(-1, -2, 0, ViewFactory.dp(host.activity, 8), 0, 0));
        LinearLayout createColumn = ViewFactory.createColumn(host.activity);
        // Rating and year are each shown only when positive; the rating uses Locale.ROOT so 7.46
        // always renders as "★ 7.5" with a dot separator.
        if (item.rating > 0.0d) {
            TextView createLabel = ViewFactory.createLabel(host.activity, 14.0f, -608196, App.boldFont);
            createLabel.setText("★ " + String.format(Locale.ROOT, "%.1f", Double.valueOf(item.rating)));
            createColumn.addView(createLabel, ViewFactory.marginParams(-2, -2, 0, 0, ViewFactory.dp(host.activity, 12), 0));
        }
        if (item.year > 0) {
            TextView createLabel2 = ViewFactory.createLabel(host.activity, 14.0f, -638783756, App.semiBoldFont);
            createLabel2.setText(String.valueOf(item.year));
            createColumn.addView(createLabel2);
        }
        linearLayout.addView(createColumn, ViewFactory.marginParams(-1, -2, 0, ViewFactory.dp(host.activity, 10), 0, 0));
        TextView createText2 = ViewFactory.createText(host.activity, 15.0f, 0xCCECEEF4, App.regularFont);
        createText2.setText(item.overview);
        createText2.setMaxLines(3);
        createText2.setEllipsize(TextUtils.TruncateAt.END);
        createText2.setLineSpacing(ViewFactory.dp(host.activity, 3), 1.0f);
        linearLayout.addView(createText2, ViewFactory.marginParams(-1, -2, 0, ViewFactory.dp(host.activity, 12), 0, 0));
        LinearLayout createColumn2 = ViewFactory.createColumn(host.activity);
        // Upcoming titles show a non-clickable "COMING SOON" badge at the button's height in place
        // of "Watch now"; "More info" is shown in both cases.
        if (!item.isUpcoming()) {
            View createButton = ViewFactory.createButton(host.activity, "Watch now", R.drawable.ic_play, true);
            createButton.setOnClickListener(new TrendingActionListener(this, item, 0));
            createColumn2.addView(createButton, ViewFactory.marginParams(-2, ViewFactory.dp(host.activity, 46), 0, 0, ViewFactory.dp(host.activity, 10), 0));
        } else {
            TextView createLabel3 = ViewFactory.createLabel(host.activity, 13.0f, -16184560, App.extraBoldFont);
            createLabel3.setText("COMING SOON");
            createLabel3.setLetterSpacing(0.08f);
            createLabel3.setGravity(Gravity.CENTER);
            createLabel3.setPadding(ViewFactory.dp(host.activity, 18), 0, ViewFactory.dp(host.activity, 18), 0);
            createLabel3.setBackground(ViewFactory.roundedBackground(ViewFactory.dp(host.activity, 10), 0xE6FFFFFF));
            createColumn2.addView(createLabel3, ViewFactory.marginParams(-2, ViewFactory.dp(host.activity, 46), 0, 0, ViewFactory.dp(host.activity, 10), 0));
        }
        View createButton2 = ViewFactory.createButton(host.activity, "More info", R.drawable.ic_info, false);
        createButton2.setOnClickListener(new TrendingActionListener(this, item, 1));
        createColumn2.addView(createButton2, new LinearLayout.LayoutParams(-2, ViewFactory.dp(host.activity, 46)));
        linearLayout.addView(createColumn2, ViewFactory.marginParams(-1, -2, 0, ViewFactory.dp(host.activity, 18), 0, 0));
        frameLayout.setOnClickListener(new TrendingActionListener(this, item, 2));
    }

    /**
     * The view type is ignored; every card has the same structure, and onBindViewHolder fills it
     * in later.
     */
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        FrameLayout frameLayout = new FrameLayout(host.activity);
        // Layout params of the outer list type make each card fill the list, one banner per page.
        frameLayout.setLayoutParams(new RecyclerView.LayoutParams(-1, -1));
        ImageView imageView = new ImageView(host.activity);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setTag("img");
        frameLayout.addView(imageView, new FrameLayout.LayoutParams(-1, -1));
        View view = new View(host.activity);
        // Children stack in add order: the image first, then a left-to-right scrim and a
        // bottom-to-top scrim that darken the areas behind the text, then the text box on top.
        view.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0xF2090B10, 0xB3090B10, 0x00090B10}));
        frameLayout.addView(view, new FrameLayout.LayoutParams(-1, -1));
        View view2 = new View(host.activity);
        view2.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{0xFF090B10, 0x00090B10, 0x00090B10, 0x4D090B10}));
        frameLayout.addView(view2, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout createStack = ViewFactory.createStack(host.activity);
        createStack.setTag("box");
        createStack.setPadding(ViewFactory.dp(host.activity, 16), 0, ViewFactory.dp(host.activity, 16), ViewFactory.dp(host.activity, 44));
        // Gravity 80 is Gravity.BOTTOM, so the text box sits at the card's bottom edge with 44dp
        // of bottom padding.
        frameLayout.addView(createStack, new FrameLayout.LayoutParams(-1, -2, 80));
        return new ItemViewHolder(frameLayout);
    }
}
