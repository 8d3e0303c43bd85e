/*
 * One button of the bottom sheet that f_2.p builds: its label, whether it gets the primary style,
 * and the action it runs when tapped (null for a button that only closes the sheet).
 */
package com.bumptech.glide.manager;

public final class g_2 {
    /** The label; f_2.p reads it as an Object and casts it to String. */
    public final Object j;
    public final boolean i;
    public final Runnable action;

    public g_2(String label, boolean primary, Runnable action) {
        this.j = label;
        this.i = primary;
        this.action = action;
    }
}
