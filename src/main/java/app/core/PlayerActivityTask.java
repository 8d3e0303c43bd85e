/*
 * Runs one of many player-screen actions, chosen by the action number given at construction,
 * against a PlayerActivity whose fields it reads and writes directly. Action 2 is a 200 ms tick:
 * it updates the clock, seek bar and subtitles, reports progress, and once a second decides
 * whether playback is struggling enough to race other servers. Action 3 animates a 10 s search
 * countdown. Action 0 finishes a quiet server switch by handing playback to a pending player once
 * that player has caught up. The other actions forward to the screen's menu and failure methods.
 * The tick and the countdown keep going only by posting startTask and timeoutTask again at the end
 * of each run.
 */
package app.core;

import android.util.Log;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.text.Cue;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;

import storage.LibraryStore;
import online.bravoza.app.App;
import online.bravoza.app.PlayerActivity;

/**
 * One runnable type serves every action; action is fixed at construction, so a posted instance
 * always repeats the same step.
 */
public final class PlayerActivityTask implements Runnable {
    public final PlayerActivity activity;
    public final int action;

    public PlayerActivityTask(PlayerActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        PlayerActivity ownerController;
        // Most cases return directly; only case 0 breaks out of the switch and runs the handover
        // code after it.
        switch (this.action) {
            // Goes on to the handover only when a pending player and a current player both exist.
            case 0:
                ownerController = this.activity;
                if ((ownerController.probePlayer == null) || (ownerController.player == null)) {
                    return;
                }
                break;
            case 1:
                ownerController = this.activity;
                ownerController.setControlsVisible(false);
                return;
            // Per-tick update; startTask is posted again only at the very end, so every early
            // return in this case ends the tick loop.
            case 2:
                PlayerActivity playerActivityElevatedVar = this.activity;
                if ((playerActivityElevatedVar.player == null) || playerActivityElevatedVar.isFinishing()) {
                    return;
                }
                // A remote notice stops playback for good here: history is saved first, then the
                // error is shown with the flag set to false.
                String[] notice = RemoteConfig.getNotice(playerActivityElevatedVar.isLive);
                if (notice != null) {
                    playerActivityElevatedVar.saveHistory(false);
                    playerActivityElevatedVar.showFatalError(notice[0], notice[1], false);
                    return;
                }
                // A config sync newer than the last tick shows a retryable error; lastTickAt is
                // moved to now so the same sync doesn't trigger again.
                if (RemoteConfig.lastSyncTime > playerActivityElevatedVar.lastTickAt) {
                    playerActivityElevatedVar.saveHistory(false);
                    playerActivityElevatedVar.showFatalError("Playback stopped", "BravoZa stopped playback for a moment. Press Try again to continue.", true);
                    playerActivityElevatedVar.lastTickAt = System.currentTimeMillis();
                    return;
                }
                long playbackPosition = playerActivityElevatedVar.player.getCurrentPosition();
                long videoDuration = playerActivityElevatedVar.player.getDuration();
                // Clock and seek bar stay untouched while scrubbing, for live streams and in
                // picture-in-picture; labels are rewritten only when their text changes.
                if ((!playerActivityElevatedVar.userSeeking) && (!playerActivityElevatedVar.isLive) && (!playerActivityElevatedVar.inPictureInPicture)) {
                    TextView textLabel = playerActivityElevatedVar.positionView;
                    String formattedPosition = PlayerActivity.formatTime(playbackPosition);
                    if (!formattedPosition.contentEquals(textLabel.getText())) {
                        textLabel.setText(formattedPosition);
                    }
                    // Progress is on a 0..1000 scale, for example position 30 000 of duration 120
                    // 000 gives 250; the zero-duration check keeps the division safe.
                    if (videoDuration > 0L) {
                        playerActivityElevatedVar.seekBar.setProgress((int) ((playbackPosition * 1000L) / videoDuration));
                        playerActivityElevatedVar.seekBar.setSecondaryProgress((int) ((playerActivityElevatedVar.player.getBufferedPosition() * 1000L) / videoDuration));
                        TextView durationLabel = playerActivityElevatedVar.durationView;
                        String formattedDuration = PlayerActivity.formatTime(videoDuration);
                        if (!formattedDuration.contentEquals(durationLabel.getText())) {
                            durationLabel.setText(formattedDuration);
                        }
                    }
                }
                if (playerActivityElevatedVar.playerView != null && playerActivityElevatedVar.playerView.getSubtitleView() != null) {
                    ExoPlayer mediaPlayer = playerActivityElevatedVar.player;
                    if (mediaPlayer != null) {
                        String cueText = "";
                        // Finds every cue active at the current position (start ≤ position < end)
                        // in the pending subtitle track's entries.
                        core.SubtitleCues subtitleTrack = playerActivityElevatedVar.loadedSubtitles;
                        if (subtitleTrack != null) {
                            long cuePosition = mediaPlayer.getCurrentPosition();
                            ArrayList subtitleEntries = subtitleTrack.entries;
                            if (!subtitleEntries.isEmpty()) {
                                int entryCount = subtitleEntries.size();
                                int maxIndex = entryCount - 1;
                                // Resumes from the cursor of the previous lookup, clamped to the
                                // last index; if that cue starts after the position, playback has
                                // moved back, so the scan restarts at 0.
                                int previousIndex = Math.min(subtitleTrack.cursor, maxIndex);
                                if (((SubtitleCue) subtitleEntries.get(previousIndex)).startMs > cuePosition) {
                                    previousIndex = 0;
                                }
                                StringBuilder stringBuilder = null;
                                // The scan stops at the first cue that starts after the position;
                                // overlapping active cues are joined with newlines.
                                while (previousIndex < entryCount) {
                                    SubtitleCue subtitleEntry = (SubtitleCue) subtitleEntries.get(previousIndex);
                                    if (subtitleEntry.startMs > cuePosition) {
                                        break;
                                    }
                                    if (subtitleEntry.endMs > cuePosition) {
                                        String entryText = subtitleEntry.text;
                                        if (stringBuilder == null) {
                                            stringBuilder = new StringBuilder(entryText);
                                            // The cursor is moved to the first active cue, so the
                                            // next tick starts its scan there.
                                            subtitleTrack.cursor = previousIndex;
                                        } else {
                                            stringBuilder.append('\n');
                                            stringBuilder.append(entryText);
                                        }
                                    }
                                    previousIndex++;
                                }
                                if (stringBuilder == null) {
                                    // Binary search for the first cue still running, so the next lookup starts near it
                                    int low = 0;
                                    // Needs endMs ascending; with ends 1000, 2000, 3000, 4000 and
                                    // position 2500 it lands on index 2, the first cue not yet
                                    // over.
                                    while (low < maxIndex) {
                                        int midpoint = ((low + maxIndex) >>> 1);
                                        if (((SubtitleCue) subtitleEntries.get(midpoint)).endMs <= cuePosition) {
                                            low = midpoint + 1;
                                        } else {
                                            maxIndex = midpoint;
                                        }
                                    }
                                    // Backs off three entries so the next scan also sees earlier
                                    // cues that may start later; for example low 2 gives cursor 0.
                                    subtitleTrack.cursor = Math.max(0, low - 3);
                                } else {
                                    cueText = stringBuilder.toString();
                                }
                            }
                        }
                        // lastSubtitleUrl holds the last text pushed to the subtitle view, so setCues
                        // runs only when the text changes; empty text clears the cues.
                        if (!cueText.equals(playerActivityElevatedVar.lastSubtitleUrl)) {
                            playerActivityElevatedVar.lastSubtitleUrl = cueText;
                            playerActivityElevatedVar.playerView.getSubtitleView().setCues(cueText.isEmpty() ? Collections.emptyList() : Collections.singletonList(new Cue.Builder().setText(cueText).build()));
                        }
                    }
                }
                if (playerActivityElevatedVar.player.isPlaying()) {
                    // Adds the tick interval each time, so watchedMs stays correct only while this
                    // tick keeps its 200 ms repost.
                    playerActivityElevatedVar.watchedMs += 200L;
                }
                // Progress reporting and prefetch apply only to on-demand streams that aren't
                // playing a download and have a known videoSize and duration.
                if ((!playerActivityElevatedVar.isLive) && (playerActivityElevatedVar.download == null) && (playerActivityElevatedVar.nextEpisode != null) && (videoDuration > 0L)) {
                    // Reported once per screen when position reaches 70 %, for example at 84 000
                    // ms of a 120 000 ms video.
                    if (!playerActivityElevatedVar.finishReported && ((double) playbackPosition) >= ((double) videoDuration) * 0.7d) {
                        playerActivityElevatedVar.finishReported = true;
                        StreamApi.prefetch("tv", playerActivityElevatedVar.item.id, playerActivityElevatedVar.nextEpisode[0], playerActivityElevatedVar.nextEpisode[1]);
                    }
                    // Prefetch needs the 70 % report, under 240 000 ms left and no ready download
                    // from DownloadIndex.findReady.
                    if (!playerActivityElevatedVar.prefetchStarted && (playerActivityElevatedVar.finishReported) && videoDuration - playbackPosition < 240000L && DownloadIndex.findReady(playerActivityElevatedVar, playerActivityElevatedVar.item, playerActivityElevatedVar.nextEpisode[0], playerActivityElevatedVar.nextEpisode[1]) == null) {
                        // Marked as started even when data saver skips the probe, so the check
                        // isn't repeated on every tick.
                        playerActivityElevatedVar.prefetchStarted = true;
                        if (!playerActivityElevatedVar.isDataSaver()) {
                            SpeedProber.executor.execute(new ServerCheckTask(playerActivityElevatedVar.nextEpisode[0], playerActivityElevatedVar.nextEpisode[1], 0, playerActivityElevatedVar));
                        }
                    }
                }
                long currentTime = System.currentTimeMillis();
                // The struggle check runs at most once per 1000 ms, keyed on lastCheckAt.
                if ((!playerActivityElevatedVar.isLive) && (playerActivityElevatedVar.download == null) && (currentTime - playerActivityElevatedVar.lastCheckAt >= 1000L)) {
                    playerActivityElevatedVar.lastCheckAt = currentTime;
                    // Skipped while a switch is pending or racing, before starting is set, after a
                    // manual server pick, while activeFoundSource is set, or behind an overlay.
                    if ((playerActivityElevatedVar.player != null) && (playerActivityElevatedVar.probePlayer == null) && (!playerActivityElevatedVar.racing) && (playerActivityElevatedVar.firstFrameShown) && (!playerActivityElevatedVar.serverChosenManually) && (PlayerActivity.activeFoundSource == null) && (!playerActivityElevatedVar.isErrorShown())) {
                        long nowMs = System.currentTimeMillis();
                        // A forced height counts as lowest; otherwise, with heights 360, 720 and
                        // 1080 and currentHeight 360, this is true; a single height group also
                        // counts as lowest.
                        boolean atLowestQuality = playerActivityElevatedVar.selectedHeight > 0;
                        if (!atLowestQuality) {
                            LinkedHashMap trackGroups = PlayerActivity.videoQualities(playerActivityElevatedVar.player);
                            if (trackGroups.size() > 1) {
                                Iterator it = trackGroups.keySet().iterator();
                                int lowestHeight = Integer.MAX_VALUE;
                                while (it.hasNext()) {
                                    lowestHeight = Math.min(lowestHeight, ((Integer) it.next()).intValue());
                                }
                                atLowestQuality = playerActivityElevatedVar.currentHeight() <= lowestHeight;
                            } else {
                                atLowestQuality = true;
                            }
                        }
                        // Playback state 4 is excluded alongside a player that isn't ready.
                        boolean isPlayableNow = (playerActivityElevatedVar.player.getPlayWhenReady()) && (playerActivityElevatedVar.player.getPlaybackState() != 4);
                        long lookAheadMs = playerActivityElevatedVar.player.getBufferedPosition() - playbackPosition;
                        // struggleSince starts when playable at lowest quality with under 8000 ms
                        // buffered ahead, outside 5000 ms of lastAutoSwitchAt; it resets when not
                        // lowest, not playable or over 15 000 ms ahead, and in between it keeps
                        // its value.
                        if ((!isPlayableNow) || (!atLowestQuality) || (lookAheadMs >= 8000L) || (nowMs - playerActivityElevatedVar.lastAutoSwitchAt <= 5000L)) {
                            if ((!atLowestQuality) || (lookAheadMs > 15000L) || (!isPlayableNow)) {
                                playerActivityElevatedVar.struggleSince = 0L;
                            }
                        } else if (playerActivityElevatedVar.struggleSince == 0L) {
                            playerActivityElevatedVar.struggleSince = nowMs;
                        }
                        // At most two switches, the second at least 600 000 ms after the first, 90
                        // 000 ms between checks, and only from 20 s in until 120 s before the end.
                        if ((playerActivityElevatedVar.switchCount < 2) && ((playerActivityElevatedVar.switchCount != 1) || (nowMs - playerActivityElevatedVar.lastSwitchAt >= 600000L)) && (nowMs - playerActivityElevatedVar.lastStruggleCheckAt >= 90000L) && (videoDuration > 0L) && (playbackPosition >= 20000L) && (playbackPosition <= videoDuration - 120000)) {
                            boolean highFrequencyStruggle = (atLowestQuality) && (playerActivityElevatedVar.recentStallCount() >= 2);
                            // Triggers on two or more recent retries at lowest quality, or on a
                            // struggle lasting over 20 000 ms.
                            if (highFrequencyStruggle || (playerActivityElevatedVar.struggleSince > 0 && nowMs - playerActivityElevatedVar.struggleSince > 20000)) {
                                String trigger = highFrequencyStruggle ? "2 pauses in a minute" : "under 8 s ready for 20 s";
                                // Stamped before candidates are gathered, so the 90 s wait applies
                                // even when no other server qualifies.
                                playerActivityElevatedVar.lastStruggleCheckAt = System.currentTimeMillis();
                                String networkKey = SpeedProber.networkKey(playerActivityElevatedVar);
                                ArrayList candidates = new ArrayList();
                                Iterator playableList = playerActivityElevatedVar.raceCandidates(8, playerActivityElevatedVar.currentAudioLanguage(), false).iterator();
                                while (playableList.hasNext()) {
                                    TaggedValue trackKey = (TaggedValue) playableList.next();
                                    // Up to 8 playable servers for the current audio language,
                                    // minus the one now playing.
                                    if (trackKey.kind != playerActivityElevatedVar.serverIndex) {
                                        candidates.add(trackKey);
                                    }
                                }
                                if (!candidates.isEmpty()) {
                                    // Sorted by AvailabilityComparator for this network key; only
                                    // the best two are raced.
                                    Collections.sort(candidates, new AvailabilityComparator(playerActivityElevatedVar, networkKey));
                                    ArrayList uniqueServerKeys = new ArrayList(candidates.subList(0, Math.min(2, candidates.size())));
                                    DefaultBandwidthMeter bandwidthMeterInstance = playerActivityElevatedVar.bandwidthMeter;
                                    long estimateBitrate = bandwidthMeterInstance != null ? bandwidthMeterInstance.getBitrateEstimate() : 0L;
                                    // Races at 480 unless a height is forced; the bandwidth
                                    // estimate is 0 when there is no meter.
                                    int targetHeight = playerActivityElevatedVar.selectedHeight <= 0 ? 480 : playerActivityElevatedVar.selectedHeight;
                                    // racing blocks further checks until it is cleared, since the
                                    // check above requires it to be false.
                                    playerActivityElevatedVar.racing = true;
                                    Log.i("CMSpeed", ((StreamInfo4) playerActivityElevatedVar.servers.get(playerActivityElevatedVar.serverIndex)).name + " struggling (" + trigger + ", " + (estimateBitrate / 1000) + " kbps): checking " + uniqueServerKeys.size() + " other servers");
                                    // SpeedCheckTask gets a target 30 000 ms ahead of the current
                                    // position.
                                    App.slowExecutor.execute(new SpeedCheckTask(playerActivityElevatedVar, uniqueServerKeys, playbackPosition + 30000, targetHeight, estimateBitrate));
                                }
                            }
                        }
                    }
                }
                // History is saved on every tick while playing once there has been no interaction
                // for 5000 ms.
                if ((!playerActivityElevatedVar.isLive) && (playerActivityElevatedVar.player.isPlaying()) && (System.currentTimeMillis() - playerActivityElevatedVar.lastInteraction > 5000L)) {
                    playerActivityElevatedVar.saveHistory(false);
                }
                playerActivityElevatedVar.root.postDelayed(playerActivityElevatedVar.tickTask, 200L);
                return;
            // Stops once the overlay is detached or the spinner reports done; otherwise it reposts
            // itself after 100 ms, or 30 ms for live.
            case 3:
                PlayerActivity playerActivityElevated3 = this.activity;
                if (((playerActivityElevated3.loadingScreen == null) || (playerActivityElevated3.loadingScreen.getParent() == null)) || playerActivityElevated3.loadingRing.done) {
                    return;
                }
                // For example, 3.2 s elapsed leaves 6.8 s, giving ring progress 0.68 and label 7;
                // at zero the ring turns indeterminate and shows an ellipsis.
                float elapsedSeconds = (System.currentTimeMillis() - playerActivityElevated3.searchStartedAt) / 1000.0f;
                float secondsLeft = Math.max(0.0f, 10.0f - elapsedSeconds);
                if (!playerActivityElevated3.isLive) {
                    ProgressRingView progressRingView = playerActivityElevated3.loadingRing;
                    progressRingView.progress = secondsLeft / 10.0f;
                    progressRingView.label = secondsLeft > 0.0f ? String.valueOf((int) Math.ceil(secondsLeft)) : "…";
                    playerActivityElevated3.loadingRing.indeterminate = secondsLeft <= 0.0f;
                    int totalServers = playerActivityElevated3.totalServers;
                    boolean lastCheck = (totalServers > 0) && (playerActivityElevated3.checkedServers >= totalServers);
                    // Under 4 s it says searching; after 10 s the last-check text appears only
                    // when every one of a nonzero totalServers has been checked.
                    playerActivityElevated3.statusView.setText(elapsedSeconds < 4.0f ? "Searching…" : secondsLeft > 0.0f ? "Still searching…" : lastCheck ? "Last check: giving slow servers one more try…" : "Still searching… almost there");
                }
                playerActivityElevated3.loadingRing.invalidate();
                playerActivityElevated3.root.postDelayed(playerActivityElevated3.searchTimeout, playerActivityElevated3.isLive ? 30L : 100L);
                return;
            // First-frame timeout: logs the player state, then shows a failure only when
            // failoverToNext reports that no other server was tried.
            case 4:
                PlayerActivity playerActivityElevated4 = this.activity;
                StringBuilder sb = new StringBuilder("no first frame in time: ");
                sb.append(playerActivityElevated4.player == null ? "-" : "state " + playerActivityElevated4.player.getPlaybackState() + " buffered " + playerActivityElevated4.player.getBufferedPosition());
                sb.append(PlayerActivity.activeFoundSource != null ? " (phone-found " + (String) PlayerActivity.activeFoundSource.name + ")" : "");
                Log.w("cm-player", sb.toString());
                if ((playerActivityElevated4.player != null) && (!playerActivityElevated4.firstFrameShown) && (!playerActivityElevated4.isErrorShown()) && (!playerActivityElevated4.tryNextServer())) {
                    playerActivityElevated4.showPlaybackError("This stream could not be loaded.", null);
                }
                return;
            // A player with no track groups and not in state 3 moves on to the next server;
            // otherwise nothing happens.
            case 5:
                ownerController = this.activity;
                if ((ownerController.player == null) || ownerController.firstFrameShown || ownerController.isErrorShown()) {
                    return;
                }
                if (ownerController.player.getCurrentTracks().isEmpty() && (ownerController.player.getPlaybackState() != 3)) {
                    ownerController.tryNextServer();
                    return;
                }
                return;
            case 6:
                ownerController = this.activity;
                ownerController.selectSubtitle(-1);
                return;
            case 7:
                ownerController = this.activity;
                ownerController.setupPlayer();
                return;
            // Clearing manualServer lets the automatic struggle check run again, since that check
            // requires it to be false.
            case 8:
                PlayerActivity playerActivityElevated5 = this.activity;
                LibraryStore.putPref("p_server", "");
                playerActivityElevated5.serverChosenManually = false;
                playerActivityElevated5.closePanel();
                return;
            // Resets the quality choice, then rebuilds the track selection parameters with the
            // bandwidth cap applied before rebuilding the menu.
            case 9:
                PlayerActivity playerActivityElevated6 = this.activity;
                playerActivityElevated6.selectQuality(-1);
                LibraryStore.putPref("p_q", "");
                if (playerActivityElevated6.player != null) {
                    TrackSelectionParameters selectionParameters = playerActivityElevated6.player.getTrackSelectionParameters();
                    TrackSelectionParameters.Builder builder = selectionParameters.buildUpon();
                    playerActivityElevated6.applyDataSaver(builder);
                    playerActivityElevated6.player.setTrackSelectionParameters(builder.build());
                }
                playerActivityElevated6.renderPanel();
                return;
            case 10:
                ownerController = this.activity;
                ownerController.setupPlayer();
                return;
            case 11:
                ownerController = this.activity;
                ownerController.setupPlayer();
                return;
            case 12:
                ownerController = this.activity;
                ownerController.setupPlayer();
                return;
            case 13:
                ownerController = this.activity;
                ownerController.renderPanel();
                return;
            // Failover first; the failure screen shows only when failoverToNext returns false.
            case 14:
                ownerController = this.activity;
                if (!ownerController.tryNextServer()) {
                    ownerController.showPlaybackError("This stream can't play on this phone.", null);
                }
                return;
            // Restarts for an episode only when the screen is still open and playback is in state
            // 4.
            default:
                PlayerActivity playerActivityElevated7 = this.activity;
                if ((!playerActivityElevated7.isFinishing()) && (playerActivityElevated7.player != null) && (playerActivityElevated7.player.getPlaybackState() == 4)) {
                    playerActivityElevated7.playNextEpisode();
                    return;
                }
                return;
        }

        // Quiet server switch: hand playback over to the pending player once it has caught up
        PlayerActivity playerActivityElevated = ownerController;
        if (playerActivityElevated.probePlayer != null) {
            ExoPlayer currentPlayer = playerActivityElevated.player;
            if (currentPlayer != null) {
                long currentTime = System.currentTimeMillis();
                // Each tick in which the current player isn't ready adds 100 to quietWaitMs, which
                // moves the 30 s cutoff below later by the same amount.
                if (!currentPlayer.getPlayWhenReady()) {
                    playerActivityElevated.quietWaitMs += 100;
                }
                if (currentTime - playerActivityElevated.quietWaitMs > 30000) {
                    Log.i("CMSpeed", "quiet server not ready in 30 s: staying");
                    playerActivityElevated.releaseProbe();
                    return;
                }
                long duration = currentPlayer.getDuration();
                long duration2 = playerActivityElevated.probePlayer.getDuration();
                // Durations more than 5000 ms apart mean the other server's video doesn't match,
                // so the pending player is dropped.
                if (duration > 0 && duration2 > 0 && Math.abs(duration - duration2) > 5000) {
                    Log.i("CMSpeed", "other server's video differs by " + (duration2 - duration) / 1000L + " s: staying");
                    playerActivityElevated.releaseProbe();
                    return;
                }
                long position = currentPlayer.getCurrentPosition();
                // State 2 is treated as buffering; switchLastProgress records when the current
                // buffering began and goes back to 0 once it ends.
                boolean buffering = currentPlayer.getPlaybackState() == 2;
                if (buffering) {
                    if (playerActivityElevated.switchLastProgress == 0) {
                        playerActivityElevated.switchLastProgress = currentTime;
                    }
                } else {
                    playerActivityElevated.switchLastProgress = 0;
                }
                // After 3000 ms of buffering more than 1500 ms short of the target, the target is
                // pulled back to the current position once, using nudgeSent.
                if (buffering && currentTime - playerActivityElevated.switchLastProgress > 3000) {
                    if (position < playerActivityElevated.resumeTarget - 1500 && !playerActivityElevated.nudgeSent) {
                        playerActivityElevated.nudgeSent = true;
                        playerActivityElevated.resumeTarget = position;
                        playerActivityElevated.probePlayer.seekTo(position);
                    }
                }
                // When the current player runs more than 300 ms past the target, the pending one
                // is sent further ahead; the third such overrun gives up.
                if (!buffering && position > playerActivityElevated.resumeTarget + 300) {
                    int previousNudges = playerActivityElevated.nudgesUsed;
                    playerActivityElevated.nudgesUsed = previousNudges + 1;
                    if (previousNudges >= 2) {
                        playerActivityElevated.releaseProbe();
                        return;
                    } else {
                        // For example, position 61 000 with 65 000 buffered gives a new target of
                        // 65 000.
                        playerActivityElevated.resumeTarget = Math.max(2000 + position, currentPlayer.getBufferedPosition());
                        playerActivityElevated.probePlayer.seekTo(playerActivityElevated.resumeTarget);
                    }
                }
                boolean ready = playerActivityElevated.probePlayer.getPlaybackState() == 3;
                long bufferedPosition = playerActivityElevated.probePlayer.getBufferedPosition() - playerActivityElevated.probePlayer.getCurrentPosition();
                long target = playerActivityElevated.resumeTarget;
                // Handover needs the pending player in state 3, the current position within 150 ms
                // of the target (1500 ms while buffering) and 10 000 ms buffered ahead (4000 ms
                // while buffering).
                if (!(ready && ((position >= target - 150 || (buffering && position >= target - 1500)) && (bufferedPosition >= 10000 || (buffering && bufferedPosition >= 4000))))) {
                    // Not yet caught up: probeTask is posted for 100 ms later and nothing changes
                    // now.
                    playerActivityElevated.root.postDelayed(playerActivityElevated.probeTask, 100);
                    return;
                }
                // Removes any probeTask still queued so it can't run after the handover.
                playerActivityElevated.root.removeCallbacks(playerActivityElevated.probeTask);
                ExoPlayer oldPlayer = currentPlayer;
                ExoPlayer newPlayer = playerActivityElevated.probePlayer;
                // Keeps playing if resumePlayback is set or the old player was ready.
                boolean startPlaying = playerActivityElevated.playWhenReady || oldPlayer.getPlayWhenReady();
                // Listeners and meters move with the player: the session listener reports
                // bandwidth before being replaced, and the probe's meter becomes the meter the
                // struggle check reads.
                oldPlayer.removeListener(playerActivityElevated.playbackWatcher);
                WatchProgressTracker previousSession = playerActivityElevated.playerListener;
                if (previousSession != null) {
                    previousSession.reportBandwidth();
                }
                newPlayer.removeListener(playerActivityElevated.resumer);
                playerActivityElevated.probePlayer = null;
                playerActivityElevated.player = newPlayer;
                playerActivityElevated.bandwidthMeter = playerActivityElevated.previousBandwidthMeter;
                playerActivityElevated.playerListener = playerActivityElevated.probeListener;
                playerActivityElevated.probeListener = null;
                int oldServerIndex = playerActivityElevated.serverIndex;
                // probeIndex holds the pending server's index and is reset to -1 once used.
                playerActivityElevated.serverIndex = playerActivityElevated.probeIndex;
                playerActivityElevated.probeIndex = -1;
                // Clearing activeFoundSource lets the struggle check run again, since it requires
                // activeFoundSource to be null.
                PlayerActivity.activeFoundSource = null;
                playerActivityElevated.player.addListener(playerActivityElevated.playbackWatcher);
                playerActivityElevated.playerView.setPlayer(playerActivityElevated.player);
                playerActivityElevated.applyAspect();
                playerActivityElevated.player.setPlayWhenReady(startPlaying);
                // The old player is released only after the new one is attached to the view.
                oldPlayer.release();
                // switchCount and lastSwitchAt feed the two-switch and 10-minute limits of the
                // struggle check; the retry times and struggle timer start over.
                playerActivityElevated.switchCount++;
                playerActivityElevated.hitchCount++;
                playerActivityElevated.lastSwitchAt = System.currentTimeMillis();
                playerActivityElevated.recentStalls.clear();
                playerActivityElevated.struggleSince = 0;
                // Carries the chosen subtitle over to the new server's list by matching element 0
                // of the track entry.
                if (playerActivityElevated.subtitleIndex >= 0 && playerActivityElevated.loadedSubtitles != null && oldServerIndex >= 0 && oldServerIndex < playerActivityElevated.servers.size()) {
                    List oldTracks = (List) ((StreamInfo4) playerActivityElevated.servers.get(oldServerIndex)).subtitles;
                    List newTracks = (List) ((StreamInfo4) playerActivityElevated.servers.get(playerActivityElevated.serverIndex)).subtitles;
                    if (playerActivityElevated.subtitleIndex < oldTracks.size()) {
                        String[] oldTrack = (String[]) oldTracks.get(playerActivityElevated.subtitleIndex);
                        int matchedIndex = -1;
                        // There is no break, so the last matching entry wins.
                        for (int index = 0; index < newTracks.size(); index++) {
                            if (((String[]) newTracks.get(index))[0].equals(oldTrack[0])) {
                                matchedIndex = index;
                            }
                        }
                        if (matchedIndex < 0) {
                            // With no match, the old track is appended to the new server's list,
                            // which changes that shared list.
                            newTracks.add(oldTrack);
                            matchedIndex = newTracks.size() - 1;
                        }
                        playerActivityElevated.subtitleIndex = matchedIndex;
                        // subtitleKey combines the new server's name and the matched index.
                        playerActivityElevated.subtitleKey = ((StreamInfo4) playerActivityElevated.servers.get(playerActivityElevated.serverIndex)).name + "#" + matchedIndex;
                    }
                }
                Log.i("CMSpeed", "moved quietly " + ((StreamInfo4) playerActivityElevated.servers.get(oldServerIndex)).name + " -> " + ((StreamInfo4) playerActivityElevated.servers.get(playerActivityElevated.serverIndex)).name + " at " + PlayerActivity.formatTime(playerActivityElevated.player.getCurrentPosition()));
                playerActivityElevated.updateControls();
                playerActivityElevated.renderPanel();
            }
        }
    }
}
