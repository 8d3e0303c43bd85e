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
                // viewer was. With no player, the earlier resumePosition is kept.
                activity.failedServers.remove(activity.servers.get(activity.serverIndex).name);
                if (activity.player != null) {
                    activity.resumePosition = activity.player.getCurrentPosition();
                }
                activity.startPlayback();
                activity.closePanel();
                return;
            case 1:
                activity.closePanel();
                return;
            case 2:
                activity.finish();
                return;
            case 3:
                // Clears the old controls before the loading screen appears so they don't stay on
                // screen while loadSources runs.
                activity.root.removeAllViews();
                activity.showLoadingScreen();
                activity.loadSources();
                return;
            case 4:
                activity.finish();
                return;
            case 5:
                activity.serverLanguageFilter = "";
                activity.renderPanel();
                return;
            case 6:
                // Forgets every failed server and resets the attempt counter, so startPlayback
                // begins server selection from the start.
                activity.failedServers.clear();
                activity.retryCount = 0;
                activity.startPlayback();
                return;
            case 7:
                activity.togglePanel("server");
                return;
            case 8:
                activity.finish();
                return;
            case 9:
                activity.enterPictureInPicture();
                return;
            case 10:
                activity.closePanel();
                return;
            case 11:
                activity.finish();
                return;
            case 12:
                activity.playNextEpisode();
                return;
            case 13:
                activity.seekBy(-10000L);
                activity.setControlsVisible(true);
                return;
            case 14:
                if (activity.player != null) {
                    // A player reporting state 4 is first sought to position 0 before
                    // play-when-ready is toggled. playWhenReady copies the new flag so later
                    // resumes follow the user's choice.
                    if (activity.player.getPlaybackState() == 4) {
                        activity.player.seekTo(0L);
                    }
                    activity.player.setPlayWhenReady(!activity.player.getPlayWhenReady());
                    activity.playWhenReady = activity.player.getPlayWhenReady();
                    activity.updateControls();
                }
                activity.setControlsVisible(true);
                return;
            case 15:
                activity.seekBy(10000L);
                activity.setControlsVisible(true);
                return;
            case 16:
                activity.togglePanel("audio");
                return;
            case 17:
                activity.togglePanel("quality");
                return;
            case 18:
                activity.togglePanel("server");
                return;
            default:
                activity.togglePanel("settings");
                return;
        }
    }
}
