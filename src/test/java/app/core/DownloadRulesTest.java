/*
 * Checks three download rules against real files and strings: reloading the on-disk index, picking
 * an HLS variant by height, and trimming a media playlist to the segments on disk. The index test
 * writes index.json into the download directory and resets the static cache so getItems has to
 * read that file. The variant test parses a master playlist and feeds its entries to pickVariant.
 * The trim test builds a temporary directory whose segment files have a gap.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.task.PlaylistParseResult;

/** The rules the download jobs rest on: the index file, variant choice and partial playlists. */
@RunWith(RobolectricTestRunner.class)
public class DownloadRulesTest {

    @Test
    public void indexReloadRequeuesRunningAndFailsFinishedWithMissingFiles() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        File dir = DownloadIndex.getDownloadDir(ctx);
        dir.mkdirs();
        // Three entries: a running one in state 1, a state-4 one whose playlist and segments were
        // never written, and one with no id.
        Files.write(new File(dir, "index.json").toPath(), ("[{\"id\":\"movie:1\",\"state\":1},"
                + "{\"id\":\"movie:2\",\"state\":4,\"src\":\"v.m3u8\"},{\"state\":0}]").getBytes(StandardCharsets.UTF_8));
        // Clearing the static list and the loaded flag forces getItems to read the file instead of
        // returning a list already held.
        DownloadIndex.items.clear();
        DownloadIndex.loaded = false;
        ArrayList<DownloadItem> items = DownloadIndex.getItems(ctx);
        // The id-less entry is dropped, leaving two; the running one comes back queued as 0, and
        // the one with missing files becomes 3 with an error.
        assertEquals(2, items.size());
        assertEquals(0, items.get(0).state);
        assertEquals(3, items.get(1).state);
        assertTrue(items.get(1).error.startsWith("The downloaded files are missing"));
        // Colons in an id become underscores in the item's file name, so tv:550:1:3 gives
        // tv_550_1_3.
        assertEquals("tv_550_1_3", DownloadIndex.itemFile(ctx, DownloadItem.fromJson(new org.json.JSONObject("{\"id\":\"tv:550:1:3\"}"))).getName());
    }

    @Test
    public void variantPickTakesTheHighestAtOrBelowTheHeight() {
        PlaylistParseResult p = DownloadUtils.parseMasterPlaylist("#EXTM3U\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=5000000,RESOLUTION=1920x800\nhi/index.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=2000000,RESOLUTION=1280x720\nmid.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=600000,RESOLUTION=640x360\nlow.m3u8\n", "http://h/x/master.m3u8");
        ArrayList<CachedLink> v = (ArrayList<CachedLink>) p.items;
        assertEquals(3, v.size());
        assertEquals("http://h/x/hi/index.m3u8", v.get(0).title);
        // A cropped 1920x800 frame counts as 1080.
        assertEquals(1080, DownloadUtils.snapResolution(v.get(0).quality, v.get(0).retries));
        // The heights here are 1080, 720 and 360. A limit of 900 falls to 720, the highest at or
        // below it; 240 is below all of them and gets the lowest; MAX_VALUE gets the top.
        assertEquals("http://h/x/mid.m3u8", DownloadUtils.pickVariant(720, v).title);
        assertEquals("http://h/x/mid.m3u8", DownloadUtils.pickVariant(900, v).title);
        assertEquals("http://h/x/low.m3u8", DownloadUtils.pickVariant(240, v).title);
        assertEquals("http://h/x/hi/index.m3u8", DownloadUtils.pickVariant(Integer.MAX_VALUE, v).title);
        // A playlist of EXTINF segments, with no stream entries, is reported as a media playlist.
        assertTrue(DownloadUtils.parseMasterPlaylist("#EXTM3U\n#EXTINF:4,\na.ts\n", "http://h/").isMedia);
    }

    @Test
    public void partialPlaylistStopsAtTheFirstMissingSegment() throws Exception {
        File dir = Files.createTempDirectory("hls").toFile();
        new File(dir, "v").mkdirs();
        // Segment 2 is left out, so the run of existing files breaks after 1.ts even though 3.ts
        // exists.
        for (String n : new String[]{"v/0.ts", "v/1.ts", "v/3.ts"}) new File(dir, n).createNewFile();
        File in = new File(dir, "v.m3u8");
        Files.write(in.toPath(), ("#EXTM3U\n#EXT-X-TARGETDURATION:6\n#EXTINF:6.0,\nv/0.ts\n#EXTINF:5.5,\nv/1.ts\n"
                + "#EXTINF:6.0,\nv/2.ts\n#EXTINF:6.0,\nv/3.ts\n#EXT-X-ENDLIST\n").getBytes(StandardCharsets.UTF_8));
        File out = new File(dir, "pv.m3u8");
        // With no cap, 6.0 + 5.5 = 11.5 seconds are kept, and the output still ends with ENDLIST.
        assertEquals(11.5, core.HlsFiles.trim(dir, in, out, Double.MAX_VALUE), 1e-9);
        String text = core.HlsFiles.read(out);
        assertTrue(text.contains("v/1.ts") && !text.contains("v/3.ts") && text.endsWith("#EXT-X-ENDLIST\n"));
        // With a cap of 8.0, adding the 5.5 s segment would reach 11.5, so only the first 6.0 s
        // remain.
        assertEquals(6.0, core.HlsFiles.trim(dir, in, out, 8.0), 1e-9);
    }
}
