/*
 * Sets the DhtNode keep-alive flag on or off according to kind, run on the executor that
 * AppLifecycleCallbacks hands it to.
 */
package app.core;

// kind 0: the app came to the foreground; any other kind: it went to the background
public final class VisibilityRunnable implements Runnable {
    public final int kind;
    public final AppLifecycleCallbacks lifecycle;

    public VisibilityRunnable(AppLifecycleCallbacks lifecycle, int kind) {
        this.kind = kind;
        this.lifecycle = lifecycle;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                DhtNode node = DhtNode.getInstance(lifecycle.app);
                // getInstance may return null, in which case nothing changes.
                if (node != null) {
                    node.setKeepAlive(true);
                }
                return;
            }
            default: {
                DhtNode node = DhtNode.getInstance(lifecycle.app);
                if (node != null) {
                    node.setKeepAlive(false);
                }
                return;
            }
        }
    }
}
