/*
 * FrameLayout layout params built from width, height and gravity in one call.
 */
package app.core;

import android.widget.FrameLayout;

public final class GravityLayoutParams extends FrameLayout.LayoutParams {
   public GravityLayoutParams(int width, int height, int gravity) {
      super(width, height, gravity);
   }
}
