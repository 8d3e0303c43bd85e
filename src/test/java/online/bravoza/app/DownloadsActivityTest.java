/*
 * Fills the static DownloadIndex with five downloads before each test, saves it, and opens
 * DownloadsActivity to check the rows it draws and how its buttons change the index. The row texts
 * show that state 4 is finished, 2 paused, 3 failed and 0 queued. Views are found by a prefix of
 * their text or content description.
 */
package online.bravoza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.core.DownloadIndex;
import app.core.DownloadItem;

/** The downloads screen: its rows, the series group, pause and delete. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsActivityTest {
    /**
     * Set first in setUp, because add needs it to place the files of finished items.
     */
    Context ctx;

    static void views(View v, ArrayList<View> out) {
        // Collects the view and all its descendants in pre-order.
        out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), out);
    }

    /** The first view whose text or description starts with prefix (or equals it, with a trailing "="). */
    static View find(View root, String prefix) {
        ArrayList<View> all = new ArrayList<>();
        views(root, all);
        for (View v : all) {
            CharSequence s = v instanceof TextView ? ((TextView) v).getText() : v.getContentDescription();
            // A trailing "=" asks for an exact match, so "Delete=" finds only "Delete" and not
            // "Delete download" or "Delete all downloads".
            if (s != null && (prefix.endsWith("=") ? s.toString().equals(prefix.substring(0, prefix.length() - 1)) : s.toString().startsWith(prefix))) return v;
        }
        return null;
    }

    DownloadItem add(String id, String kind, int tmdb, int season, int episode, int state) throws Exception {
        DownloadItem d = new DownloadItem();
        d.itemId = id;
        d.kind = kind;
        d.tmdbId = tmdb;
        d.season = season;
        d.episode = episode;
        // Every episode shares the title "Show", while movies are told apart as "Movie 1", "Movie
        // 2" and so on.
        d.title = kind.equals("tv") ? "Show" : "Movie " + tmdb;
        d.state = state;
        d.type = "mp4";
        d.sourceUrl = "video.mp4";
        // 5 << 20 is 5,242,880 bytes, shown as 5.0 MB in the paused row.
        d.bytesDone = 5 << 20;
        // Only finished items get a 1000-byte video file in their directory, so delete has
        // something on disk to remove.
        if (state == 4) {
            File dir = DownloadIndex.itemFile(ctx, d);
            dir.mkdirs();
            java.nio.file.Files.write(new File(dir, "video.mp4").toPath(), new byte[1000]);
        }
        DownloadIndex.items.add(d);
        return d;
    }

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        DownloadIndex.items.clear();
        // These fields are static and outlive a test, so each one is reset before the items are
        // added.
        DownloadIndex.loaded = true;
        DlService.running = false;
        DownloadIndex.scheduled = false;
        add("movie:1", "movie", 1, 0, 0, 4);
        DownloadItem paused = add("movie:2", "movie", 2, 0, 0, 2);
        // 4 of 10 segments gives the 40% in the paused row.
        paused.segmentsTotal = 10;
        paused.segmentsDone = 4;
        DownloadItem failed = add("movie:3", "movie", 3, 0, 0, 3);
        failed.error = "No server has this title right now. Try again later.";
        add("tv:30:1:1", "tv", 30, 1, 1, 4);
        add("tv:30:1:2", "tv", 30, 1, 2, 4);
        DownloadIndex.saveIndex(ctx);
    }

    @Test
    public void rowsShowActiveAndReadyDownloadsWithSeriesGrouped() {
        DownloadsActivity a = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
        View root = a.listContainer;
        assertNotNull(find(root, "DOWNLOADING"));
        // "2 titles" counts the paused and failed movies under DOWNLOADING.
        assertNotNull(find(root, "2 titles"));
        assertNotNull(find(root, "Paused \u00b7 40% \u00b7 5.0 MB"));
        assertNotNull(find(root, "No server has this title right now"));
        assertNotNull(find(root, "READY TO WATCH"));
        assertNotNull(find(root, "Movie 1"));
        assertNotNull(find(root, "2 episodes \u00b7 Season 1"));
        // The two episodes of show 30 are folded into one season card, so single episode rows stay
        // hidden until the card opens.
        assertNull(find(root, "E1 \u00b7 Episode 1"));
        assertNotNull(find(root, "Download on Wi-Fi only"));
        assertNotNull(find(root, "Delete all downloads"));
        // Opening the series card shows its episodes.
        ((View) find(root, "2 episodes").getParent().getParent()).performClick();
        assertNotNull(find(a.listContainer, "E1 \u00b7 Episode 1"));
        assertNotNull(find(a.listContainer, "E2 \u00b7 Episode 2"));
    }

    @Test
    public void resumeAndDeleteChangeTheIndexAndTheRows() throws Exception {
        DownloadsActivity a = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
        // The paused row's button resumes it: back in the queue, service asked to start.
        find(a.listContainer, "Resume").performClick();
        assertEquals(0, DownloadIndex.findById(a, "movie:2").state);
        assertNotNull(shadowOf(a.getApplication()).getNextStartedService());
        // Advancing the main looper 500 ms lets the redrawn row appear before it is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotNull(find(a.listContainer, "In the queue"));
        // Its button now pauses it again.
        find(a.listContainer, "Pause").performClick();
        assertEquals(2, DownloadIndex.findById(a, "movie:2").state);
        // Delete the finished movie after confirming.
        File dir = DownloadIndex.itemFile(a, DownloadIndex.findById(a, "movie:1"));
        find(a.listContainer, "Delete download").performClick();
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Delete=").performClick();
        assertNull(DownloadIndex.findById(a, "movie:1"));
        // The directory goes away after the index entry, so the test polls up to 100 times at 20
        // ms, about 2 s.
        for (int i = 0; i < 100 && dir.exists(); i++) Thread.sleep(20);
        assertFalse(dir.exists());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(find(a.listContainer, "Movie 1"));
        assertTrue(find(a.listContainer, "Movie 3") != null);
    }
}
