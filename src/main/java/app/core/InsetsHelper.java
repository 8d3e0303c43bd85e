/*
 * Static pass-throughs to platform builder setters: creating a WindowInsets.Builder, setting its
 * system-window and stable insets, and setting an AudioAttributes.Builder's allowed capture
 * policy, each value passed on unchanged.
 */
package app.core;

import android.graphics.Insets;
import android.media.AudioAttributes;
import android.view.WindowInsets;

public abstract class InsetsHelper {

    public static WindowInsets.Builder createInsetsBuilder() {
        return new WindowInsets.Builder();
    }

    public static void setSystemInsets(WindowInsets.Builder builder, Insets insets) {
        builder.setSystemWindowInsets(insets);
    }

    public static void setStableInsets(WindowInsets.Builder builder, Insets insets) {
        builder.setStableInsets(insets);
    }

    public static void setCapturePolicy(AudioAttributes.Builder builder, int mode) {
        builder.setAllowedCapturePolicy(mode);
    }
}
