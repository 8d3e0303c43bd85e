/*
 * Runnable whose kind picks the job. Kind 1 scrolls a DetailActivity back to the vertical offset
 * it had before its body was rebuilt.
 */
package app.task;

import online.bravoza.app.DetailActivity;

public final class ScrollRestoreTask implements Runnable {
    public final int y;
    public final int kind;
    public final Object target;

    public ScrollRestoreTask(int y, int kind, Object target) {
        this.y = y;
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 1:
                ((DetailActivity) this.target).scrollView.scrollTo(0, this.y);
                return;
        }
    }
}
