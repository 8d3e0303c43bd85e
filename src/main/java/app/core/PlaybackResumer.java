/*
 * Reapplies earlier choices to a pending playback session once its server reply arrives, at most
 * once per instance. An audio track whose resolved language equals query is selected first. Then,
 * when the activity forces a height, the video tracks nearest that height are selected. Each step
 * builds new parameters from the session's current ones plus one override. Replies or errors for a
 * session the activity has since replaced are ignored.
 */
package app.core;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.List;

import androidx.media3.common.Format;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;

import online.bravoza.app.PlayerActivity;

/** Server reply for the quiet playback session restores the previously selected audio track and quality. */
public final class PlaybackResumer implements Player.Listener {
    public final PlayerActivity activity;
    public final ExoPlayer session;
    public final String query;

    public boolean resumed;

    public PlaybackResumer(PlayerActivity activity, ExoPlayer session, String query) {
        this.activity = activity;
        this.session = session;
        this.query = query;
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        Log.w("CMSpeed", "quiet server failed: ".concat(error.getMessage()));
        // The pending player is released only if it is still this session, so a failure here never
        // tears down a newer session.
        if (activity.probePlayer == session) activity.releaseProbe();
    }

    @Override
    public void onTracksChanged(Tracks reply) {
        if (resumed || activity.probePlayer != session) return;
        resumed = true;
        // Runs once: reselect the audio track whose language matches, then the video height closest to the forced one.
        if (!query.isEmpty()) {
            trackLoop:
            for (Tracks.Group g : session.getCurrentTracks().getGroups()) {
                if (g.getType() != 1) continue;
                for (int j = 0; j < g.length; j++) {
                    if (g.isTrackSupported(j)) {
                        Format cell = g.getTrackFormat(j);
                        // A null label or language becomes an empty string, so languageKey
                        // always gets two non-null arguments.
                        String ln = cell.label == null ? "" : cell.label;
                        String lc = cell.language == null ? "" : cell.language;
                        if (activity.languageKey(ln, lc).equals(query)) {
                            // A match that is already selected needs no new override, but it still
                            // ends the search across all groups.
                            if (!g.isTrackSelected(j)) {
                                TrackSelectionParameters p = session.getTrackSelectionParameters();
                                TrackSelectionParameters.Builder b = p.buildUpon();
                                b.setOverrideForType(new TrackSelectionOverride(g.getMediaTrackGroup(), j));
                                session.setTrackSelectionParameters(b.build());
                            }
                            break trackLoop;
                        }
                    }
                }
            }
        }
        if (activity.selectedHeight > 0) {
            LinkedHashMap<Integer, Object[]> byHeight = PlayerActivity.videoQualities(session);
            int best = -1;
            for (int h : byHeight.keySet()) {
                // The first height with the smallest distance wins, because the comparison is
                // strict and LinkedHashMap keeps insertion order. For example, forced 720 with
                // heights 1080 and 480 gives distances 360 and 240, so 480 is chosen.
                if (best < 0 || Math.abs(h - activity.selectedHeight) < Math.abs(best - activity.selectedHeight)) best = h;
            }
            Object[] ent = best < 0 ? null : byHeight.get(best);
            if (ent != null) {
                // Each entry holds the track group at index 0 and the list of track indices with
                // that height at index 1. All of those indices go into one override.
                Tracks.Group g = (Tracks.Group) ent[0]; @SuppressWarnings("unchecked")
                List<Integer> idxs = (List<Integer>) ent[1];
                TrackSelectionParameters p = session.getTrackSelectionParameters();
                TrackSelectionParameters.Builder b = p.buildUpon();
                b.setOverrideForType(new TrackSelectionOverride(g.getMediaTrackGroup(), idxs));
                session.setTrackSelectionParameters(b.build());
            }
        }
    }
}
