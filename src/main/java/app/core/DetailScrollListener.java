/*
 * Drives the DetailActivity header effects from the vertical scroll position. It fades in the
 * header and title, fades out the backdrop, and shifts the poster for a parallax effect.
 */
package app.core;

import android.view.View;

import online.bravoza.app.DetailActivity;

public final class DetailScrollListener implements View.OnScrollChangeListener {
    public final DetailActivity activity;

    public DetailScrollListener(DetailActivity detailActivity) {
        this.activity = detailActivity;
    }

    @Override // android.view.View.OnScrollChangeListener
    public final void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        float offset = scrollY;
        DetailActivity detailActivity = this.activity;
        // Progress stays 0 until the scroll passes 45% of headerHeight and reaches 1 at 75%. For
        // example, headerHeight 1000 and scrollY 600 give (600 - 450) / 300 = 0.5.
        float max = Math.max(0.0f, Math.min(1.0f, (offset - (0.45f * detailActivity.headerHeight)) / (detailActivity.headerHeight * 0.3f)));
        // Values above 0.94 snap to 1 so the header ends fully opaque.
        if (max > 0.94f) {
            max = 1.0f;
        }
        detailActivity.headerView.setAlpha(max);
        detailActivity.titleView.setAlpha(max);
        View backdrop = detailActivity.backdrop;
        if (backdrop != null && backdrop.getBackground() != null) {
            // The backdrop alpha is the inverse of the progress: 0.5 gives round(127.5) = 128 out
            // of 255.
            detailActivity.backdrop.getBackground().setAlpha(Math.round((1.0f - max) * 255.0f));
        }
        // The poster moves at 40% of the scroll distance.
        detailActivity.backdrop.setTranslationY(offset * 0.4f);
    }
}
