/*
 * Reacts to playback events for one PlayerActivity by reading and writing that activity's fields
 * directly: seek and buffering bookkeeping, stall counting and the slow-connection hint, error
 * recovery, track and quality selection, and first-frame checks. Errors are handled in a fixed
 * order: a denied 403 refreshes the token or moves on, live streams retry, network errors retry
 * twice, and the rest fall through to tryNextSource() before an error is shown. On the first frame
 * of a found source its length is checked against the runtime; a plausible source is written to
 * FindCache and the rank history, a wrong one is dropped from the cache.
 */
package app.core;

import android.util.Log;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import storage.LibraryStore;
import app.player.GenericHandler;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;

import app.task.TaskRunner;

import online.bravoza.app.App;
import online.bravoza.app.PlayerActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PlayerEventListener implements Player.Listener {
    public final PlayerActivity player;

    public PlayerEventListener(PlayerActivity playerActivity) {
        this.player = playerActivity;
    }

    @Override
    public final void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int state) {
        // States 1 and 2 record the time of the jump, so d() ignores buffering for 2.5 s after it,
        // and close any open rebuffer interval: started at 10 000 and closed at 13 500, it adds 3
        // 500 ms to stallTotalMs.
        if (state == 1 || state == 2) {
            long now = System.currentTimeMillis();
            this.player.lastSeekAt = now;
            this.player.stallCheckAt = 0L;
            if (this.player.stallStartedAt > 0) {
                PlayerActivity playerActivity = this.player;
                playerActivity.stallTotalMs = (now - playerActivity.stallStartedAt) + this.player.stallTotalMs;
                this.player.stallStartedAt = 0L;
            }
        }
    }

    @Override
    public final void onIsPlayingChanged(boolean keepScreenOn) {
        if (keepScreenOn) {
            // 128 is FLAG_KEEP_SCREEN_ON; when it is set while the controls are up and no panel is
            // open, the controls are scheduled to hide.
            this.player.getWindow().addFlags(128);
            if (this.player.controlsVisible && this.player.openPanel.isEmpty()) {
                this.player.scheduleHide();
            }
        } else {
            this.player.getWindow().clearFlags(128);
        }
        this.player.updateControls();
    }

    @Override
    public final void onVideoSizeChanged(VideoSize playItem) {
        // A change of height after the first frame counts as a quality switch, e.g. 720 then 1080;
        // a height of 0 neither counts nor replaces lastVideoHeight.
        if (this.player.firstFrameShown && playItem.height > 0 && this.player.lastVideoHeight > 0 && playItem.height != this.player.lastVideoHeight) {
            this.player.qualitySwitches++;
        }
        if (playItem.height > 0) {
            this.player.lastVideoHeight = playItem.height;
        }
        this.player.applyAspect();
        this.player.updateControls();
    }

    @Override
    public final void onPlayerError(PlaybackException error) {
        Log.w("cm-player",
                new StringBuilder("playback error ").append(error.getErrorCodeName())
                .append(PlayerActivity.activeFoundSource != null
                ? " (phone-found " + (String) PlayerActivity.activeFoundSource.type + ")" : "")
                .toString(), error);
        boolean isTokenError = false;
        // Walks the cause chain for the first invalid response code 403; headers are matched
        // case-insensitively, and a 403 without x-cm-denied only sets isTokenError, which later
        // rules out the network retry.
        for (Throwable throwable = error; throwable != null; throwable = throwable.getCause()) {
            if ((throwable instanceof HttpDataSource.InvalidResponseCodeException) && ((HttpDataSource.InvalidResponseCodeException) throwable).responseCode == 403) {
                boolean isExpired = false;
                Map map = ((HttpDataSource.InvalidResponseCodeException) throwable).headerFields;
                if (map != null) {
                    for (String key : (Set<String>) map.keySet()) {
                        if (key != null && key.equalsIgnoreCase("x-cm-denied")) {
                            isExpired = true;
                        }
                    }
                }
                if (isExpired) {
                    // A second denial within 20 s of the last refresh moves to the next source
                    // instead of refreshing again, so a token that keeps failing cannot loop.
                    if (System.currentTimeMillis() - this.player.lastTokenRefresh < 20000) {
                        if (!this.player.tryNextServer()) {
                            this.player.showPlaybackError("This stream could not be loaded.", null);
                        }
                    } else {
                        // The refresh time is stored before the async request starts, and the
                        // current position is handed to TokenRequest.
                        this.player.lastTokenRefresh = System.currentTimeMillis();
                        long currentPosition = this.player.player.getCurrentPosition();
                        App.runOnWorker(this.player, new GenericHandler(11), new TokenRequest(this.player, currentPosition));
                    }
                    return;
                }
                isTokenError = true;
                break;
            }
        }
        if (this.player.isLive && error.errorCode == 1002) {
            ExoPlayer playbackEngine = this.player.player;
            playbackEngine.seekToDefaultPosition();
            this.player.player.prepare();
        } else {
            // Codes 4001 to 4005 add the current source's title to failedSources; the emptiness
            // check keeps get() from failing on an empty list.
            if (error.errorCode >= 4001 && error.errorCode <= 4005 && !this.player.servers.isEmpty()) {
                this.player.failedServers.add(((StreamInfo4) this.player.servers.get(this.player.serverIndex)).name);
            }
            boolean isNetworkError = error.errorCode >= 2000 && error.errorCode < 3000;
            // retryCount is post-incremented and shared with the live branch, and each comparison
            // increments only when it is evaluated: network errors get two retries (counts 0 and
            // 1), live errors retry while it is below 4, and d() resets it to 0 on state 3.
            if (isNetworkError && !isTokenError && this.player.retryCount++ < 2) {
                long position = this.player.player.getCurrentPosition();
                this.player.player.prepare();
                // The z() value is reapplied only when positive; with 0 only N() is called.
                if (position > 0) {
                    this.player.player.seekTo(position);
                }
            } else if (this.player.isLive && this.player.retryCount++ < 4) {
                this.player.player.prepare();
            } else {
                // A z() of 0 keeps the earlier resumePosition, so a failure before any progress
                // does not lose it.
                this.player.resumePosition = this.player.player.getCurrentPosition() > 0 ? this.player.player.getCurrentPosition() : this.player.resumePosition;
                // Live streams never try another source; they show the error once their retries
                // run out.
                if (this.player.isLive || !this.player.tryNextServer()) {
                    this.player.showPlaybackError(isNetworkError ? "Can't reach this server." : "This stream could not be loaded.", null);
                }
            }
        }
    }

    @Override
    public final void onPlaybackStateChanged(int state) {
        long now = System.currentTimeMillis();
        // State 3 ends the error cycle: retries reset, the load timeout is cancelled and an open
        // rebuffer interval is added to the total.
        if (state == 3) {
            this.player.retryCount = 0;
            this.player.root.removeCallbacks(this.player.hlsStallCheck);
            if (this.player.stallStartedAt > 0) {
                this.player.stallTotalMs += now - this.player.stallStartedAt;
                this.player.stallStartedAt = 0L;
            }
        }
        // Buffering counts as a stall only after the first frame, while F() is true, more than 2.5
        // s after the last jump, and when no stall is already open; stallStartedAt then stays set
        // until state 3 or D() closes it.
        if (state == 2 && this.player.firstFrameShown && this.player.player != null && this.player.player.getPlayWhenReady() && now - this.player.lastSeekAt > 2500 && this.player.stallStartedAt == 0) {
            this.player.stallCount++;
            this.player.stallStartedAt = now;
            long position = this.player.player.getCurrentPosition();
            String quality = this.player.currentHeight() + "p";
            DefaultBandwidthMeter meter = this.player.bandwidthMeter;
            // The log labels the bitrate estimate divided by 1000 as kbps and prints 0 when there
            // is no meter.
            Log.i("CMSpeed", "paused for video at " + PlayerActivity.formatTime(position) + " (" + quality + ", " + (meter != null ? meter.getBitrateEstimate() / 1000L : 0L) + " kbps)");
            ArrayDeque stallTimes = this.player.recentStalls;
            stallTimes.add(now);
            // Only the 8 latest stall times are kept, oldest removed first.
            while (stallTimes.size() > 8) {
                stallTimes.poll();
            }
            // Suggests Auto quality at most once a day when a fixed quality keeps stalling.
            if (!this.player.qualityHintShown && this.player.selectedHeight > 0 && !this.player.isLive && this.player.download == null && this.player.recentStallCount() >= 2) {
                long last = 0;
                try {
                    // q_hint holds the last hint time in ms as a string; a missing or unreadable
                    // value stays 0, which allows the hint.
                    last = Long.parseLong(LibraryStore.prefs.getString("q_hint", "0"));
                } catch (Exception e) {
                }
                // 86 400 000 ms is 24 hours; the time is saved before the hint shows, and
                // qualityHintShown blocks a repeat while it stays true.
                if (System.currentTimeMillis() - last >= 86400000) {
                    this.player.qualityHintShown = true;
                    LibraryStore.putPref("q_hint", String.valueOf(System.currentTimeMillis()));
                    TextView hintView = this.player.toastView;
                    if (hintView != null) {
                        hintView.setText("Slow connection. Quality \u2192 Auto plays smoother.");
                        // Cancelling the running fade and resetting alpha keeps an old animation
                        // from hiding the new text; it then stays 4 s and fades over 400 ms.
                        this.player.toastView.animate().cancel();
                        this.player.toastView.setAlpha(1.0f);
                        this.player.toastView.animate().alpha(0.0f).setStartDelay(4000L).setDuration(400L).start();
                    }
                }
            }
        }
        if (state == 4) {
            // State 4 saves progress, then queues action 15 after the same 5 s the message
            // announces.
            this.player.saveHistory(true);
            if (this.player.nextEpisode != null) {
                this.player.showToast("Next episode in 5 s");
                this.player.root.postDelayed(new PlayerActivityTask(this.player, 15), 5000L);
            }
        }
        this.player.updateControls();
    }

    @Override
    public final void onTracksChanged(Tracks tracks) {
        this.player.root.removeCallbacks(this.player.hlsStallCheck);
        if (!this.player.isLive && this.player.download == null) {
            ArrayList sources = this.player.servers;
            // A source fails here when it has a type 2 (picture) group with no decodable track or
            // a type 1 (sound) group with none; other group types are ignored, and a group counts
            // as decodable if any of its tracks is supported.
            if (!sources.isEmpty() && !tracks.getGroups().isEmpty()) {
                boolean videoTrackPresent = false;
                boolean videoHasDecodableTrack = false;
                boolean audioTrackPresent = false;
                boolean audioHasDecodableTrack = false;
                for (Tracks.Group group : tracks.getGroups()) {
                    int type = group.getType();
                    boolean isVideo = type == 2;
                    boolean isAudio = type == 1;
                    if (!isVideo && !isAudio) {
                        continue;
                    }
                    boolean groupDecodable = false;
                    for (int i = 0; i < group.length; i++) {
                        if (group.isTrackSupported(i)) {
                            groupDecodable = true;
                        }
                    }
                    if (isVideo) {
                        videoHasDecodableTrack |= groupDecodable;
                        videoTrackPresent = true;
                        continue;
                    }
                    audioHasDecodableTrack |= groupDecodable;
                    audioTrackPresent = true;
                }
                if (videoTrackPresent && !videoHasDecodableTrack || audioTrackPresent && !audioHasDecodableTrack) {
                    StreamInfo4 bad = (StreamInfo4) sources.get(this.player.serverIndex);
                    // When both kinds fail the log names picture, since that check comes first.
                    Log.w("cm-player", bad.name + " can't play on this phone: " + ((videoTrackPresent && !videoHasDecodableTrack) ? "picture" : "sound") + " not decodable");
                    this.player.failedServers.add(bad.name);
                    // A positive z() value is kept as resumePosition, action 14 is posted rather
                    // than run inline, and the return skips track and quality handling for this
                    // source.
                    if (this.player.player != null && this.player.player.getCurrentPosition() > 0) {
                        this.player.resumePosition = this.player.player.getCurrentPosition();
                    }
                    this.player.root.post(new PlayerActivityTask(this.player, 14));
                    return;
                }
            }
        }
        if (!this.player.pendingTrack.isEmpty()) {
            ItemData target = this.player.findAudioTrack(this.player.pendingTrack);
            // pendingTrack is cleared even when no match is found, so a missing track is asked for
            // only once.
            this.player.pendingTrack = "";
            if (target != null && !target.selected) {
                this.player.selectAudioTrack(target);
            }
        }
        int want = this.player.preferredQuality;
        if (want > 0) {
            this.player.preferredQuality = 0;
            // Ties keep the height seen first, since an equal distance is skipped: asked for 720
            // with 480 and 1080 it takes 480 (240 vs 360 away). With no options best stays -1 and
            // setQuality(-1) is called.
            int best = -1;
            // Picks the available height closest to the requested one.
            for (Integer integer : (Set<Integer>) PlayerActivity.videoQualities(this.player.player).keySet()) {
                int v = integer;
                if (best >= 0 && Math.abs(v - want) >= Math.abs(best - want)) {
                    continue;
                }
                best = v;
            }
            this.player.selectQuality(best);
        }
        this.player.updateControls();
        if ("audio".equals(this.player.openPanel) || "quality".equals(this.player.openPanel)) {
            this.player.renderPanel();
        }
    }

    @Override
    public final void onRenderedFirstFrame() {
        // firstFrameShown is set on every call, but firstFrameAt only once, so the startup log is
        // written once per player.
        this.player.firstFrameShown = true;
        this.player.activeSource = this.player.currentSource();
        if (this.player.firstFrameAt == 0) {
            this.player.firstFrameAt = System.currentTimeMillis();
            Log.i("CMSpeed", "first picture " + (this.player.firstFrameAt - this.player.createdAt) + " ms after open (" + (this.player.firstFrameAt - this.player.playRequestedAt) + " ms after the player started)");
        }
        if (PlayerActivity.activeFoundSource != null && !this.player.isLive) {
            long len = this.player.player == null ? 0L : this.player.player.getDuration();
            // A film far shorter or longer than its runtime means the found source is the wrong video.
            if (!this.player.item.isTv() && this.player.runtimeMinutes > 0 && len > 0
                    && (len < ((this.player.runtimeMinutes * 420000L) / 10L) || len > ((this.player.runtimeMinutes * 180000L) / 2L))) {
                Log.w("CMFind", "wrong length: " + (len / 60000) + " min, the film runs " + this.player.runtimeMinutes + " min (" + (String) PlayerActivity.activeFoundSource.name + ")");
                String key = this.player.contentKey();
                // FindCache is read, edited and saved under its class lock, so other edits holding
                // that lock cannot overwrite this one halfway.
                synchronized (FindCache.class) {
                    JSONObject all = FindCache.load(this.player);
                    all.remove(key);
                    FindCache.save(this.player, all);
                }
                // firstFrameShown is cleared before the source changes; the early return skips the
                // timeout removals at the end, leaving both callbacks posted.
                this.player.firstFrameShown = false;
                ExoPlayer pe = this.player.player;
                pe.stop();
                if (!this.player.tryNextServer()) {
                    String msg = this.player.searchingMore ? "That was the wrong video. Still looking for this title\u2026" : "This stream could not be loaded.";
                    this.player.showPlaybackError(msg, null);
                }
                return;
            }
            PlayerActivity playerActivity3 = this.player;
            String key2 = this.player.contentKey();
            String a = (String) PlayerActivity.activeFoundSource.name;
            String server = (String) PlayerActivity.activeFoundSource.url;
            String year = (String) PlayerActivity.activeFoundSource.type;
            String cdn = (String) PlayerActivity.activeFoundSource.referer;
            synchronized (FindCache.class) {
                try {
                    JSONObject all = FindCache.load(playerActivity3);
                    JSONObject existing = all.optJSONObject(key2);
                    // ts keeps the first time this server was stored for the key and resets to now
                    // when the server changes; a null cdn is stored as an empty string.
                    long ts = (existing != null && server.equals(existing.optString("s"))) ? existing.optLong("ts") : System.currentTimeMillis();
                    all.put(key2, new JSONObject().put("c", a).put("s", server).put("y", year).put("r", cdn != null ? cdn : "").put("ts", ts).put("v", 1));
                    FindCache.save(playerActivity3, all);
                    DhtNode node;
                    // DhtNode.instance is read under its class lock; when set, TaskRunner runs on
                    // fastExecutor with the key after the cache is saved, and any exception skips
                    // both.
                    synchronized (DhtNode.class) {
                        node = DhtNode.instance;
                    }
                    if (node != null) {
                        App.fastExecutor.execute(new TaskRunner(node, key2, 18));
                    }
                } catch (Exception e2) {
                }
            }
            PlayerActivity playerActivity4 = this.player;
            String itemKey = this.player.contentKey();
            String code2 = (String) PlayerActivity.activeFoundSource.name;
            // Remembers the last 30 titles together with the source that played them.
            synchronized (RankUtils.class) {
                if (code2 != null && !code2.isEmpty() && itemKey.matches("^(movie:\\d+|tv:\\d+:\\d+:\\d+)$")) {
                    try {
                        JSONArray array = new JSONArray(playerActivity4.getSharedPreferences("rank", 0).getString("fh", "[]"));
                        // An identical key and code pair already in the list leaves it untouched,
                        // not moved to the end; the same title with another code adds a second
                        // entry, appended last, and the oldest entries are dropped down to 30.
                        int i = 0;
                        while (true) {
                            if (i >= array.length()) {
                                array.put(new JSONObject().put("k", itemKey).put("c", code2));
                                while (array.length() > 30) {
                                    array.remove(0);
                                }
                                playerActivity4.getSharedPreferences("rank", 0).edit().putString("fh", array.toString()).apply();
                                break;
                            }
                            JSONObject entry = array.optJSONObject(i);
                            if (entry != null && itemKey.equals(entry.optString("k")) && code2.equals(entry.optString("c"))) {
                                break;
                            }
                            i++;
                        }
                    } catch (Exception e3) {
                    }
                }
            }
        }
        // Removing both timeouts once a frame is shown stops them from firing on a source that is
        // already playing.
        this.player.root.removeCallbacks(this.player.startTimeout);
        this.player.root.removeCallbacks(this.player.hlsStallCheck);
    }
}
