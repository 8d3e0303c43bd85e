/*
 * Links the player's seek bar to PlayerActivity on a thousandths-of-duration scale. While the user
 * drags, the position label previews the target time. Touch start sets userSeeking and removes the
 * pending hideControlsTask. Release clears the flag, seeks if the duration is known and shows the
 * controls.
 */
package app.core;

import android.widget.SeekBar;

import androidx.media3.exoplayer.ExoPlayer;
import online.bravoza.app.PlayerActivity;

public final class PlayerSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final PlayerActivity activity;

    public PlayerSeekBarListener(PlayerActivity playerActivity) {
        this.activity = playerActivity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int i, boolean z) {
        // Only user changes update the label; programmatic progress updates are ignored.
        if (z) {
            PlayerActivity playerActivity = this.activity;
            ExoPlayer player = playerActivity.player;
            if (player != null) {
                // A zero or unknown duration, which ExoPlayer reports as negative, leaves the
                // label unchanged.
                long duration = player.getDuration();
                if (duration > 0) {
                    // Progress is in thousandths of the duration
                    playerActivity.positionView.setText(PlayerActivity.formatTime((duration * i) / 1000));
                }
            }
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        PlayerActivity playerActivity = this.activity;
        playerActivity.userSeeking = true;
        playerActivity.root.removeCallbacks(playerActivity.hideControlsTask);
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        PlayerActivity playerActivity = this.activity;
        playerActivity.userSeeking = false;
        ExoPlayer player = playerActivity.player;
        if (player != null) {
            if (player.getDuration() > 0) {
                ExoPlayer player2 = playerActivity.player;
                // A 3,600,000 ms duration at progress 250 seeks to 900,000 ms.
                player2.seekTo((player2.getDuration() * seekBar.getProgress()) / 1000);
            }
        }
        // Controls are shown even when no seek happened because the player is missing or its
        // duration unknown.
        playerActivity.setControlsVisible(true);
    }
}
