/*
 * Adds nothing to GradientDrawable and behaves exactly like its parent.
 */
package app.core;

import android.graphics.drawable.GradientDrawable;

public final class RoundedGradientDrawable extends GradientDrawable {}
