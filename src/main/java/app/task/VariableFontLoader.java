/*
 * API 26 calls of the download service, kept apart so older devices never load them: the
 * notification builder and channel of the downloads ("downloads", quiet: low importance, no
 * badge), and the foreground service start.
 */
package app.task;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

public final class VariableFontLoader {
    public static final String CHANNEL_ID = "downloads";

    public static Notification.Builder createBuilder(Context context) {
        return new Notification.Builder(context, CHANNEL_ID);
    }

    public static NotificationChannel findChannel(NotificationManager manager) {
        return manager.getNotificationChannel(CHANNEL_ID);
    }

    public static NotificationChannel newDownloadChannel() {
        return new NotificationChannel(CHANNEL_ID, "Downloads", NotificationManager.IMPORTANCE_LOW);
    }

    public static void configureChannel(NotificationChannel channel) {
        channel.setDescription("Download progress and finished downloads");
    }

    public static void applyChannelSettings(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    public static void startServiceCompat(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
