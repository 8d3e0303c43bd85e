/*
 * Forwards every touch on a view to a GestureDetector.
 */
package app.core;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public final class GestureTouchListener implements View.OnTouchListener {
    public final GestureDetector detector;

    public GestureTouchListener(GestureDetector detector) {
        this.detector = detector;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        // The detector's result decides whether the view consumes the event.
        return this.detector.onTouchEvent(event);
    }
}
