/*
 * Draws a faint full circle with a 100-degree rounded amber arc over it. It animates an angle from
 * 0 to 360 every 900 ms, repeating without end, while the view is attached. Each animation update
 * goes to an AnimatorListener that holds this view. Visibility changes pause or resume the
 * animator, and detaching cancels it.
 */
package app.core;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.LinearInterpolator;

import app.player.ui.AnimatorListener;
import com.bumptech.glide.f_2;

/** A small indeterminate arc spinner drawn with primitives. */
public final class SpinnerView extends View {
    public final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF arcBounds = new RectF();
    public float progress;
    public ValueAnimator spinAnimator;

    public SpinnerView(Context context) {
        super(context);
        float stroke = f_2.i(context, 3.0F);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(stroke);
        trackPaint.setColor(0x26FFFFFF);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(stroke);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(0xFFF6B83C);
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A new animator is made on every attach, since detaching cancels the previous one.
        spinAnimator = ValueAnimator.ofFloat(0, 360);
        spinAnimator.setDuration(900);
        spinAnimator.setRepeatCount(ValueAnimator.INFINITE);
        spinAnimator.setInterpolator(new LinearInterpolator());
        spinAnimator.addUpdateListener(
                new AnimatorListener(this, 1));
        spinAnimator.start();
    }

    @Override
    public final void onDetachedFromWindow() {
        if (spinAnimator != null) spinAnimator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        float pad = trackPaint.getStrokeWidth();
        // The bounds are inset by the full stroke width on every side, so the stroke is not
        // clipped at the view's edges.
        arcBounds.set(pad, pad, getWidth() - pad, getHeight() - pad);
        canvas.drawArc(arcBounds, 0, 360, false, trackPaint);
        // The -90 offset starts the arc at the top when progress is 0, and the angle grows
        // clockwise from there.
        canvas.drawArc(arcBounds, progress - 90, 100, false, progressPaint);
    }

    @Override
    public final void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Before the first attach there is no animator to pause or resume.
        if (spinAnimator == null) return;
        if (visibility == VISIBLE && isShown()) spinAnimator.resume();
        else spinAnimator.pause();
    }
}
