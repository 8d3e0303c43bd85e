/*
 * Work posted on the app handler with the application context, so it runs after the activity that
 * posted it is gone. Kind 0 runs two minutes after a player closes: when no player screen is open
 * any more, the media cache is closed so it holds no files open; the next player opens it again.
 */
package core;

import android.content.Context;

import app.core.MediaCacheHolder;

import online.bravoza.app.PlayerActivity;

public final class ContextTask implements Runnable {
    public final Context context;
    public final int kind;

    public ContextTask(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (PlayerActivity.instanceCount == 0) {
            MediaCacheHolder.release();
        }
    }
}
