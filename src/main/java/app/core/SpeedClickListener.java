/*
 * Each instance carries its own preset speed; a click writes it to playbackSpeed, passes it to the
 * current player if there is one, then redraws the menu.
 */
package app.core;

import android.view.View;

import C.I_2;

import online.bravoza.app.PlayerActivity;

import s.H_2;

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
        I_2 player = controller.player;
        if (player != null) {
            player.e0();
            // Only the speed changes: field b of the H_2 read from player.j0.o is carried into the
            // new H_2.
            H_2 s = player.j0.o;
            player.V(new H_2(speed, s.b));
        }
        controller.rebuildMenu();
    }
}
