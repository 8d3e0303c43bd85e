/*
 * Loads the detail data for a DetailActivity. run fetches the ApiClient details for the current
 * item's id and media type. onError then receives that model, or null, and updates the activity,
 * so it handles success as well as failure. A null model turns the body into an error page with a
 * retry button. A real model is stored, the title and backdrop are refreshed, a season is chosen for
 * TV items, and showDetails then builds the page.
 */
package app.core;

import android.view.View;
import android.widget.TextView;

import storage.LibraryStore;
import app.updater.ViewFactory;
import online.bravoza.app.App;
import online.bravoza.app.DetailActivity;

public final class DetailLoadCallback implements ThrowingCallable, ErrorCallback {
    public final DetailActivity activity;

    public DetailLoadCallback(DetailActivity detailActivity) {
        this.activity = detailActivity;
    }

    @Override // app.core.ErrorCallback
    public void onError(Object obj, Exception exc) {
        int season;
        int progressSeason;
        DetailModel detailModel = (DetailModel) obj;
        DetailActivity detailActivity = this.activity;
        if (detailModel == null) {
            detailActivity.body.removeAllViews();
            // The item's title is reused as the heading when it is non-empty; otherwise the
            // heading reads "Couldn't load".
            TextView createTitle = ViewFactory.createTitle(detailActivity, detailActivity.item.title.isEmpty() ? "Couldn't load" : detailActivity.item.title, 40.0f);
            detailActivity.body.addView(createTitle);
            TextView createText = ViewFactory.createText(detailActivity, 15.0f, -7366999, App.mediumFont);
            createText.setText("Couldn't load this page. Check your connection and try again.");
            detailActivity.body.addView(createText, ViewFactory.layoutParams(-1, -2, 0, ViewFactory.dp(detailActivity, 10.0f), 0, 0));
            View createButton = ViewFactory.createButton(detailActivity, "Try again", 2131165288, true);
            // The retry button delegates to a DetailActionListener of kind 4.
            createButton.setOnClickListener(new DetailActionListener(detailActivity, 4));
            detailActivity.body.addView(createButton, ViewFactory.layoutParams(-2, ViewFactory.dp(detailActivity, 46.0f), 0, ViewFactory.dp(detailActivity, 18.0f), 0, 0));
            return;
        }
        // details and item are replaced before the season choice below, which reads
        // details.seasons.
        detailActivity.details = detailModel;
        MediaItem mediaItem = detailModel.item;
        detailActivity.item = mediaItem;
        detailActivity.titleView.setText(mediaItem.title);
        if (!detailActivity.item.backdropPath.isEmpty()) {
            // Screens wider than 900px get the w1280 image and others get w780, so a 1080px-wide
            // phone loads w1280. An empty backdropPath skips the load entirely.
            ViewFactory.loadImage(detailActivity.backdrop, ApiClient.buildImageUrl(detailActivity.getResources().getDisplayMetrics().widthPixels > 900 ? "w1280" : "w780", detailActivity.item.backdropPath));
        }
        DownloadProgress progressFor = LibraryStore.findProgress(detailActivity.item);
        if (detailActivity.item.isTv()) {
            // The season is chosen in this order: the saved progress's tmdbId when it is positive,
            // then the count of the first seasons entry, then 1. For example, no progress and a
            // first entry with count 2 gives season 2.
            if (progressFor != null && (progressSeason = progressFor.tmdbId) > 0) {
                season = progressSeason;
            } else if (!detailActivity.details.seasons.isEmpty()) {
                season = ((CountedLabel) detailActivity.details.seasons.get(0)).count;
            } else {
                season = 1;
            }
            detailActivity.season = season;
        }
        detailActivity.showDetails();
    }

    @Override // app.core.ThrowingCallable
    public Object run() {
        MediaItem mediaItem = this.activity.item;
        String mediaType = mediaItem.mediaType;
        // The fetch runs with whatever item the activity holds when the call happens.
        return ApiClient.fetchDetails(mediaItem.id, mediaType);
    }
}
