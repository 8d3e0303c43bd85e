/*
 * A Runnable whose kind picks the job. Kind 6 is the home carousel's auto-advance: with two or
 * more pages it glides to the next page (after the last, back to the first) and runs again after
 * seven seconds. Kind 7 is a stream search's check 2.5 s after its page load: unless the search
 * has finished, it asks the page for its video element's source and hands it to UrlCallback.
 */
package support;

import app.core.CarouselView;
import app.core.StreamSearch;
import app.core.UrlCallback;

public final class SessionHolder implements Runnable {
    public final Object target;
    /** The same object as target; UrlCallback reads the stream search under this name. */
    public final Object session;
    public final int kind;

    public SessionHolder(Object target, int kind) {
        this.target = target;
        this.session = target;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 6: {
                CarouselView carousel = (CarouselView) this.target;
                int count = carousel.adapter.items.size();
                if (count >= 2) {
                    carousel.recycler.smoothScrollToPosition((carousel.currentPage + 1) % count);
                    carousel.postDelayed(this, 7000L);
                }
                return;
            }
            case 7: {
                StreamSearch search = (StreamSearch) this.target;
                if (search.finished) return;
                search.webView.evaluateJavascript("(function(){var v=document.querySelector('video');"
                        + "return v?(v.currentSrc||v.src||''):'';})()", new UrlCallback(this));
                return;
            }
        }
    }
}
