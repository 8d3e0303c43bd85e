/*
 * Sets checking on the owning DownloadSheet to true each time the dialog is dismissed, by any
 * route.
 */
package app.core;

import android.content.DialogInterface;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final DownloadSheet owner;

    public DialogDismissListener(DownloadSheet downloadSheet) {
        this.owner = downloadSheet;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        this.owner.checking = true;
    }
}
