/*
 * The downloads screen's "Download on Wi-Fi only" switch: saves dl_wifi and tells the listeners,
 * so the screen redraws under the new rule; the engine reads it before each download.
 */
package app.core;

import android.widget.CompoundButton;

import storage.LibraryStore;

public final class WifiOnlyToggleListener implements CompoundButton.OnCheckedChangeListener {
    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        LibraryStore.putPref("dl_wifi", isChecked ? "1" : "0");
        DownloadIndex.scheduleNotify();
    }
}
