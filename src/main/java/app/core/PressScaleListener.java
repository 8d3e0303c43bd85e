/*
 * Shrinks a touched view to 97% on press and animates it back on release or cancel. Returning
 * false leaves the event to the view's own click handling.
 */
package app.core;

import android.view.MotionEvent;
import android.view.View;

public final class PressScaleListener implements View.OnTouchListener {
    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        int b = event.getActionMasked();
        if (b != MotionEvent.ACTION_DOWN) {
            if (b == MotionEvent.ACTION_UP || b == MotionEvent.ACTION_CANCEL) {
                view.animate().scaleX(1f).scaleY(1f).setDuration(140).start();
            }
        } else {
            view.animate().scaleX(0.97f).scaleY(0.97f).setDuration(90).start();
        }
        return false;
    }
}
