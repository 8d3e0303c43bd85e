/*
 * Load errors are ignored, so the initials stay visible when an image fails.
 */
package app.core;

import android.view.View;

import org.json.JSONObject;

import app.image.ImageListener;
import app.load.LoadException;

// Hides the card's initials once its image is ready, if the card still shows the same item.
public final class ImageLoadCallback
        implements ImageListener {
    public final StreamCard target;
    public final JSONObject json;

    public ImageLoadCallback(StreamCard target,
                             JSONObject json) {
        this.target = target;
        this.json = json;
    }

    @Override
    public final void onError(LoadException e) {
    }

    @Override
    public final void onResourceReady(Object resource) {
        // Compares references: if the card has since been bound to another item, a late image for
        // the old item leaves the initials alone.
        if (target.data == json) {
            target.initialsView.setVisibility(View.INVISIBLE);
        }
    }
}
