/*
 * Load errors are ignored, so the initials stay visible when an image fails.
 */
package app.core;

import android.view.View;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import org.json.JSONObject;

// Hides the card's initials once its image is ready, if the card still shows the same item.
public final class ImageLoadCallback
        implements RequestListener<Drawable> {
    public final StreamCard target;
    public final JSONObject json;

    public ImageLoadCallback(StreamCard target,
                             JSONObject json) {
        this.target = target;
        this.json = json;
    }

    @Override
    public final boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
        return false;
    }

    @Override
    public final boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        // Compares references: if the card has since been bound to another item, a late image for
        // the old item leaves the initials alone.
        if (this.target.data == json) {
            this.target.initialsView.setVisibility(View.INVISIBLE);
        }
        return false;
    }
}
