/*
 * Runnable that applies an audio track choice to a PlayerActivity at a later point, using the
 * stored ItemData.
 */
package app.core;

import online.bravoza.app.PlayerActivity;

public final class DeferredPlayback implements Runnable {
    public DeferredPlayback(PlayerActivity activity, ItemData source, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.source = source;
    }

    public final int mode;
    public final PlayerActivity activity;
    public final ItemData source;

    @Override
    public final void run() {
        // Mode 0 and every other mode run the same two steps; manualSelection is set first so it
        // is already true while selectAudioTrack runs.
        switch (this.mode) {
            default:
                activity.manualSelection = true;
                activity.selectAudioTrack(source);
                return;
            case 0:
                activity.manualSelection = true;
                activity.selectAudioTrack(source);
                return;
        }
    }
}
