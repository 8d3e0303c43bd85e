/*
 * Handles the three options of a platform card: 0 lists the platform's movies, 1 its web series and
 * 2 its biggest hits. The provider row is {id, name}.
 */
package app.core;

import android.support.v4.media.session.b_2;
import android.view.View;

import online.bravoza.app.GenresActivity;

public final class GenreClickListener implements View.OnClickListener {
    public final GenresActivity activity;
    public final String[] provider;
    public final int option;

    public GenreClickListener(GenresActivity activity, String[] provider, int option) {
        this.activity = activity;
        this.provider = provider;
        this.option = option;
    }

    @Override
    public final void onClick(View view) {
        switch (this.option) {
            case 0:
                b_2.o(activity, provider[1] + " movies", "m/provider/" + provider[0]);
                return;
            case 1:
                b_2.o(activity, provider[1] + " web series", "t/provider/" + provider[0]);
                return;
            case 2:
                b_2.o(activity, provider[1] + " biggest hits", "m/hits/" + provider[0]);
                return;
        }
    }
}
