/*
 * Downloads an update APK into the cache directory, trying each URL in turn until one succeeds.
 * When an expected SHA-256 is given, the file must also match it. Every attempt writes the same
 * update.apk, and an exception or mismatch moves on to the next URL. On success installation
 * starts. Last, the dialog is dismissed on the UI thread, with a toast of the last error message
 * if nothing usable arrived, and UpdateUtilsKt.updateStarted is cleared.
 */
package app.core;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.task.TaskRunner;
import app.updater.UpdateUtilsKt;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public final class UpdateDownloadTask implements Runnable {
    public final Activity activity;
    public final ArrayList urls;
    public final String expectedHash;
    public final Dialog dialog;
    public final ProgressBar progressBar;
    public final TextView statusView;

    public UpdateDownloadTask(Activity activity, ArrayList arrayList, ProgressBar progressBar, TextView textView, String str, Dialog dialog) {
        this.activity = activity;
        this.urls = arrayList;
        this.progressBar = progressBar;
        this.statusView = textView;
        this.expectedHash = str;
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        Activity activity = this.activity;
        ArrayList arrayList = this.urls;
        ProgressBar progressBar = this.progressBar;
        TextView textView = this.statusView;
        String str2 = this.expectedHash;
        Dialog dialog = this.dialog;
        File file2 = new File(activity.getCacheDir(), "update.apk");
        Iterator it = arrayList.iterator();
        // Stays the message when every URL throws; a hash mismatch replaces it, and later
        // exceptions do not restore it.
        String str = "Download failed. Check your internet and try again.";
        boolean z = false;
        // Try each URL until one downloads and matches the expected hash (if any)
        while (it.hasNext()) {
            String str3 = (String) it.next();
            try {
                UpdateUtilsKt.downloadApk(activity, str3, file2, progressBar, textView);
                if (!str2.isEmpty() && !str2.equals(UpdateUtilsKt.sha256Hex(file2))) {
                    str = "The download was damaged. Please try again.";
                    continue;
                }
                z = true;
                break;
            } catch (Exception e2) {
            }
        }
        if (z) {
            try {
                // UI work is posted with runOnUiThread; if installing throws, the exception is
                // handed to a TaskRunner on the UI thread.
                activity.runOnUiThread(new TaskRunner(progressBar, textView, 24));
                UpdateUtilsKt.installApk(activity, file2);
            } catch (Exception e3) {
                activity.runOnUiThread(new TaskRunner(activity, e3, 25));
            }
        }
        activity.runOnUiThread(new DismissAndToastTask(dialog, z, activity, str));
        // Cleared on every path, success or failure, after the dismissal is posted.
        UpdateUtilsKt.updateStarted = false;
    }
}
