/*
 * Fetches one season's episodes off the UI thread and rebuilds the detail screen's episode list
 * from the result. run() asks ApiClient for the episodes of activity.item and the season in
 * requestId. The result goes to onError, which drops it if the user has since picked another
 * season. On failure it shows an error message with a retry button. On success it stores the list
 * on the activity and adds one clickable row per episode, registers each released episode's side
 * button in activity.episodeBadges, and then refreshes the season download button.
 */
package app.core;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import storage.LibraryStore;
import app.updater.ViewFactory;
import online.bravoza.app.App;
import online.bravoza.app.DetailActivity;
import online.bravoza.app.R;

public final class EpisodeListCallback implements ThrowingCallable, ErrorCallback {

    public final DetailActivity activity;

    /**
     * Season number this load was started for; compared with activity.season when the
     * result arrives, so late replies for an old season are discarded.
     */
    public final int requestId;

    public EpisodeListCallback(DetailActivity activity, int requestId) {
        this.activity = activity;
        this.requestId = requestId;
    }

    @Override
    public Object run() {
        return ApiClient.fetchEpisodes(activity.item.id, requestId);
    }

    /**
     * Receives the result of run() whether or not it succeeded; a null or empty list is treated as
     * failure, so a season with no episodes also shows the retry UI.
     */
    @Override
    public void onError(Object result, Exception error) {
        List<TrackInfo> episodes = (List<TrackInfo>) result;
        // Ignore results for a season that is no longer selected.
        if (requestId != activity.season) {
            return;
        }
        // Cleared before both branches so neither the old season's rows nor a previous error
        // message remain; on failure activity.episodes keeps its previous list because it is only
        // replaced below.
        activity.episodeList.removeAllViews();
        if (episodes == null || episodes.isEmpty()) {
            TextView errorText = ViewFactory.createText(activity, 14, 0xFF8F96A9, App.mediumFont);
            errorText.setText("Couldn't load the episodes.");
            activity.episodeList.addView(errorText);
            View retry = ViewFactory.createButton(activity, "Try again", R.drawable.ic_retry, false);
            retry.setOnClickListener(new DetailActionListener(activity, 5));
            activity.episodeList.addView(retry, ViewFactory.marginParams(-2, ViewFactory.dp(activity, 44), 0, ViewFactory.dp(activity, 10), 0, 0));
            return;
        }
        // Looked up once for the whole list; it marks at most one row, the one whose season and
        // episode number both match.
        DownloadProgress seasonDownload = LibraryStore.findProgress(activity.item);
        String today = MediaItem.today();
        activity.episodes = episodes;
        for (TrackInfo episode : episodes) {
            ViewGroup container = activity.episodeList;
            // The air date is compared as a string against today's string, so an episode counts as
            // released when its value sorts at or before today; an empty value always means
            // unreleased.
            boolean released = !episode.mimeType.isEmpty() && episode.mimeType.compareTo(today) <= 0;
            boolean downloading = seasonDownload != null && seasonDownload.tmdbId == activity.season && seasonDownload.episodeNumber == episode.width;
            LinearLayout row = ViewFactory.createColumn(activity);
            row.setGravity(Gravity.TOP);
            row.setPadding(ViewFactory.dp(activity, 8), ViewFactory.dp(activity, 8), ViewFactory.dp(activity, 8), ViewFactory.dp(activity, 8));
            // Only the row being downloaded gets a tinted rounded fill; every row keeps the ripple
            // for touch feedback.
            row.setBackground(ViewFactory.ripple(downloading ? ViewFactory.roundedBackground(ViewFactory.dp(activity, 12), 0x14F6B83C) : null, 0x1AFFFFFF));
            AspectFrameLayout thumbnail = new AspectFrameLayout(activity, 0.5625f);
            thumbnail.setBackground(ViewFactory.roundedBackground(ViewFactory.dp(activity, 8), 0xFF191D28));
            ViewFactory.clipRounded(thumbnail, ViewFactory.dp(activity, 8));
            ImageView image = new ImageView(activity);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumbnail.addView(image, new FrameLayout.LayoutParams(-1, -1));
            // Episodes without their own still fall back to the show's backdrop, so every
            // thumbnail requests an image.
            String still = episode.codec.isEmpty() ? activity.item.backdropPath : episode.codec;
            ViewFactory.loadImage(image, ApiClient.buildImageUrl("w300", still));
            if (released) {
                View playOverlay = ViewFactory.createIcon(activity, R.drawable.ic_play, 0xFFFFFFFF, 26);
                playOverlay.setBackground(ViewFactory.roundedBackground(ViewFactory.dp(activity, 99), 0x8C000000));
                playOverlay.setPadding(ViewFactory.dp(activity, 6), ViewFactory.dp(activity, 6), ViewFactory.dp(activity, 6), ViewFactory.dp(activity, 6));
                thumbnail.addView(playOverlay, new FrameLayout.LayoutParams(ViewFactory.dp(activity, 38), ViewFactory.dp(activity, 38), Gravity.CENTER));
            }
            // A zero or unknown total skips the bar, so no empty track is drawn before the size is
            // known.
            if (downloading && seasonDownload.totalBytes > 0) {
                View track = new View(activity);
                track.setBackgroundColor(0x99000000);
                thumbnail.addView(track, new FrameLayout.LayoutParams(-1, ViewFactory.dp(activity, 3), Gravity.BOTTOM));
                View value = new View(activity);
                value.setBackgroundColor(0xFFF6B83C);
                // Scaled against the 140dp thumbnail width set below, e.g. a progress of 0.5 gives
                // a 70dp fill over the full-width track.
                float width = ViewFactory.dp(activity, 140) * seasonDownload.getProgress();
                thumbnail.addView(value, new FrameLayout.LayoutParams(Math.round(width), ViewFactory.dp(activity, 3), Gravity.START | Gravity.BOTTOM));
            }
            row.addView(thumbnail, new LinearLayout.LayoutParams(ViewFactory.dp(activity, 140), -2));
            LinearLayout labels = ViewFactory.createStack(activity);
            // A missing title becomes "Episode N", and the number is prefixed again on display,
            // giving e.g. "3. Episode 3".
            String name = episode.label.isEmpty() ? ("Episode " + episode.width) : episode.label;
            TextView episodeTitle = ViewFactory.createText(activity, 14, released ? 0xFFECEEF4 : 0xFF8F96A9, App.semiBoldFont);
            episodeTitle.setText(episode.width + ". " + name);
            episodeTitle.setMaxLines(2);
            episodeTitle.setEllipsize(TextUtils.TruncateAt.END);
            labels.addView(episodeTitle);
            // Meta parts are joined with a middle dot, e.g. a released 42-minute episode with an
            // air date reads "42 min · <air date>", while an undated future one reads "Coming
            // soon".
            List<String> meta = new ArrayList();
            if (!released) {
                meta.add(episode.mimeType.isEmpty() ? "Coming soon" : ("Airs " + episode.mimeType));
            }
            if (episode.height > 0) {
                meta.add(episode.height + " min");
            }
            if (released && !episode.mimeType.isEmpty()) {
                meta.add(episode.mimeType);
            }
            TextView subLabel = ViewFactory.createLabel(activity, 12, downloading ? 0xFFF6B83C : 0xFF8F96A9, App.mediumFont);
            subLabel.setText((downloading ? "Watching \u00b7 " : "") + TextUtils.join(" \u00b7 ", meta));
            labels.addView(subLabel, ViewFactory.marginParams(-1, -2, 0, ViewFactory.dp(activity, 4), 0, 0));
            if (!episode.url.isEmpty()) {
                TextView extra = ViewFactory.createText(activity, 12.5f, 0xB3ECEEF4, App.regularFont);
                extra.setText(episode.url);
                extra.setMaxLines(3);
                extra.setEllipsize(TextUtils.TruncateAt.END);
                extra.setLineSpacing(ViewFactory.dp(activity, 2), 1);
                labels.addView(extra, ViewFactory.marginParams(-1, -2, 0, ViewFactory.dp(activity, 6), 0, 0));
            }
            // Zero width plus weight 1 lets the text column take whatever space the thumbnail and
            // side button leave.
            row.addView(labels, ViewFactory.marginParams(0, -2, ViewFactory.dp(activity, 12), 0, 0, 0));
            ((LinearLayout.LayoutParams) labels.getLayoutParams()).weight = 1.0f;
            // Captured per row so the listeners keep the season this row was built for even if the
            // selection changes later.
            int episodeSeason = activity.season;
            if (released) {
                FrameLayout downloadBtn = new FrameLayout(activity);
                downloadBtn.setBackground(ViewFactory.ripple(null, 0x22FFFFFF));
                downloadBtn.setOnClickListener(new EpisodeClickListener(activity, episodeSeason, episode));
                int hit = ViewFactory.dp(activity, 44);
                row.addView(downloadBtn, ViewFactory.marginParams(hit, hit, ViewFactory.dp(activity, 4), 0, 0, 0));
                ((LinearLayout.LayoutParams) downloadBtn.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL;
                // Keyed by episode number, so a later episode with the same number replaces the
                // earlier entry; updateEpisodeBadge then draws the button's current state.
                activity.episodeBadges.put(episode.width, downloadBtn);
                activity.updateEpisodeBadge(episode.width, downloadBtn);
            }
            row.setOnClickListener(new EpisodeActionListener(activity, released, episode, episodeSeason));
            container.addView(row);
        }
        // Runs once after all rows exist so it can see the full episodes list and the registered
        // buttons.
        activity.updateSeasonDownload();
    }
}
