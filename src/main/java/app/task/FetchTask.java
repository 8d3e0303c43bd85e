/*
 * Runnable whose kind picks the job. Kind 7 is ApiClient's background refresh of a stale cached
 * response: it fetches the URL again (which rewrites the memory and disk caches) and then frees
 * the key so a later stale read may queue a new refresh. Kinds 4 (browse tab) and 5 (live TV tab)
 * scroll a chip row so its selected chip sits at the row start.
 */
package app.task;

import android.view.View;
import android.widget.HorizontalScrollView;

import java.io.File;

import app.core.ApiClient;
import app.updater.ViewFactory;

public final class FetchTask implements Runnable {
    public final Object first;
    public final Object second;
    public final Object third;
    public final int kind;

    public FetchTask(Object first, Object second, Object third, int kind) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 4:
            case 5: {
                // The selected chip of a browse or live TV chip row is scrolled to the row start.
                HorizontalScrollView scroll = (HorizontalScrollView) this.second;
                View chip = (View) this.third;
                scroll.smoothScrollTo(Math.max(0, chip.getLeft() - ViewFactory.dp(scroll.getContext(), 16)), 0);
                return;
            }
            case 7:
                try {
                    ApiClient.fetchRemote((String) this.first, (String) this.second, (File) this.third);
                } finally {
                    ApiClient.PENDING_REFRESHES.remove((String) this.second);
                }
                return;
        }
    }
}
