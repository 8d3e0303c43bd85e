/*
 * Receives a loaded subtitle file for PlayerActivity.selectSubtitle. A result for a request that is
 * no longer the latest (key differs from subtitleKey) is dropped; otherwise the cues become the
 * loaded subtitles and the panel is redrawn, or a failure is shown as a toast.
 */
package C;

import app.core.ErrorCallback;

import core.SubtitleCues;

import online.bravoza.app.PlayerActivity;

public final class B_2 implements ErrorCallback {
    public final PlayerActivity activity;
    public final String key;
    public final int index;

    public B_2(PlayerActivity activity, String key, int index) {
        this.activity = activity;
        this.key = key;
        this.index = index;
    }

    @Override
    public final void onError(Object result, Exception error) {
        if (!key.equals(activity.subtitleKey) || activity.subtitleIndex != index) {
            return;
        }
        if (result == null) {
            activity.showToast("Couldn't load subtitles");
            return;
        }
        activity.loadedSubtitles = (SubtitleCues) result;
        activity.renderPanel();
    }
}
