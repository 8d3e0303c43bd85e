/*
 * Dismisses a dialog and, only when success is false, shows the message as a long toast.
 */
package app.core;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Toast;

public final class DismissAndToastTask implements Runnable {
    public final Activity activity;
    public final Dialog dialog;
    public final String message;
    public final boolean success;

    public DismissAndToastTask(Dialog dialog, boolean z, Activity activity, String str) {
        this.dialog = dialog;
        this.success = z;
        this.activity = activity;
        this.message = str;
    }

    @Override
    public final void run() {
        try {
            // Any exception from dismiss is swallowed so the toast still runs.
            this.dialog.dismiss();
        } catch (Exception unused) {
        }
        if (!this.success) {
            Toast.makeText(this.activity, this.message, 1).show();
        }
    }
}
