/*
 * API 31 calls: the download notification shows at once (no foreground-service delay).
 */
package E;

import android.app.Notification;

public final class InstallSessionCompat {
    public static void setForegroundBehavior(Notification.Builder builder) {
        builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
    }
}
