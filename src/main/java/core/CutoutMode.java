/*
 * API 28 window attribute: lets the window draw into the display cutout on the short edges.
 */
package core;

import android.view.WindowManager;

public abstract class CutoutMode {
    public static void allowShortEdges(WindowManager.LayoutParams attributes) {
        attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }
}
