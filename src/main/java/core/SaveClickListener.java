/*
 * Responds to a click by submitting the activity's configuration for the given layout. In mode 0
 * it first checks the activity's streams switch: when the switch is off, it builds two labelled
 * options, passes them with the confirmation text to the call below and shows the result instead
 * of submitting. Every other mode submits directly.
 */
package core;

import android.view.View;
import android.widget.LinearLayout;

import online.bravoza.app.MasterActivity;
import app.task.TaskRunner;

public final class SaveClickListener implements View.OnClickListener {
    /**
     * 0 selects the streams-switch check; any other value submits at once.
     */
    public final int mode;
    public final MasterActivity activity;
    public final LinearLayout layout;

    public SaveClickListener(MasterActivity activity, LinearLayout layout, int requestMode) {
        this.mode = requestMode;
        this.activity = activity;
        this.layout = layout;
    }

    @Override
    public final void onClick(View view) {
        LinearLayout layout = this.layout;
        switch (mode) {
            case 0:
                MasterActivity activity = this.activity;
                // Switching playback off asks for confirmation first.
                if (!activity.streamsSwitch.isChecked()) {
                    // The Pause playback option carries a TaskRunner built from the activity, the
                    // layout and 16, and the Cancel option carries null; this branch never calls
                    // submitConfig itself.
                    com.bumptech.glide.manager.g_2 pausePlayback = new com.bumptech.glide.manager.g_2(
                            "Pause playback", true, new TaskRunner(activity, layout, 16));
                    com.bumptech.glide.manager.g_2 keepPlaying = new com.bumptech.glide.manager.g_2(
                            "Cancel", false, null);
                    com.bumptech.glide.f_2.p(activity,
                            "Confirm",
                            "Pause playback everywhere?",
                            "Every app stops playing, also videos playing right now, until you switch Playback on again.",
                            true,
                            pausePlayback, keepPlaying).show();
                } else {
                    // With the switch on, submitConfig runs at once with null as its first
                    // argument.
                    activity.submitConfig(null, layout);
                }
                return;
            default:
                int initialValue = MasterActivity.INITIAL_VALUE;
                MasterActivity currentActivity = this.activity;
                currentActivity.submitConfig(null, layout);
        }
    }
}
