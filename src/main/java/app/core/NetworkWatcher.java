/*
 * Reacts to network gain and loss in two ways chosen by kind: kind 0 belongs to App, kind 1 to
 * MainActivity. Kind 1 acts on both gain and loss; kind 0 acts only on gain.
 */
package app.core;

import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;

import online.bravoza.app.App;
import online.bravoza.app.MainActivity;


public final class NetworkWatcher extends ConnectivityManager.NetworkCallback {
    public final int kind;
    public final Object owner;

    public NetworkWatcher(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onAvailable(Network network) {
        switch (kind) {
            case 0: {
            Network previous = App.activeNetwork;
            // The first network seen is only recorded; only a later switch to a different network
            // reschedules app.bootstrap.
            int isFirst = previous == null ? 1 : 0;
            boolean same = network.equals(previous);
            App.activeNetwork = network;
            if (isFirst == 0 && !same) {
                    Handler handler = App.mainHandler;
                    App app = (App) this.owner;
                    // Removing before posting collapses rapid switches into one run 4 s after the
                    // last.
                    handler.removeCallbacks(app.bootstrap);
                    handler.postDelayed(app.bootstrap, 4000L);
            }
            return;
}
            default: {
                App.mainHandler.postDelayed(new ProgressToggle(this, 1), 600L);
                return;
            }
        }
    }

    @Override
    public void onLost(Network network) {
        switch (kind) {
            case 1: {
                App.mainHandler.postDelayed(new ProgressToggle(this, 0), 1500L);
                return;
            }
            default: {
                // Kind 0 ignores loss, so App.activeNetwork keeps the last network seen.
                super.onLost(network);
                return;
            }
        }
    }
}
