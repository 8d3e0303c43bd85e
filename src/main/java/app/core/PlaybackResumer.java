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

import app.collect.ListCursor;
import app.media.Cell;
import app.media.ErrorInfo;
import app.media.ServerCallback;
import app.media.ServerReply;
import app.media.TrackGroup;
import app.media.TrackOverride;
import app.selection.LayoutParams;
import app.selection.SelectionBuilder;
import app.task.PlaybackEngine;
import online.bravoza.app.PlayerActivity;

/** Server reply for the quiet playback session restores the previously selected audio track and quality. */
public final class PlaybackResumer implements ServerCallback {
    public final PlayerActivity activity;
    public final PlaybackEngine session;
    public final String query;

    public boolean resumed;

    public PlaybackResumer(PlayerActivity activity, PlaybackEngine session, String query) {
        this.activity = activity;
        this.session = session;
        this.query = query;
    }

    @Override
    public void onError(ErrorInfo error) {
        Log.w("CMSpeed", "quiet server failed: ".concat(error.getMessage()));
        // The pending player is released only if it is still this session, so a failure here never
        // tears down a newer session.
        if (activity.pendingPlayer == session) activity.releasePendingPlayer();
    }

    @Override
    public void onReply(ServerReply reply) {
        if (resumed || activity.pendingPlayer != session) return;
        resumed = true;
        // Runs once: reselect the audio track whose language matches, then the video height closest to the forced one.
        if (!query.isEmpty()) {
            ListCursor<TrackGroup> it = session.trackGroups().groups.listIterator(0);
            trackLoop:
            while (it.hasNext()) {
                TrackGroup g = it.next();
                if (g.info.type != 1) continue;
                for (int j = 0; j < g.length; j++) {
                    if (g.isSupported(j)) {
                        Cell cell = g.getCell(j);
                        // A null language or country becomes an empty string, so resolveLang
                        // always gets two non-null arguments.
                        String ln = cell.lang == null ? "" : cell.lang;
                        String lc = cell.country == null ? "" : cell.country;
                        if (activity.resolveLang(ln, lc).equals(query)) {
                            // A match that is already selected needs no new override, but it still
                            // ends the search across all groups.
                            if (!g.selected[j]) {
                                LayoutParams p = session.currentParams();
                                // This throws NullPointerException here if the session has no
                                // current parameters.
                                p.getClass();
                                SelectionBuilder b = new SelectionBuilder(p);
                                b.addOverride(new TrackOverride(g.info, j));
                                session.applyParams(new LayoutParams(b));
                            }
                            break trackLoop;
                        }
                    }
                }
            }
        }
        if (activity.forcedHeight > 0) {
            LinkedHashMap<Integer, Object[]> byHeight = PlayerActivity.groupVideoTracksByHeight(session);
            int best = -1;
            for (int h : byHeight.keySet()) {
                // The first height with the smallest distance wins, because the comparison is
                // strict and LinkedHashMap keeps insertion order. For example, forced 720 with
                // heights 1080 and 480 gives distances 360 and 240, so 480 is chosen.
                if (best < 0 || Math.abs(h - activity.forcedHeight) < Math.abs(best - activity.forcedHeight)) best = h;
            }
            Object[] ent = best < 0 ? null : byHeight.get(best);
            if (ent != null) {
                // Each entry holds the track group at index 0 and the list of track indices with
                // that height at index 1. All of those indices go into one override.
                TrackGroup g = (TrackGroup) ent[0]; @SuppressWarnings("unchecked")
                List<Integer> idxs = (List<Integer>) ent[1];
                LayoutParams p = session.currentParams();
                p.getClass();
                SelectionBuilder b = new SelectionBuilder(p);
                b.addOverride(new TrackOverride(g.info, idxs));
                session.applyParams(new LayoutParams(b));
            }
        }
    }
}
