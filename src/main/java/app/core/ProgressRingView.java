/*
 * Paints a faint full circle as the track, then one of three things: a green full circle with a
 * check, a rotating quarter arc, or an arc that covers progress starting from the top. The label
 * is drawn over the arc. onDraw reads the public state fields on every frame, so whoever changes
 * them must invalidate the view to see the change.
 */
package app.core;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import online.bravoza.app.App;
import online.bravoza.app.PlayerActivity;

import app.updater.ViewFactory;

// Circular progress ring with a centered label; shows a check mark when done.
public final class ProgressRingView extends View {
    public final Paint fillPaint = new Paint(
            Paint.ANTI_ALIAS_FLAG);
    public final Paint strokePaint = new Paint(
            Paint.ANTI_ALIAS_FLAG);
    public boolean done;
    public boolean indeterminate;
    public String label = "10";
    /**
     * Fraction of a full turn: 1f draws the whole circle and 0.25f draws a quarter clockwise from
     * 12 o'clock.
     */
    public float progress = 1f;
    public final RectF bounds = new RectF();
    public final Paint textPaint = new Paint(
            Paint.ANTI_ALIAS_FLAG);

    public ProgressRingView(PlayerActivity context) {
        super(context);
        float stroke = ViewFactory.dp(context, 4);
        fillPaint.setStyle(Paint.Style.STROKE);
        fillPaint.setStrokeWidth(stroke);
        fillPaint.setColor(0x26FFFFFF);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(stroke);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setColor(0xFFF6B83C);
        textPaint.setColor(0xFFECEEF4);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(App.displayFont);
        textPaint.setTextSize(ViewFactory.dp(context, 34));
    }

    @Override
    public final void onDraw(Canvas canvas) {
        float stroke = fillPaint.getStrokeWidth();
        // Inset by the stroke width so the stroke, which is centred on the path, stays inside the
        // view.
        bounds.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        canvas.drawArc(bounds, 0, 360, false, fillPaint);
        if (done) {
            strokePaint.setColor(0xFF3ECF8E);
            canvas.drawArc(bounds, 0, 360, false, strokePaint);
            textPaint.setColor(0xFF3ECF8E);
            // Shifts the baseline so the glyphs are centred vertically: ascent is negative, so
            // with ascent -30 and descent 8 the baseline is placed at height/2 + 11.
            float cy = getHeight() / 2f - (textPaint.descent()
                    + textPaint.ascent()) / 2f;
            canvas.drawText("✓", getWidth() / 2f, cy, textPaint);
            return;
        }
        if (indeterminate) {
            // Rotating quarter arc while the progress is unknown.
            float phase = (System.currentTimeMillis() % 1200) / 1200f * 360f;
            canvas.drawArc(bounds, phase - 90f, 90f, false, strokePaint);
        } else {
            // -90 starts at 12 o'clock, because Canvas angles run clockwise from 3 o'clock.
            canvas.drawArc(bounds, -90, 360 * progress, false, strokePaint);
        }
        float cy = getHeight() / 2f - (textPaint.descent()
                + textPaint.ascent()) / 2f;
        canvas.drawText(label, getWidth() / 2f, cy, textPaint);
    }
}
