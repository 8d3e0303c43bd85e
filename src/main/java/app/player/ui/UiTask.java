/*
 * A main-thread task picked by kind. 1: the debounced download notice that DownloadIndex.scheduleNotify
 * posts; it clears the scheduled flag first, so a change during the callbacks posts a new notice,
 * then tells every listener.
 */
package app.player.ui;

import app.core.DownloadIndex;
import app.core.SegmentCallback;

public final class UiTask implements Runnable {
    public final int kind;

    public UiTask(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 1: {
                DownloadIndex.scheduled = false;
                for (SegmentCallback listener : DownloadIndex.listeners) listener.onComplete();
                return;
            }
        }
    }
}
