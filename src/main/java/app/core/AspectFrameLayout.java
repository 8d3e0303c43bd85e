/*
 * A FrameLayout whose height follows its width times a fixed ratio (height over width), for
 * example 0.5625 for a 16:9 thumbnail.
 */
package app.core;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public final class AspectFrameLayout extends FrameLayout {
    public final float ratio;

    public AspectFrameLayout(Context context, float ratio) {
        super(context);
        this.ratio = ratio;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        super.onMeasure(widthMeasureSpec,
                View.MeasureSpec.makeMeasureSpec(Math.round(width * ratio), View.MeasureSpec.EXACTLY));
    }
}
