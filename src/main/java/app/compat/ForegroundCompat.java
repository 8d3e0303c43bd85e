/*
 * API 29 call of the download service: the foreground start with its service type (data sync).
 */
package app.compat;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

public final class ForegroundCompat {
    public static void startForegroundCompat(Service service, Notification notification) {
        service.startForeground(7001, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }
}
