/*
 * Tests the server race: a probe task is run for each candidate server, and each one fills its
 * slot in a shared SegmentedDownload and writes a speed record per network type and server name;
 * SessionStarter then picks a slot on the same race object. A second test covers how
 * SpeedProber.loadVariants chooses an HLS variant, either from a fixed height or from a stored
 * speed. A third covers how speed records are blended and bumped, and how the best server is
 * picked from memory.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.media3.datasource.DataSpec;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import online.bravoza.app.PlayerActivity;

/** The server race: probes measure each candidate through the media cache, the starter picks one. */
@RunWith(RobolectricTestRunner.class)
public class SpeedRaceTest {
    /**
     * Base of the media URLs every candidate points at; the HLS master and the missing mp4 both
     * hang off it.
     */
    static final String MEDIA = "https://player.example/media/";

    @Test
    public void probesMeasureEveryServerAndTheStarterPicksOne() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        ArrayList<TaggedValue> candidates = new ArrayList<>();
        candidates.add(new TaggedValue(0, "Hls", MEDIA + "hls/master.m3u8", "hls"));
        candidates.add(new TaggedValue(1, "Broken", MEDIA + "missing.mp4", "mp4"));
        SegmentedDownload race = new SegmentedDownload(candidates);
        // Each probe's run() is called directly on the test thread, one per candidate index, so
        // every slot is settled when the loop ends and no waiting is needed.
        for (int i = 0; i < candidates.size(); i++) new ProbeTask(race, i, candidates, ctx, 0L, -1, "wifi").run();
        // Both slots end complete whatever the probe found, so the starter can rely on every slot
        // being settled.
        assertTrue(race.segments[0].complete && race.segments[1].complete);
        // failed means the probe measured something (the name is inverted).
        assertTrue(race.segments[0].failed);
        // Only the probe that measured something is expected to have a start time stamped.
        assertTrue(race.segments[0].startedAt > 0);
        assertFalse(race.segments[1].failed);
        assertEquals(900000, race.segments[0].downloadedBytes);
        assertNotNull(SpeedProber.readRecord(ctx, "wifi", "Hls"));
        // The unreachable server still gets a record, with exactly one hit counted against it.
        assertEquals(1, SpeedProber.readRecord(ctx, "wifi", "Broken").hits);

        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class).get();
        // Set beforehand so the last assertion can see the starter clear it.
        activity.raceStarting = true;
        new SessionStarter(activity, race, 0).run();
        assertEquals(0, race.activeIndex);
        // The flag is cleared by work posted to the main looper, so the looper must be drained
        // before checking it.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.raceStarting);
    }

    @Test
    public void variantsAndSegmentsAroundTheTimeAreLoaded() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        TaggedValue hls = new TaggedValue(0, "Hls", MEDIA + "hls/master.m3u8", "hls");
        StreamInfo info = SpeedProber.loadVariants(ctx, hls, 3000L, 180, 0L, 2);
        // The 180p variant is picked; the next higher one and the 720p reference are noted.
        assertEquals(400000, info.createdAt);
        assertEquals(900000, info.updatedAt);
        assertEquals(900000, info.expiresAt);
        // Two segment specs are loaded, and the first is s1 of the 180 variant rather than s0,
        // because the chosen time is 3000.
        assertEquals(2, info.entries.size());
        assertEquals(MEDIA + "hls/180/s1.ts", ((DataSpec) info.entries.get(0)).uri.toString());
        // A fast stored speed picks the highest variant under 70 % of it.
        info = SpeedProber.loadVariants(ctx, hls, 0L, -1, 2_000_000L, 1);
        // 70 % of 2,000,000 is 1,400,000, which clears 900,000, so the top variant is taken.
        assertEquals(900000, info.createdAt);
        info = SpeedProber.loadVariants(ctx, hls, 0L, -1, 1_000L, 1);
        // 70 % of 1,000 is 700, below every variant, so the lowest one, 400,000, is the result.
        assertEquals(400000, info.createdAt);
    }

    @Test
    public void recordsBlendNewSpeedsAndBumpsEndTheirUse() {
        Context ctx = RuntimeEnvironment.getApplication();
        SpeedProber.recordSpeed(ctx, "wifi", "A", 4_000_000L, 1_000_000L);
        SpeedProber.recordSpeed(ctx, "wifi", "A", 2_000_000L, 0L);
        // The blend keeps 60 % of the old speed and adds 40 % of the new: 0.6 × 4,000,000 + 0.4 ×
        // 2,000,000 = 3,200,000.
        assertEquals(3_200_000L, SpeedProber.cachedBandwidth(ctx, "wifi", "A"));
        assertTrue(SpeedProber.isFastRecord(SpeedProber.readRecord(ctx, "wifi", "A")));
        SpeedProber.bumpRecord(ctx, "wifi", "A");
        SpeedProber.bumpRecord(ctx, "wifi", "A");
        // Two bumps are enough to drop the stored bandwidth to zero, so this server no longer
        // counts as measured.
        assertEquals(0L, SpeedProber.cachedBandwidth(ctx, "wifi", "A"));
        ArrayList<TaggedValue> servers = new ArrayList<>();
        servers.add(new TaggedValue(0, "B", "", "hls"));
        servers.add(new TaggedValue(1, "C", "", "hls"));
        // An unmeasured server means no pick from memory.
        assertEquals(-1, SpeedProber.bestVariantIndex(ctx, "wifi", servers));
        SpeedProber.recordSpeed(ctx, "wifi", "B", 1_000_000L, 1_000_000L);
        SpeedProber.recordSpeed(ctx, "wifi", "C", 5_000_000L, 1_000_000L);
        // With both servers measured, C's 5,000,000 beats B's 1,000,000, so C's index 1 is
        // returned.
        assertEquals(1, SpeedProber.bestVariantIndex(ctx, "wifi", servers));
    }
}
