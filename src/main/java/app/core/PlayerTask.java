/*
 * Runnable that applies a player menu choice at a later point. Mode 0 selects the subtitle at
 * position; any other mode selects the quality, saves position as a string under "p_q" through
 * LibraryStore.putPref, then rebuilds the menu and refreshes the controls.
 */
package app.core;

import online.bravoza.app.PlayerActivity;

import storage.LibraryStore;

public final class PlayerTask implements Runnable {
    public PlayerTask(PlayerActivity activity, int position, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.position = position;
    }

    public final int mode;
    public final PlayerActivity activity;
    public final int position;

    @Override
    public final void run() {
        switch (this.mode) {
            default: {
                PlayerActivity activity = this.activity;
                int position = this.position;
                activity.selectQuality(position);
                LibraryStore.putPref("p_q", String.valueOf(position));
                activity.renderPanel();
                activity.updateControls();
                return;
            }
            case 0:
                activity.selectSubtitle(position);
                return;
        }
    }
}
