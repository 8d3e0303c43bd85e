/*
 * Animation updates for a view that draws from an animated value. Kind 1: the busy spinner takes
 * the animated angle as its progress and redraws.
 */
package app.player.ui;

import android.animation.ValueAnimator;

import app.core.SpinnerView;

public final class AnimatorListener implements ValueAnimator.AnimatorUpdateListener {
    public final SpinnerView view;
    public final int kind;

    public AnimatorListener(SpinnerView view, int kind) {
        this.view = view;
        this.kind = kind;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        view.progress = (Float) animation.getAnimatedValue();
        view.invalidate();
    }
}
