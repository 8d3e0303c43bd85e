/*
 * Wraps a call to e_2.m with the stored MainActivity and flag as a ThrowingCallable, so the call
 * can be handed off and its result comes back from run.
 */
package app.core;

import online.bravoza.app.MainActivity;

import com.bumptech.glide.e_2;

public final class MainActivityAction2 implements ThrowingCallable {
    public final MainActivity activity;
    public final boolean flag;

    public MainActivityAction2(MainActivity mainActivity, boolean z) {
        this.activity = mainActivity;
        this.flag = z;
    }

    @Override
    public final Object run() {
        MainActivity mainActivity = this.activity;
        mainActivity.getClass();
        return e_2.m(mainActivity, this.flag);
    }
}
