/*
 * Handles clicks for the two toggles on the person screen. Mode 0 turns showSeries off and any
 * other mode turns it on. buildContent runs only when the flag actually changes, so tapping the
 * option that is already active does nothing.
 */
package app.core;

import android.view.View;

import online.bravoza.app.PersonActivity;

public final class FlagToggleListener implements View.OnClickListener {
    public final PersonActivity activity;

    public FlagToggleListener(PersonActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    public final int mode;

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                if (activity.showSeries) {
                    activity.showSeries = false;
                    activity.buildContent();
                }
                break;
            default:
                if (!activity.showSeries) {
                    activity.showSeries = true;
                    activity.buildContent();
                }
                break;
        }
    }
}
