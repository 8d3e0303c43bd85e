/*
 * Holds a MainActivity in a final field so it can be passed along.
 */
package app.core;

import online.bravoza.app.MainActivity;

public final class ActivityHolder {
    public final MainActivity activity;

    public ActivityHolder(MainActivity activity) {
        this.activity = activity;
    }
}
