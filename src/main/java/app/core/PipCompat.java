/*
 * Static wrappers for Android calls added at API level 26: picture-in-picture parameters and
 * entry, and BitmapFactory.Options colour-space and config fields. Callers reach those newer calls
 * through this one class. noop does nothing.
 */
package app.core;

import android.app.PictureInPictureParams;
import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;

import online.bravoza.app.PlayerActivity;

public abstract class PipCompat {
    public static PictureInPictureParams.Builder newPipParamsBuilder() {
        return new PictureInPictureParams.Builder();
    }

    public static void noop() {
    }

    public static void clearPreferredColorSpace(BitmapFactory.Options o) {
        o.inPreferredColorSpace = null;
    }

    public static void setPreferredColorSpace(BitmapFactory.Options o, ColorSpace space) {
        o.inPreferredColorSpace = space;
    }

    public static void enterPip(PlayerActivity a, PictureInPictureParams params) {
        // The boolean that enterPictureInPictureMode returns is discarded.
        a.enterPictureInPictureMode(params);
    }

    public static void clearOutColorSpace(BitmapFactory.Options o) {
        o.outColorSpace = null;
    }

    public static void clearOutConfig(BitmapFactory.Options o) {
        o.outConfig = null;
    }
}
