/*
 * Runs queued downloads on one background worker thread while the service stays in the foreground
 * with a progress notification. launch starts the service only when the static running flag is
 * clear and DownloadIndex reports a pending item. Each start command first handles a "pause"
 * action, then rebuilds the ongoing notification, then starts a DownloadTask thread if none is
 * alive. That task is handed this service, so it can reach the public current item, setLocksHeld,
 * buildProgressNotification and showCompleted. onTimeout and onDestroy clear running so a later
 * launch can start the service again.
 */
package online.bravoza.app;

import app.task.VariableFontLoader;

import app.compat.ForegroundCompat;
import E.InstallSessionCompat;

import app.core.DownloadItem;
import app.core.DownloadIndex;
import app.core.DownloadTask;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import java.util.ArrayList;

// Background download engine, run as a foreground service.
public class DlService extends Service {

    /**
     * Separate IDs keep the finished notice apart from the ongoing one, so removing the foreground
     * notification never removes a completion notice.
     */
    static final int NOTIF_ONGOING = 7001;
    static final int NOTIF_COMPLETE = 7002;
    /**
     * Static and volatile because launch reads it from any caller without a lock. It is set true
     * before the worker starts and cleared in onTimeout and onDestroy.
     */
    public static volatile boolean running;

    /**
     * Null means no item is active, and the notification then shows "Preparing". Readers copy it
     * into a local once, so the null check and the later use refer to the same item even if the
     * worker swaps it.
     */
    public volatile DownloadItem current;
    public Thread worker;
    public PowerManager.WakeLock wakeLock;
    public WifiManager.WifiLock wifiLock;

    @Override
    public final IBinder onBind(Intent intent) {
        // Returning null makes the service start-only; nothing can bind to it.
        return null;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // Pause from the notification applies to the active item and to every waiting one.
        boolean pause = intent != null && "pause".equals(intent.getAction());
        // The active item is requeued first, then every item still in state 0.
        if (pause) {
            DownloadItem active = current;
            if (active != null) {
                DownloadIndex.requeue(this, active.itemId);
            }
            for (DownloadItem item : (ArrayList<DownloadItem>) DownloadIndex.getItems(this)) {
                if (item.state == 0) DownloadIndex.requeue(this, item.itemId);
            }
        }
        // Runs on every start command before the worker check, so even a second start or a pause
        // promotes the service and refreshes its notification.
        foreground(buildProgressNotification(current));
        // At most one live worker: if the thread is still alive, a start only refreshes the
        // notification. running is set before start() so a concurrent launch returns early.
        if (worker == null || !worker.isAlive()) {
            running = true;
            worker = new Thread(new DownloadTask(this, 1), "cm-dl");
            worker.start();
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it, so
        // work resumes only through another launch call.
        return START_NOT_STICKY;
    }

    /**
     * A refused foreground start is logged rather than thrown, so onStartCommand still goes on to
     * start the worker.
     */
    private void foreground(Notification notification) {
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                ForegroundCompat.startForegroundCompat(this, notification);
            } else {
                startForeground(NOTIF_ONGOING, notification);
            }
        } catch (Exception e) {
            Log.w("CMDl", "foreground refused: " + e);
        }
    }

    /**
     * Both locks are created once, reused, and not reference-counted, so repeated acquire calls do
     * not stack and one release frees each lock. The wake lock times out after 6*60*60*1000 =
     * 21,600,000 ms (six hours); the Wi-Fi lock has no timeout. All failures are swallowed.
     */
    public final void setLocksHeld(boolean hold) {
        try {
            if (hold) {
                if (wakeLock == null) {
                    PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
                    wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "bravoza:download");
                    wakeLock.setReferenceCounted(false);
                }
                wakeLock.acquire(6 * 60 * 60 * 1000L);
                if (wifiLock == null) {
                    WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                    if (wm != null) {
                        wifiLock = wm.createWifiLock(
                                Build.VERSION.SDK_INT >= 29 ? WifiManager.WIFI_MODE_FULL_LOW_LATENCY
                                        : WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                                "bravoza:download");
                        wifiLock.setReferenceCounted(false);
                    }
                }
                if (wifiLock != null) wifiLock.acquire();
            } else {
                // The isHeld checks make a release call harmless when the locks were never taken.
                if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
                if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Progress 0.4237 gives a text of "42%" and a bar value of 424 out of 1000. A non-empty
     * statusText replaces the percent, speed and time text and forces an indeterminate bar. With
     * three other state-0 items, " · 3 more waiting" is
     * appended.
     */
    public final Notification buildProgressNotification(DownloadItem active) {
        ensureNotificationChannel(this);
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? VariableFontLoader.createBuilder(this) : new Notification.Builder(this);
        Intent open = new Intent(this, DownloadsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 keeps this PendingIntent distinct from the request code 2 one used in
        // showCompleted.
        PendingIntent openPi = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setSmallIcon(android.R.drawable.stat_sys_download)
                .setColor(0xFFF6B83C)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(openPi)
                .setShowWhen(false);
        if (Build.VERSION.SDK_INT >= 31) {
            InstallSessionCompat.setForegroundBehavior(builder);
        }
        if (active == null) {
            builder.setContentTitle("Preparing download…").setProgress(0, 0, true);
            return builder.build();
        }
        // For a series item the title reads like "Title · S2 E5".
        String title = active.isSeries() ? active.title + " · S" + active.season + " E" + active.episode
                : active.title;
        int percent = Math.round(active.getProgress() * 100);
        String text = "";
        if (!active.statusText.isEmpty()) {
            text = active.statusText;
        } else {
            StringBuilder stats = new StringBuilder(percent + "%");
            if (active.lastTickTime > 0) {
                stats.append(" · ").append(DownloadIndex.formatSize(active.lastTickTime)).append("/s");
            }
            String eta = DownloadIndex.formatRemaining(active.lastSampleBytes);
            if (!eta.isEmpty()) stats.append(" · ").append(eta);
            text = stats.toString();
        }
        int queued = 0;
        for (DownloadItem item : (ArrayList<DownloadItem>) DownloadIndex.getItems(this)) {
            if (item.state == 0 && item != active) queued++;
        }
        builder.setContentTitle(title)
                .setContentText(text + (queued > 0 ? " · " + queued + " more waiting" : ""));
        // The bar is determinate only when there is a size basis: segments, a total size or an
        // estimate. Otherwise it stays indeterminate.
        if (active.statusText.isEmpty() && (active.segmentsTotal > 0 || active.totalBytes > 0
                || active.estimatedBytes > 0)) {
            builder.setProgress(1000, Math.round(active.getProgress() * 1000), false);
        } else {
            builder.setProgress(0, 0, true);
        }
        // The Pause button sends the "pause" action back to this service, where onStartCommand
        // handles it.
        Intent pauseIntent = new Intent(this, DlService.class).setAction("pause");
        PendingIntent pausePi = PendingIntent.getService(this, 1, pauseIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.addAction(new Notification.Action.Builder(null, "Pause", pausePi).build());
        return builder.build();
    }

    /**
     * Every completion uses the same ID, so a newer completion notice replaces the previous one;
     * tapping it opens DownloadsActivity and dismisses it.
     */
    public final void showCompleted(DownloadItem item) {
        ensureNotificationChannel(this);
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? VariableFontLoader.createBuilder(this) : new Notification.Builder(this);
        Intent open = new Intent(this, DownloadsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent openPi = PendingIntent.getActivity(this, 2, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String title = item.isSeries()
                ? item.title + " · S" + item.season + " E" + item.episode : item.title;
        builder.setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setColor(0xFFF6B83C)
                .setAutoCancel(true)
                .setContentIntent(openPi)
                .setContentTitle(title)
                .setContentText("Downloaded · ready to watch without internet");
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) {
            try {
                manager.notify(NOTIF_COMPLETE, builder.build());
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Does nothing below API 26. It creates the channel only when VariableFontLoader.findChannel
     * finds none, so calling it before every notification build is cheap.
     */
    public static void ensureNotificationChannel(DlService service) {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager manager = service.getSystemService(NotificationManager.class);
        if (manager == null || VariableFontLoader.findChannel(manager) != null) return;
        NotificationChannel channel = VariableFontLoader.newDownloadChannel();
        VariableFontLoader.configureChannel(channel);
        VariableFontLoader.applyChannelSettings(channel);
        manager.createNotificationChannel(channel);
    }

    /**
     * When the system ends the foreground time allowance, the active item is flagged and its
     * status text is cleared. The notification is then removed and the service stops.
     */
    @Override
    public final void onTimeout(int startId, int fgsType) {
        DownloadItem active = current;
        if (active != null) {
            // Pause and cancel the active item together so its worker unwinds.
            active.paused = true;
            active.cancelled = true;
            active.statusText = "";
        }
        running = false;
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    /**
     * Skips the start when the service is already running or there is no pending item. The pending
     * check holds the DownloadIndex class lock, and a start failure is only logged.
     */
    public static void launch(Context context) {
        if (running) return;
        boolean hasWork;
        synchronized (DownloadIndex.class) {
            hasWork = DownloadIndex.nextPending(context) != null;
        }
        if (!hasWork) return;
        try {
            Intent intent = new Intent(context, DlService.class);
            if (Build.VERSION.SDK_INT >= 26) {
                VariableFontLoader.startServiceCompat(context, intent);
            } else {
                context.startService(intent);
            }
        } catch (Exception e) {
            Log.w("CMDl", "service not started: " + e);
        }
    }

    @Override
    public final void onDestroy() {
        // Clears the flag and releases both locks before the platform teardown.
        running = false;
        setLocksHeld(false);
        super.onDestroy();
    }
}
