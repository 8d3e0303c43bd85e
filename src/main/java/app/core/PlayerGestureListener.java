/*
 * Turns touches on the player's gesture overlay into player actions. onDown clears gestureActive
 * for each new touch. onScroll then decides once whether the swipe qualifies and which half it
 * started in, and stores the starting brightness or volume. On each later scroll it sets the level
 * from the total vertical travel since the touch began.
 */
package app.core;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.WindowManager;

import app.updater.ViewFactory;
import online.bravoza.app.PlayerActivity;

/**
 * Single taps toggle controls, double taps seek by 10 s; vertical swipes adjust brightness (left) or volume (right).
 */
public final class PlayerGestureListener extends GestureDetector.SimpleOnGestureListener {

    public final PlayerActivity activity;
    public boolean gestureActive;
    public boolean adjustingBrightness;
    public float startLevel;

    public PlayerGestureListener(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        gestureActive = false;
        // Returning true claims the touch, so the later scroll and tap callbacks for it arrive.
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        PlayerActivity a = activity;
        if (e1 == null) return false;
        float h = a.gestureOverlay.getHeight();
        // Until a vertical-dominant swipe commits the gesture, leave the event unhandled.
        if (!gestureActive) {
            // The swipe must first travel at least 18 dp vertically before it can count.
            if (Math.abs(e2.getY() - e1.getY()) < ViewFactory.dpToPx(a, 18)) return false;
            if (Math.abs(distanceY) < Math.abs(distanceX)) return false;
            // Ignore swipes that start near the top or bottom edge.
            if (e1.getY() < h * 0.12f || e1.getY() > h * 0.85f) return false;
            gestureActive = true;
            adjustingBrightness = e1.getX() < a.gestureOverlay.getWidth() / 2f;
            if (adjustingBrightness) {
                float b = a.getWindow().getAttributes().screenBrightness;
                // A negative window brightness means none is set. In that case the system setting
                // is scaled from 0–255 to 0–1, or 0.5 is used if it cannot be read.
                if (b < 0) {
                    try {
                        b = android.provider.Settings.System.getInt(
                                a.getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS) / 255f;
                    } catch (Exception e) {
                        b = 0.5f;
                    }
                }
                startLevel = b;
            } else {
                int max = a.audioManager.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC);
                // A zero maximum volume makes the start level fall back to 0.5.
                startLevel = max > 0 ? a.audioManager.getStreamVolume(android.media.AudioManager.STREAM_MUSIC) / (float) max : 0.5f;
            }
        }
        // Distance is measured from the first touch, so a swipe up of 80% of the overlay height
        // moves the level by a full 1.0. For example, starting from 0.3, a swipe up of 40% of the
        // height adds 0.5 and gives 0.8.
        float frac = (e1.getY() - e2.getY()) / (h * 0.8f);
        float level = Math.max(0f, Math.min(1f, startLevel + frac));
        if (adjustingBrightness) {
            WindowManager.LayoutParams lp = a.getWindow().getAttributes();
            // Brightness is floored at 0.02, while the toast shows the level before that floor, so
            // it can read 0%.
            lp.screenBrightness = Math.max(0.02f, level);
            a.getWindow().setAttributes(lp);
            a.showToast("Brightness " + Math.round(level * 100) + "%");
        } else {
            int max = a.audioManager.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC);
            a.audioManager.setStreamVolume(android.media.AudioManager.STREAM_MUSIC,
                    Math.round(level * max), 0);
            a.showToast("Volume " + Math.round(level * 100) + "%");
        }
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        PlayerActivity a = activity;
        // Double taps are left unhandled for live streams or when there is no player.
        if (a.isLive || a.player == null) return false;
        boolean right = e.getX() > a.gestureOverlay.getWidth() / 2f;
        a.seekBy(right ? 10000 : -10000);
        a.showToast(right ? "+10 s" : "\u221210 s");
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        PlayerActivity a = activity;
        if (!a.openPanel.isEmpty()) {
            a.closePanel();
        } else {
            a.setControlsVisible(!a.controlsVisible);
        }
        return true;
    }
}
