/*
 * Runs one background chore for App, chosen by mode: clearing partial downloads, querying DHT
 * peers, or tidying update leftovers. Mode 2 and the default do no work themselves. Mode 2 queues
 * mode 1 on App.fastExecutor, and the default queues mode 0 on App.workerExecutor.
 */
package app.core;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Iterator;

import online.bravoza.app.App;
import app.updater.UpdateUtilsKt;

public final class AppMaintenanceTask implements Runnable {
    public final int mode;
    public final App app;

    public AppMaintenanceTask(App app, int mode) {
        this.mode = mode;
        this.app = app;
    }

    public final void run() {
        switch (this.mode) {
            case 0:
                DownloadIndex.clearInProgressPartials(this.app);
                return;
            case 1:
                DhtNode node = DhtNode.getInstance(this.app);
                if (node != null) {
                    // Each of up to 24 sampled peers gets one "q" message. Its firstAttempt is
                    // stamped while holding the node's monitor.
                    Iterator it = ((ArrayList) node.samplePeers(24)).iterator();
                    while (it.hasNext()) {
                        HostRecord peer = (HostRecord) it.next();
                        InetSocketAddress address = peer.address;
                        node.send(address, node.wrapMessage("q", "cm", node.buildMessage(address), null));
                        synchronized (node) {
                            peer.firstAttempt = System.currentTimeMillis();
                        }
                    }
                    long now = System.currentTimeMillis();
                    // The mesh ping runs at most once per 120000 ms and only while screenMode is
                    // positive. launchTime doubles as the last-ping mark, so a run 90000 ms after
                    // that mark skips the ping.
                    if (App.screenMode > 0 && now - App.launchTime > 120000) {
                        App.launchTime = now;
                        MeshCore.pingPeer(this.app, true);
                        return;
                    }
                    return;
                }
                return;
            case 2:
                App.fastExecutor.execute(new AppMaintenanceTask(this.app, 1));
                return;
            case 3:
                Context ctx = (Context) this.app;
                try {
                    SharedPreferences sharedPreferences = ctx.getSharedPreferences("cm", 0);
                    int notified = sharedPreferences.getInt("notified_update", 0);
                    // Notification 2 is cancelled only when the stored notified_update value is
                    // between 1 and 18.
                    if (notified > 0 && notified <= 18) {
                        NotificationManager nm = (NotificationManager) ctx.getSystemService("notification");
                        if (nm != null) {
                            nm.cancel(2);
                        }
                    }
                    // The cached update.apk is kept while an update has started, and deleted
                    // otherwise if it exists.
                    if (!UpdateUtilsKt.updateStarted) {
                        File apk = new File(ctx.getCacheDir(), "update.apk");
                        if (apk.exists()) apk.delete();
                    }
                } catch (Exception ignored) {
                }
                return;
            default:
                App.workerExecutor.execute(new AppMaintenanceTask(this.app, 0));
                return;
        }
    }
}
