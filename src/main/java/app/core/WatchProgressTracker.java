/*
 * onLoadCompleted filters each finished load and adds its bytes and duration to running totals. Once at
 * least four samples and two seconds have gathered, reportBandwidth passes the throughput and a
 * ladder bitrate to SpeedProber, keyed by network and server title. index picks the entry in
 * player.servers and starts at -1, so nothing is recorded until it is set.
 */
package app.core;

import androidx.media3.common.Format;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import online.bravoza.app.PlayerActivity;

// Sums completed media loads and reports the measured bandwidth of the current server,
// together with the bitrate of the video track closest to 720p.
public final class WatchProgressTracker
        implements AnalyticsListener {
    public final PlayerActivity player;
    public long bytes;
    public long millis;
    public int samples;
    public int index;

    public WatchProgressTracker(PlayerActivity player) {
        this.player = player;
        this.index = -1;
    }

    @Override
    public final void onLoadCompleted(AnalyticsListener.EventTime eventTime,
            LoadEventInfo request, MediaLoadData response) {
        // Keeps only loads with dataType 1, at least 150,000 bytes, at least 80 ms and at most
        // 150,000,000 bits/s. Example: 300,000 bytes in 100 ms gives 24,000,000 bits/s and is
        // kept. The 80 ms floor also keeps the division away from zero.
        if (response.dataType != 1 || request.bytesLoaded < 150_000L
                || request.loadDurationMs < 80L
                || 8000L * request.bytesLoaded / request.loadDurationMs > 150_000_000L) {
            return;
        }
        bytes += request.bytesLoaded;
        millis += request.loadDurationMs;
        if (++samples >= 4 && millis >= 2000L) {
            reportBandwidth();
        }
    }

    public final void reportBandwidth() {
        // Nothing is recorded while downloading, for live playback or when index is out of range,
        // but the counters are still reset below.
        if (samples > 0 && millis > 0L
                && index >= 0 && index < player.servers.size()
                && player.download == null
                && !player.isLive) {
            StreamInfo4 live =
                    (StreamInfo4) player.servers.get(index);
            if (!live.found) {
                PlayerActivity player = this.player;
                String key = SpeedProber.networkKey(player);
                String title = live.name;
                // Bits per second: 1,000,000 bytes over 2,000 ms gives 4,000,000.
                long kbps = bytes * 8000L / millis;
                ExoPlayer engine = player.player;
                long ladderTop = 0L;
                if (engine != null) {
                    int row = Integer.MAX_VALUE;
                    for (Tracks.Group g : engine.getCurrentTracks().getGroups()) {
                        // Only groups whose type is 2 are scanned.
                        if (g.getType() != 2) {
                            continue;
                        }
                        for (int i = 0;
                             i < g.length; i++) {
                            Format f = g.getTrackFormat(i);
                            if (f.height > 0
                                    && f.bitrate > 0) {
                                // Picks the format whose snapped height is nearest 720. Example:
                                // snapped heights 480 and 1080 are 240 and 360 away, so the 480
                                // format's bitrate wins. On a tie the first format seen is kept,
                                // and ladderTop stays 0 if no format has a positive height and
                                // bitrate.
                                int d = Math.abs(
                                        PlayerActivity.standardHeight(
                                                f.width,
                                                f.height)
                                                - 720);
                                if (d < row) {
                                    row = d;
                                    ladderTop =
                                            f.bitrate;
                                }
                            }
                        }
                    }
                }
                SpeedProber.recordSpeed(player,
                        key, title,
                        kbps, ladderTop);
            }
        }
        // The reset runs on every call, so samples gathered during a skipped report are discarded.
        bytes = 0L;
        millis = 0L;
        samples = 0;
    }
}
