/*
 * Click on a button of the bottom sheet built by f_2.p. A cancelable sheet, or a button without an
 * action, closes the sheet; a sheet that cannot be cancelled (a required update) stays up behind its
 * action. The button's action, if any, then runs.
 */
package app.core;

import android.app.Dialog;
import android.view.View;

import com.bumptech.glide.manager.g_2;

public final class SearchItemClickListener implements View.OnClickListener {
    public final boolean cancelable;
    public final g_2 button;
    public final Dialog dialog;

    public SearchItemClickListener(boolean cancelable, g_2 button, Dialog dialog) {
        this.cancelable = cancelable;
        this.button = button;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        if (cancelable || button.action == null) dialog.dismiss();
        if (button.action != null) button.action.run();
    }
}
