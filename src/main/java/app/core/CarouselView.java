/*
 * Builds a full-width, page-snapping horizontal carousel over the HomeFeed's trending items, with
 * a row of dot indicators pinned to the bottom and a centered spinner tagged "ring". The height is
 * computed once in the constructor and then enforced in onMeasure, so the parent can neither
 * shrink nor stretch it. The autoScrollTask runnable is posted 7 seconds after the view attaches
 * and is cancelled when it detaches. A PositionListener is attached to the recycler alongside
 * the PagerSnapHelper. updateIndicators rebuilds the dots from adapter.items and currentPage, so it has
 * to be called again whenever either of them changes.
 */
package app.core;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.updater.ViewFactory;
import app.widget.PositionListener;
import support.SessionHolder;
import online.bravoza.app.MainActivity;

public final class CarouselView extends FrameLayout {
    public final SessionHolder autoScrollTask;
    public final TrendingAdapter adapter;
    public int currentPage;
    public final int height;
    public final LinearLayout indicators;
    public final RecyclerView recycler;
    public final HomeFeed state;

    public CarouselView(HomeFeed state) {
        super(state.activity);
        this.autoScrollTask = new SessionHolder(this, 6);
        this.state = state;
        this.adapter = new TrendingAdapter(state);
        Context context = state.activity;
        // The height is 72% of the screen height, clamped to between 480dp and 640dp. For example,
        // a 2000px-tall screen at density 2.75 gives 1440px, which lies between 1320px and 1760px
        // and is kept as is.
        int max = Math.max(ViewFactory.dp(context, 480.0f), Math.min(ViewFactory.dp(context, 640.0f), Math.round(context.getResources().getDisplayMetrics().heightPixels * 0.72f)));
        this.height = max;
        setLayoutParams(new RecyclerView.LayoutParams(-1, max));
        setBackgroundColor(-16184560);
        RecyclerView recycler = new RecyclerView(context, null);
        this.recycler = recycler;
        // Orientation 0 is horizontal, and 2 is OVER_SCROLL_NEVER, so there is no edge glow when
        // paging.
        recycler.setLayoutManager(new LinearLayoutManager(context, 0, false));
        recycler.setAdapter(adapter);
        recycler.setOverScrollMode(2);
        new PagerSnapHelper().attachToRecyclerView(recycler);
        recycler.addOnScrollListener(new PositionListener(this, 2));
        addView(recycler, new FrameLayout.LayoutParams(-1, -1));
        this.indicators = ViewFactory.horizontalRow(context);
        this.indicators.setGravity(17);
        // Gravity 80 is BOTTOM, which gives a 20dp strip along the lower edge, raised 10dp by the
        // margin.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, ViewFactory.dp(context, 20.0f), 80);
        params.bottomMargin = ViewFactory.dp(context, 10.0f);
        addView(this.indicators, params);
        SpinnerView spinnerView = new SpinnerView(context);
        spinnerView.setTag("ring");
        // The spinner is 36dp square and centered (17 is Gravity.CENTER). Its tag lets it be found
        // later with findViewWithTag.
        addView(spinnerView, new FrameLayout.LayoutParams(ViewFactory.dp(context, 36.0f), ViewFactory.dp(context, 36.0f), 17));
    }

    public final void updateIndicators() {
        this.indicators.removeAllViews();
        TrendingAdapter trendingAdapter = this.adapter;
        // With zero or one item, no dots are drawn and the row stays empty after the clear above.
        if (trendingAdapter.items.size() < 2) {
            return;
        }
        for (int i = 0; i < trendingAdapter.items.size(); i++) {
            View view = new View(this.state.activity);
            boolean selected = i == this.currentPage;
            int color = selected ? -608196 : 1509949439;
            MainActivity context = this.state.activity;
            view.setBackground(ViewFactory.roundedBackground(ViewFactory.dp(context, 3.0f), color));
            // The dot for currentPage widens into a 22dp pill and the others are 7dp. All dots are
            // 5dp tall and spaced by 3dp margins on each side.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewFactory.dp(context, selected ? 22.0f : 7.0f), ViewFactory.dp(context, 5.0f));
            params.setMargins(ViewFactory.dp(context, 3.0f), 0, ViewFactory.dp(context, 3.0f), 0);
            this.indicators.addView(view, params);
        }
    }

    @Override // android.view.View
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        SessionHolder sessionHolder = this.autoScrollTask;
        // Removing the runnable before posting it keeps at most one run pending, even if the view
        // is attached several times.
        removeCallbacks(sessionHolder);
        postDelayed(sessionHolder, 7000L);
    }

    @Override // android.view.View
    public final void onDetachedFromWindow() {
        removeCallbacks(this.autoScrollTask);
        super.onDetachedFromWindow();
    }

    @Override // android.view.View
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 1073741824 is MeasureSpec.EXACTLY, so the height passed in from the parent is replaced
        // by the stored height while the width spec is kept.
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(this.height, 1073741824));
    }
}
