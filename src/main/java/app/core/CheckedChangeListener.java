/*
 * Copies the button's checked state into the download sheet's subtitlesOn flag each time it
 * changes.
 */
package app.core;

import android.widget.CompoundButton;

public final class CheckedChangeListener
        implements CompoundButton.OnCheckedChangeListener {
    public final DownloadSheet owner;

    public CheckedChangeListener(DownloadSheet owner) {
        this.owner = owner;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView,
                                       boolean isChecked) {
        owner.hasSubtitles = isChecked;
    }
}
