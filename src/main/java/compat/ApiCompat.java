/*
 * API 26 outline for App.createWeightedTypeface: the builder of the variable body font, which the
 * caller then sets to one weight.
 */
package compat;

import android.content.res.AssetManager;
import android.graphics.Typeface;

public final class ApiCompat {
    /** Checks that Typeface.Builder (API 26) is there before the builder is made. */
    public static void prepareFonts() throws ClassNotFoundException {
        Class.forName("android.graphics.Typeface$Builder");
    }

    public static Typeface.Builder fontBuilder(AssetManager assets) {
        return new Typeface.Builder(assets, "fonts/Manrope.ttf");
    }
}
