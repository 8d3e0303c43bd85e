/*
 * Runs one of two deferred jobs chosen by kind, reading every input from the fields set at
 * construction. For kind 0 the target is a player screen and the payload a tagged server label: it
 * builds a new engine, copies the current audio language, track preferences and playback speed
 * onto it, seeds it at a point just ahead of what is playing, and prepares it paused while the
 * current player keeps running.
 */
package app.core;

import android.util.Log;
import android.view.View;

import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.exoplayer.ExoPlayer;

import online.bravoza.app.PlayerActivity;

// kind 0 quietly prepares a second player on another server
public final class ActivityTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object payload;
    public final long timestamp;

    public ActivityTask(Object target, Object payload, long timestamp, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.timestamp = timestamp;
    }

    @Override
    public final void run() {
        Object payload = this.payload;
        long timestamp = this.timestamp;
        Object target = this.target;
        switch (kind) {
            case 0: {
                PlayerActivity activity = (PlayerActivity) target;
                // Cleared before any check, so it is reset even when the switch below is skipped.
                activity.switchPending = false;
                TaggedValue tagged = (TaggedValue) payload;
                // Skips when there is no label, no current player, the screen is closing, or a
                // server was picked by hand.
                if (tagged != null && activity.player != null && !activity.isFinishing() && !activity.serverChosenManually) {
                    int index = activity.indexOfServer(tagged.label);
                    // A label not in the server list gives a negative index, and naming the server
                    // already playing is ignored too.
                    if (index >= 0 && index != activity.serverIndex) {
                        StreamInfo4 server = (StreamInfo4) activity.servers.get(index);
                        String lang = activity.currentAudioLanguage();
                        activity.probeIndex = index;
                        // Start point for the new player is at least one second past the current
                        // position, or further if more is already buffered. Current 60000 ms with
                        // 62500 buffered gives 62500; with 60400 buffered it gives 61000.
                        activity.resumeTarget = Math.max(activity.player.getCurrentPosition() + 1000L, activity.player.getBufferedPosition());
                        activity.quietWaitMs = System.currentTimeMillis();
                        // Progress bookkeeping is reset for this new attempt.
                        activity.switchLastProgress = 0L;
                        activity.nudgeSent = false;
                        activity.nudgesUsed = 0;
                        // The timestamp goes to createPlayer; the result is stored as probePlayer
                        // and every later step reads it back from there.
                        ExoPlayer engine = activity.probePlayer = activity.createPlayer(timestamp);
                        activity.previousBandwidthMeter = activity.latestBandwidthMeter;
                        // The listener is stored on the activity and given the target index before
                        // it is registered as an analytics listener.
                        WatchProgressTracker listener = new WatchProgressTracker(activity);
                        activity.probeListener = listener;
                        listener.index = index;
                        engine.addAnalyticsListener(listener);
                        ExoPlayer player = activity.probePlayer;
                        TrackSelectionParameters params = player.getTrackSelectionParameters();
                        TrackSelectionParameters.Builder builder = params.buildUpon();
                        // An empty code or orig leaves the language list empty; any other code,
                        // such as en, becomes the single preferred language.
                        builder.setPreferredAudioLanguages(!lang.isEmpty() && !lang.equals("orig") ? new String[]{lang} : new String[0]);
                        activity.applyDataSaver(builder);
                        // The builder was seeded from the engine's existing parameters, so only
                        // the languages and the applied preferences change.
                        player.setTrackSelectionParameters(builder.build());
                        ExoPlayer resumerPlayer = activity.probePlayer;
                        // The resumer gets the same language and is added as a player listener,
                        // separate from the analytics listener.
                        PlaybackResumer resumer = activity.resumer = new PlaybackResumer(activity, resumerPlayer, lang);
                        resumerPlayer.addListener(resumer);
                        ExoPlayer preparePlayer = activity.probePlayer;
                        androidx.media3.common.MediaItem info = PlayerActivity.buildMediaItem(server);
                        long position = activity.resumeTarget;
                        // The chosen server becomes the single media item, starting at
                        // resumeTarget.
                        preparePlayer.setMediaItem(info, position);
                        ExoPlayer speedPlayer = activity.probePlayer;
                        float speed = activity.playbackSpeed;
                        PlaybackParameters current = speedPlayer.getPlaybackParameters();
                        // Only the speed follows the activity; the pitch is kept from the pending
                        // engine's own playback parameters.
                        speedPlayer.setPlaybackParameters(new PlaybackParameters(speed, current.pitch));
                        // Prepared but not started, so the old player keeps playing while this one
                        // loads.
                        activity.probePlayer.setPlayWhenReady(false);
                        activity.probePlayer.prepare();
                        Log.i("CMSpeed", "preparing " + server.name + " quietly from " + PlayerActivity.formatTime(activity.resumeTarget));
                        View view = activity.root;
                        PlayerActivityTask hideControls = activity.probeTask;
                        // Removing any queued probeTask before reposting it 250 ms later leaves
                        // only one queued, however many switches run.
                        view.removeCallbacks(hideControls);
                        activity.root.postDelayed(hideControls, 250L);
                    }
                }
                return;
            }
        }
    }
}
