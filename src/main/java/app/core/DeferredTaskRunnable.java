/*
 * A Runnable that calls finish on a StreamSearch with the FoundSource value captured at
 * construction. The kind field selects a branch, but every kind does the same thing. Posting it to
 * a handler or view therefore defers that finish call until it runs.
 */
package app.core;

import sources.FoundSource;

public final class DeferredTaskRunnable implements Runnable {
    public final int kind;
    public final FoundSource argument;
    public final StreamSearch target;

    public DeferredTaskRunnable(StreamSearch streamSearch, FoundSource appConstants, int kind) {
        this.kind = kind;
        this.target = streamSearch;
        this.argument = appConstants;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                this.target.finish(this.argument);
                return;
            default:
                this.target.finish(this.argument);
                return;
        }
    }
}
