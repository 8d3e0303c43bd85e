/*
 * API 31 calls: the download notification shows at once (no foreground-service delay), and an
 * update of the app's own package installs without asking again when the system allows it.
 */
package E;

import android.app.Notification;
import android.content.pm.PackageInstaller;

public final class InstallSessionCompat {
    public static void setForegroundBehavior(Notification.Builder builder) {
        builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
    }

    public static void configureSessionParams(PackageInstaller.SessionParams params) {
        params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
    }
}
