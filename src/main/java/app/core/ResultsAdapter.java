/*
 * Backs a paged grid of MediaItem cards with an optional header row and a footer row that shows a
 * loading, retry or empty state. Pages are requested as a LookupTask run through App.runOnWorker,
 * with a PageResultHandler as the callback. Binding a card near the end of the items posts a
 * TaskDispatcher. setLoader resets all paging state and bumps generation, which each request
 * carries to its handler.
 */
package app.core;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;

import app.dispatch.TaskDispatcher;
import app.player.ui.ActionClickListener;
import app.core.LookupTask;
import app.updater.ViewFactory;

import online.bravoza.app.App;

public final class ResultsAdapter extends RecyclerView.Adapter {
    public final Activity activity;
    public PageSource loader;
    /**
     * These three fields drive the footer. loading also keeps loadNextPage from starting a second
     * request.
     */
    public boolean loading, endReached, failed;
    public int page;
    public final ArrayList items = new ArrayList();
    public final HashSet seenIds = new HashSet();
    /**
     * Incremented only by setLoader. loadNextPage hands the current value to PageResultHandler
     * along with the page number.
     */
    public int generation;
    public final String sizeHint;
    public LinearLayout headerView;
    public String emptyMessage = "Nothing here yet.";

    public ResultsAdapter(Activity a) {
        super();
        activity = a;
        int cols = GridLayouts.columnCountFor(a);
        // Width per column uses integer division: 1080 px over 3 columns gives 360, which becomes
        // the sizeHint passed to every card.bind.
        int colWidth = a.getResources().getDisplayMetrics().widthPixels / cols;
        sizeHint = ViewFactory.sizeHintFor(colWidth);
    }

    public final GridLayoutManager createLayoutManager() {
        int cols = GridLayouts.columnCountFor(activity);
        GridLayoutManager gl = new GridLayoutManager(activity, cols);
        // items take one column, header and footer the whole row
        gl.setSpanSizeLookup(new GridSpanLookup(cols, 0, this));
        return gl;
    }

    @Override
    public final int getItemCount() {
        int n = items.size();
        int hasHeader = headerView != null ? 1 : 0;
        // For example, 10 items with a header give 12 positions: header at 0, items at 1 to 10,
        // footer at 11. With no items and no header, the footer alone fills position 0.
        return n + hasHeader + 1; // header + items + footer
    }

    @Override
    public final int getItemViewType(int pos) {
        // The header test comes first. With a header, the count is at least 2, so position 0 is
        // never also the footer.
        if (headerView != null && pos == 0) return 1;
        if (pos == getItemCount() - 1) return 2;
        return 0;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        if (type == 1) {
            FrameLayout frame = new FrameLayout(activity);
            frame.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
            return new ItemViewHolder(frame);
        }
        if (type == 2) {
            FrameLayout frame = new FrameLayout(activity);
            frame.setLayoutParams(new RecyclerView.LayoutParams(-1, ViewFactory.dp(activity, 96)));
            return new ItemViewHolder(frame);
        }
        MovieCard card = new MovieCard(activity);
        card.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
        return new ItemViewHolder(card);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        int type = getItemViewType(pos);
        View v = holder.itemView;
        if (type == 1) {
            FrameLayout frame = (FrameLayout) v;
            // Android allows a view only one parent, so headerView is detached from whichever
            // frame held it before being added here. Rebinding the same frame does nothing.
            if (headerView.getParent() != frame) {
                if (headerView.getParent() != null)
                    ((ViewGroup) headerView.getParent()).removeView(headerView);
                frame.removeAllViews();
                frame.addView(headerView, new FrameLayout.LayoutParams(-1, -2));
            }
            return;
        }
        if (type == 2) {
            FrameLayout footer = (FrameLayout) v;
            // The footer is rebuilt on every bind, with loading taking priority over failed. It is
            // left blank when items exist or more can still load.
            footer.removeAllViews();
            if (loading) {
                SpinnerView s = new SpinnerView(activity);
                footer.addView(s, new FrameLayout.LayoutParams(
                        ViewFactory.dp(activity, 30), ViewFactory.dp(activity, 30),
                        Gravity.CENTER));
            } else if (failed) {
                View btn = ViewFactory.iconButton(activity,
                        "Couldn't load. Try again", 2131165288, false);
                btn.setOnClickListener(new ActionClickListener(this, 8));
                footer.addView(btn, new FrameLayout.LayoutParams(
                        -2, -2, Gravity.CENTER));
            } else if (endReached && items.isEmpty()) {
                // nothing loaded and nothing more to load
                TextView empty = ViewFactory.label(activity, 14,
                        -7366999, App.mediumFont);
                empty.setText(emptyMessage);
                empty.setGravity(Gravity.CENTER);
                footer.addView(empty, new FrameLayout.LayoutParams(
                        -1, -2, Gravity.CENTER));
            }
            return;
        }
        // Shifts past the header, so position 1 maps to items index 0 when a header is present.
        int dataPos = pos - (headerView == null ? 0 : 1);
        MediaItem item = (MediaItem) items.get(dataPos);
        MovieCard card = (MovieCard) v;
        card.bind(item, sizeHint);
        card.setOnClickListener(new ActionClickListener2(this, item, 10));
        // With 30 items, binding any of indexes 21 to 29 posts the task. Posting defers it until
        // after this bind.
        if (dataPos >= items.size() - 9) {
            // close to the end of the loaded items
            v.post(new TaskDispatcher(this, 13));
        }
    }

    public final void loadNextPage() {
        // These guards make repeated calls harmless: no request starts while one is running, after
        // the last page, or with no loader set.
        if (loading || endReached || loader == null) return;
        loading = true;
        failed = false;
        int gen = generation;
        // page is not advanced here; the next page number travels with the callback instead.
        int nextPage = page + 1;
        int footerPos = getItemCount() - 1;
        // Rebinds the footer so it shows the spinner now that loading is true.
        notifyItemRangeChanged(footerPos, 1);
        LookupTask task = new LookupTask(nextPage, 3, this);
        PageResultHandler callback = new PageResultHandler(this, gen, nextPage);
        App.runOnWorker(activity, task, callback);
    }

    public final void setLoader(PageSource l) {
        loader = l;
        // Bumped before the reset, so the request started below carries a generation that differs
        // from any earlier request still outstanding.
        generation++;
        items.clear(); seenIds.clear();
        page = 0; endReached = false; failed = false; loading = false;
        notifyDataSetChanged();
        // loading was cleared above, so this call passes its guard and starts page 1 at once.
        loadNextPage();
    }
}
