/*
 * Runs one of two deferred jobs chosen by kind, reading every input from the fields set at
 * construction. For kind 0 the target is a player screen and the payload a tagged server label: it
 * builds a new engine, copies the current audio language, track preferences and playback speed
 * onto it, seeds it at a point just ahead of what is playing, and prepares it paused while the
 * current player keeps running. For other kinds the target holds a stream owner whose engine gets
 * a progress event, plus a state event when the payload is that engine's current video output.
 */
package app.core;

import android.util.Log;
import android.view.View;

import java.util.ArrayList;

import app.dispatch.CompositeKey;
import app.dispatch.PlayerListeners;
import app.task.PlaybackEngine;
import app.task.ProgressReporter;
import app.task.StateEvent;

import app.stream.StreamEventHolder;

import app.lists.ItemLists;
import app.lists.MediaSourceResult;

import app.selection.SelectionParams;
import app.selection.SelectionBuilder;

import app.media.MediaItemInfo;
import app.media.PlaybackSpeed;

import app.geometry.Geometry;

import online.bravoza.app.PlayerActivity;

// kind 0 quietly prepares a second player on another server; any other kind reports an event for a player output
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
                if (tagged != null && activity.player != null && !activity.isFinishing() && !activity.manualServer) {
                    int index = activity.indexOfServer(tagged.label);
                    // A label not in the server list gives a negative index, and naming the server
                    // already playing is ignored too.
                    if (index >= 0 && index != activity.serverIndex) {
                        StreamInfo4 server = (StreamInfo4) activity.servers.get(index);
                        String lang = activity.currentAudioLang();
                        activity.selectedTrack = index;
                        // Start point for the new player is at least one second past the current
                        // position, or further if more is already buffered. Current 60000 ms with
                        // 62500 buffered gives 62500; with 60400 buffered it gives 61000.
                        activity.switchPosition = Math.max(activity.player.currentPosition() + 1000L, activity.player.bufferedPosition());
                        activity.switchStartedAt = System.currentTimeMillis();
                        // Progress bookkeeping is reset for this new attempt.
                        activity.switchLastProgress = 0L;
                        activity.switchReady = false;
                        activity.switchAttempts = 0;
                        // The timestamp goes to buildPlayer; the result is stored as pendingPlayer
                        // and every later step reads it back from there.
                        PlaybackEngine engine = activity.pendingPlayer = activity.buildPlayer(timestamp);
                        activity.secondaryFactory = activity.primaryFactory;
                        // The listener is stored on the activity and given the target index before
                        // it is registered on playerListeners.
                        PendingPlayerListener listener = new PendingPlayerListener(activity);
                        activity.playerListener = listener;
                        listener.index = index;
                        PlayerListeners listeners = engine.playerListeners;
                        // getClass() only makes a null holder fail here with a
                        // NullPointerException.
                        listeners.getClass();
                        listeners.listenerSet.add(listener);
                        PlaybackEngine player = activity.pendingPlayer;
                        SelectionParams params = player.getSelectionParams();
                        params.getClass();
                        SelectionBuilder builder = new SelectionBuilder(params);
                        // An empty code or orig leaves the language list empty; any other code,
                        // such as en, becomes the single preferred language.
                        builder.setLanguages(!lang.isEmpty() && !lang.equals("orig") ? new String[]{lang} : new String[0]);
                        activity.applyTrackPrefs(builder);
                        // The builder was seeded from the engine's existing parameters, so only
                        // the languages and the applied preferences change.
                        player.setSelectionParams(new SelectionParams(builder));
                        PlaybackEngine resumerPlayer = activity.pendingPlayer;
                        // The resumer gets the same language and is added to the engine's own
                        // listenerSet, which is separate from playerListeners.
                        PlaybackResumer resumer = activity.resumer = new PlaybackResumer(activity, resumerPlayer, lang);
                        resumerPlayer.getClass();
                        resumerPlayer.listenerSet.add(resumer);
                        PlaybackEngine preparePlayer = activity.pendingPlayer;
                        MediaItemInfo info = PlayerActivity.mediaItemFor(server);
                        long position = activity.switchPosition;
                        preparePlayer.getClass();
                        // The chosen server becomes a single-item source list set at index 0,
                        // starting at switchPosition.
                        MediaSourceResult source = ItemLists.of(info);
                        preparePlayer.checkThread();
                        ArrayList list = preparePlayer.toSources(source);
                        preparePlayer.checkThread();
                        preparePlayer.setSources(list, 0, position, false);
                        PlaybackEngine speedPlayer = activity.pendingPlayer;
                        float speed = activity.playbackSpeed;
                        speedPlayer.getClass();
                        speedPlayer.checkThread();
                        PlaybackSpeed current = speedPlayer.playbackInfo.speed;
                        // Only the speed follows the activity; the pitch is kept from the pending
                        // engine's own playback info.
                        speedPlayer.setSpeed(new PlaybackSpeed(speed, current.pitch));
                        // Prepared but not started, so the old player keeps playing while this one
                        // loads.
                        activity.pendingPlayer.setPlayWhenReady(false);
                        activity.pendingPlayer.prepare();
                        Log.i("CMSpeed", "preparing " + server.name + " quietly from " + PlayerActivity.formatTime(activity.switchPosition));
                        View view = activity.playerRoot;
                        PlayerActionTask hideControls = activity.clearTask;
                        // Removing any queued clearTask before reposting it 250 ms later leaves
                        // only one queued, however many switches run.
                        view.removeCallbacks(hideControls);
                        activity.playerRoot.postDelayed(hideControls, 250L);
                    }
                }
                return;
            }
            default: {
                // Any kind but 0 needs a StreamEventHolder target, or the cast throws.
                StreamEventHolder holder = (StreamEventHolder) target;
                holder.getClass();
                int value = Geometry.value;
                PlaybackEngine engine = holder.owner.player;
                PlayerListeners listeners = engine.playerListeners;
                CompositeKey key = listeners.newKey();
                // A fresh key is made for each report and shared by the send and its
                // ProgressReporter; event id 26 is used for both sends.
                listeners.sendEvent(key, 26, new ProgressReporter(key, payload, timestamp));
                // Reference comparison: the state event goes out only when the payload is the very
                // object set as the engine's video output.
                if (engine.videoOutput == payload) {
                    StateEvent event = new StateEvent(2);
                    engine.listenerSet.sendEvent(26, event);
                }
                return;
            }
        }
    }
}
