/*
 * Applies a loaded poster bitmap to posterView when the load succeeds, but only if the activity
 * still shows the details whose key was captured at creation. When loading fails, it swaps a
 * placeholder for a title text.
 */
package app.core;

import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import online.bravoza.app.DetailActivity;

public final class PosterLoadTarget extends CustomTarget<Bitmap> {

    public final DetailActivity activity;
    public final String key;
    public final ImageView posterView;
    public final FrameLayout placeholderLayout;
    public final TextView titleView;

    public PosterLoadTarget(DetailActivity activity, String key, ImageView posterView, FrameLayout placeholderLayout, TextView titleView) {
        this.activity = activity;
        this.key = key;
        this.posterView = posterView;
        this.placeholderLayout = placeholderLayout;
        this.titleView = titleView;
    }

    @Override
    public void onResourceReady(Bitmap objResource, Transition<? super Bitmap> transition) {
        Bitmap bmp = (Bitmap)objResource;
        // A result for a different key is dropped.
        if (activity.details != null && key.equals(activity.details.logoPath)) {
            // Average luminance of sampled opaque pixels; dark images get a white tint
            int bw = bmp.getWidth(), bh = bmp.getHeight();
            // About 60 samples span the longer side, e.g. a 600 by 900 bitmap gives step 15 and a
            // 40 by 60 grid; pixels with alpha under 128 are skipped.
            int cStep = Math.max(1, Math.max(bw, bh) / 60), pC = 0;
            long lOff = 0;
            for (int y = 0; y < bh; y += cStep)
                for (int x = 0; x < bw; x += cStep) {
                    int p = bmp.getPixel(x, y);
                    if (p >>> 24 < 128) continue;
                    // Rec. 601 weights (0.299, 0.587, 0.114) give each pixel a luminance from 0 to
                    // 255.
                    lOff += (299 * (p >> 16 & 0xFF) + 587 * (p >> 8 & 0xFF) + 114 * (p & 0xFF)) / 1000;
                    pC++;
                }
            // A mean under 70 turns every opaque pixel white, since -1 is opaque white and SRC_IN
            // keeps only the image's alpha.
            if (pC > 0 && lOff / pC < 70)
                posterView.setColorFilter(-1, PorterDuff.Mode.SRC_IN);
            posterView.setImageBitmap(bmp);
            posterView.setAlpha(0);
            posterView.animate().alpha(1).setDuration(160).start();
        }
    }

    @Override
    public void onLoadFailed(Drawable errorDrawable) {
        // The swap happens once: titleView takes the placeholder's index only while the
        // placeholder is attached and the title is not.
        if (placeholderLayout.getParent() != null && titleView.getParent() == null) {
            int idx = activity.body.indexOfChild(placeholderLayout);
            activity.body.removeView(placeholderLayout);
            activity.body.addView(titleView, idx);
        }
    }

    @Override
    public void onLoadCleared(Drawable d) {}
}
