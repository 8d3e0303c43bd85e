/*
 * A Runnable whose kind picks the job. Kind 6 is the home carousel's auto-advance: with two or
 * more pages it glides to the next page (after the last, back to the first) and runs again after
 * seven seconds.
 */
package support;

import app.core.CarouselView;

public final class SessionHolder implements Runnable {
    public final Object target;
    public final int kind;

    public SessionHolder(Object target, int kind) {
        this.target = target;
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
        }
    }
}
