/*
 * A poster card: a rounded 2:3 frame holding the poster, an optional Top-10 rank number, a
 * watch-progress bar and a caption, with the title below. bind fills it from a MediaItem (a
 * placeholder with a negative id shows an empty frame); the progress bar and the caption start
 * hidden on every bind and are shown by setProgress and by the caller.
 */
package app.core;

import android.app.Activity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.updater.ViewFactory;
import online.bravoza.app.App;

public final class MovieCard extends LinearLayout {
    public final FrameLayout cardFrame;
    public final ImageView posterView;
    public final TextView rankLabel;
    public final View progressBar;
    public final TextView subtitleLabel;
    public final TextView titleView;

    public MovieCard(Activity activity) {
        super(activity);
        setOrientation(VERTICAL);
        int radius = ViewFactory.dp(activity, 10);
        cardFrame = new AspectFrameLayout(activity, 1.5f);
        cardFrame.setBackground(ViewFactory.roundedBackground(radius, 0xFF1A1E29));
        ViewFactory.clipCorners(cardFrame, radius);
        posterView = new ImageView(activity);
        posterView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cardFrame.addView(posterView, new FrameLayout.LayoutParams(-1, -1));

        rankLabel = ViewFactory.text(activity, 34, 0xFFECEEF4, App.displayFont);
        rankLabel.setShadowLayer(ViewFactory.dp(activity, 4), 0, 0, 0xCC000000);
        FrameLayout.LayoutParams rankParams = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.START);
        rankParams.setMargins(ViewFactory.dp(activity, 8), 0, 0, ViewFactory.dp(activity, 2));
        cardFrame.addView(rankLabel, rankParams);

        subtitleLabel = ViewFactory.text(activity, 11, 0xFFECEEF4, App.semiBoldFont);
        subtitleLabel.setBackground(ViewFactory.roundedBackground(ViewFactory.dp(activity, 5), 0xCC090B10));
        subtitleLabel.setPadding(ViewFactory.dp(activity, 6), ViewFactory.dp(activity, 2), ViewFactory.dp(activity, 6), ViewFactory.dp(activity, 2));
        subtitleLabel.setVisibility(GONE);
        FrameLayout.LayoutParams subParams = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.START);
        subParams.setMargins(ViewFactory.dp(activity, 7), 0, ViewFactory.dp(activity, 7), ViewFactory.dp(activity, 16));
        cardFrame.addView(subtitleLabel, subParams);

        // The bar is inset 7dp at the sides and the bottom; ProgressWidthUpdater sets its width.
        progressBar = new View(activity);
        progressBar.setBackground(ViewFactory.roundedBackground(ViewFactory.dp(activity, 2), 0xFFF6B83C));
        progressBar.setVisibility(GONE);
        FrameLayout.LayoutParams barParams = new FrameLayout.LayoutParams(ViewFactory.dp(activity, 4), ViewFactory.dp(activity, 4), Gravity.BOTTOM | Gravity.START);
        barParams.setMargins(ViewFactory.dp(activity, 7), 0, 0, ViewFactory.dp(activity, 7));
        cardFrame.addView(progressBar, barParams);
        addView(cardFrame, new LinearLayout.LayoutParams(-1, -2));

        titleView = ViewFactory.text(activity, 13, 0xFFECEEF4, App.semiBoldFont);
        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        addView(titleView, ViewFactory.layoutParams(-1, -2, 0, ViewFactory.dp(activity, 7), 0, 0));
        ViewFactory.makeFocusable(this);
    }

    public final void bind(MediaItem item, String sizeKey) {
        progressBar.setVisibility(GONE);
        subtitleLabel.setVisibility(GONE);
        // Placeholders (negative ids) keep the empty frame and no title while their row loads.
        if (item.id < 0) {
            ViewFactory.loadImage(posterView, null);
            titleView.setText("");
            rankLabel.setVisibility(GONE);
            return;
        }
        ViewFactory.loadImage(posterView, ApiClient.buildImageUrl(sizeKey, item.posterPath));
        titleView.setText(item.title);
        setContentDescription(item.title);
        rankLabel.setText(String.valueOf(item.position));
        rankLabel.setVisibility(item.position > 0 ? VISIBLE : GONE);
    }

    /** Shows the watch progress (0 to 1) once the frame has its width. */
    public final void setProgress(float fraction) {
        progressBar.setVisibility(VISIBLE);
        post(new ProgressWidthUpdater(this, fraction));
    }
}
