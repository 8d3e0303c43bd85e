/*
 * Runs the download service's background work as one Runnable picked by an action code: code 1 is
 * the worker that drains pending downloads and starts a second thread that refreshes the progress
 * notification, and code 0 stops the service. Both threads read the static DlService.running flag
 * and the service's current item, which only the worker writes. When the worker ends by any path
 * it clears running, which also ends the notification thread, and posts code 0 to the main
 * handler.
 */
package app.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;

import online.bravoza.app.App;
import online.bravoza.app.DlService;

public final class DownloadTask implements Runnable {
    public final int action;
    public final DlService service;

    /**
     * The action code selects the branch in run(); any code other than 0 and 1 runs the
     * notification loop.
     */
    public DownloadTask(DlService dlService, int n) {
        this.action = n;
        this.service = dlService;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0: {
                Service service = this.service;
                // Flag 1 is STOP_FOREGROUND_REMOVE, so the foreground notification is removed
                // before the service stops itself; the worker posts this branch to the main
                // thread.
                service.stopForeground(1);
                service.stopSelf();
                return;
            }
            case 1: {
                DlService service = this.service;
                try {
                    new Thread(new DownloadTask(service, 2), "cm-dl-note").start();
                    // Works through pending downloads; stops after two empty polls in a row.
                    queue:
                    while (true) {
                        // Reset after every finished item, so only consecutive empty polls count:
                        // with two misses the loop sleeps twice and exits about 3 s after the
                        // queue empties.
                        int idlePolls = 0;
                        while (true) {
                            if (!DlService.running || idlePolls >= 2) {
                                break queue;
                            }
                            DownloadItem downloadItem = DownloadIndex.nextPending(service);
                            if (downloadItem != null) {
                                service.current = downloadItem;
                                // Locks are held only around runDownload; if it throws, the
                                // finally block releases them.
                                service.setLocksHeld(true);
                                DownloadUtils.runDownload(service, downloadItem);
                                service.setLocksHeld(false);
                                // Only items that end in state 4 get a completion notification.
                                if (downloadItem.state == 4) {
                                    service.showCompleted(downloadItem);
                                }
                                service.current = null;
                                break;
                            }
                            idlePolls++;
                            try {
                                Thread.sleep(1500L);
                            } catch (InterruptedException interruptedException) {
                                break queue;
                            }
                        }
                    }
                } finally {
                    // Runs on normal exit, interruption or an exception, so running is always
                    // cleared and the service always gets its stop request on the main thread.
                    DlService.running = false;
                    service.current = null;
                    service.setLocksHeld(false);
                    App.mainHandler.post(new DownloadTask(service, 0));
                }
                return;
            }
            default: {
                DlService service = this.service;
                // Refreshes the progress notification while downloads are running.
                while (DlService.running) {
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException interruptedException) {
                        return;
                    }
                    // current is read once per tick, so a null set by the worker between ticks
                    // just skips that update.
                    DownloadItem downloadItem = service.current;
                    if (downloadItem != null) {
                        Notification notification = service.buildProgressNotification(downloadItem);
                        NotificationManager notificationManager = (NotificationManager) service.getSystemService("notification");
                        if (notificationManager != null) {
                            try {
                                // running is checked again after the notification is built, so a
                                // tick that overlaps shutdown skips the post once running is
                                // false; reusing id 7001 makes each notify replace the previous
                                // one.
                                if (DlService.running) {
                                    notificationManager.notify(7001, notification);
                                }
                            } catch (Exception exception) {
                            }
                        }
                    }
                }
                return;
            }
        }
    }
}
