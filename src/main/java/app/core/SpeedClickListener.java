/*
 * Each instance carries its own preset speed; a click writes it to playbackSpeed, passes it to the
 * current player if there is one, then redraws the menu.
 */
package app.core;

import android.view.View;

import androidx.media3.common.PlaybackParameters;
import androidx.media3.exoplayer.ExoPlayer;

import online.bravoza.app.PlayerActivity;

/** One preset in the speed menu: applies the speed to the player right away and rebuilds the menu. */
public final class SpeedClickListener implements View.OnClickListener {
    public final PlayerActivity player;
    public final float speed;

    public SpeedClickListener(PlayerActivity player, float speed) {
        this.player = player;
        this.speed = speed;
    }

    @Override
    public final void onClick(View v) {
        PlayerActivity controller = player;
        // Stored first, so the choice is kept even when no player exists yet, and the rebuilt menu
        // reflects it.
        controller.playbackSpeed = speed;
        ExoPlayer player = controller.player;
        if (player != null) {
            // Only the speed changes: the pitch of the current parameters is carried into the new
            // ones.
            PlaybackParameters s = player.getPlaybackParameters();
            player.setPlaybackParameters(new PlaybackParameters(speed, s.pitch));
        }
        controller.renderPanel();
    }
}
