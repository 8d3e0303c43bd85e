/*
 * Sets edge-to-edge drawing and swipe-revealed system bars; both APIs were added in API level 30.
 */
package app.core;

import android.view.Window;
import android.view.WindowInsetsController;

public abstract class WindowInsetsHelper {
   public static void disableFitSystemWindows(Window window) {
      window.setDecorFitsSystemWindows(false);
   }
   public static void setSwipeTransientBars(WindowInsetsController controller) {
      controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
   }
}
