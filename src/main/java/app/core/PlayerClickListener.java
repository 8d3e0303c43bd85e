/*
 * Routes taps on the player's buttons and menu rows to PlayerActivity. Each listener is built with
 * a fixed action index, and onClick switches on that index to call the activity's playback, menu
 * and navigation methods or to change its shared fields. The listener keeps no state beyond the
 * activity and the index, so every effect lands on the activity. Several indexes share one
 * behaviour: 2, 4, 8 and 11 all finish the activity, and any index not listed opens the settings
 * menu.
 */
package app.core;

import android.view.View;

import online.bravoza.app.PlayerActivity;

public final class PlayerClickListener implements View.OnClickListener {
    public final PlayerActivity activity;
    public final int actionIndex;

    public PlayerClickListener(PlayerActivity activity, int actionIndex) {
        this.activity = activity;
        this.actionIndex = actionIndex;
    }

    @Override
    public void onClick(View view) {
        switch (actionIndex) {
            case 0:
                // Retries the current server. Removing its key from failedServers makes it
                // eligible again, and the saved position lets startPlayback resume where the
                // viewer was. With no player, the earlier resumeMs is kept.
                activity.failedServers.remove(activity.servers.get(activity.serverIndex).key);
                if (activity.player != null) {
                    activity.resumeMs = activity.player.currentPosition();
                }
                activity.startPlayback();
                activity.closeMenu();
                return;
            case 1:
                activity.closeMenu();
                return;
            case 2:
                activity.finish();
                return;
            case 3:
                // Clears the old controls before the loading screen appears so they don't stay on
                // screen while loadMedia runs.
                activity.controls.removeAllViews();
                activity.showLoadingScreen();
                activity.loadMedia();
                return;
            case 4:
                activity.finish();
                return;
            case 5:
                activity.serverFilter = "";
                activity.rebuildMenu();
                return;
            case 6:
                // Forgets every failed server and resets the attempt counter, so startPlayback
                // begins server selection from the start.
                activity.failedServers.clear();
                activity.serverAttempt = 0;
                activity.startPlayback();
                return;
            case 7:
                activity.setMenuMode("server");
                return;
            case 8:
                activity.finish();
                return;
            case 9:
                activity.enterPip();
                return;
            case 10:
                activity.closeMenu();
                return;
            case 11:
                activity.finish();
                return;
            case 12:
                activity.openEpisodes();
                return;
            case 13:
                activity.seekBy(-10000L);
                activity.setControlsShown(true);
                return;
            case 14:
                if (activity.player != null) {
                    // A player reporting state 4 is first set to state 5 at position 0 before
                    // play-when-ready is toggled. resumePlayback copies the new flag so later
                    // resumes follow the user's choice.
                    if (activity.player.playbackState() == 4) {
                        activity.player.setStateAndPosition(5, 0L);
                    }
                    activity.player.setPlayWhenReady(!activity.player.isPlayWhenReady());
                    activity.resumePlayback = activity.player.isPlayWhenReady();
                    activity.refreshControls();
                }
                activity.setControlsShown(true);
                return;
            case 15:
                activity.seekBy(10000L);
                activity.setControlsShown(true);
                return;
            case 16:
                activity.setMenuMode("audio");
                return;
            case 17:
                activity.setMenuMode("quality");
                return;
            case 18:
                activity.setMenuMode("server");
                return;
            default:
                activity.setMenuMode("settings");
                return;
        }
    }
}
