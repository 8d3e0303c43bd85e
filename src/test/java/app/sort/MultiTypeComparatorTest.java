/*
 * Tests MultiTypeComparator, which chooses its ordering from the int kind passed to its
 * constructor. The sorted helper copies the inputs and sorts them with one kind, and each test
 * passes deliberately shuffled items of one element type and compares the result with a fixed
 * list. Covered are playback sources, downloads, live channel JSON, host records, int track rows
 * and Object rows.
 */
package app.sort;

import static org.junit.Assert.assertEquals;

import app.core.DownloadItem;
import app.core.HostRecord;
import app.core.PlaybackSource;
import app.core.SourceConfig;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MultiTypeComparatorTest {

    private static <T> List<T> sorted(int kind, T... in) {
        List<T> out = new ArrayList<>(Arrays.asList(in));
        // The list is a copy, so asList's fixed-size view of the varargs array is never sorted in
        // place.
        Collections.sort(out, new MultiTypeComparator(kind));
        return out;
    }

    private static PlaybackSource source(String title, int height, String subtitle) {
        PlaybackSource s = new PlaybackSource();
        s.title = title;
        s.subtitle = subtitle;
        s.source = new SourceConfig();
        // Each source gets a single bitrate entry, and its height sets the tier the comparator
        // ranks by.
        s.source.bitrates.add(height);
        return s;
    }

    @Test
    public void sourcesPutHindiThenEnglishThenHigherTierThenSubtitle() {
        PlaybackSource en = source("en", 360, "a"), hi = source("hi", 360, "a"),
                fr720 = source("fr", 720, "z"), de1080 = source("de", 1080, "b"), ta360 = source("ta", 360, "a");
        // hi and en lead whatever their height; the rest follow by height, 1080 then 720 then 360.
        assertEquals(Arrays.asList(hi, en, de1080, fr720, ta360), sorted(18, ta360, fr720, en, de1080, hi));
    }

    private static DownloadItem download(long finishedAt, int season, int episode) {
        DownloadItem d = new DownloadItem();
        d.finishedAt = finishedAt;
        d.season = season;
        d.episode = episode;
        return d;
    }

    @Test
    public void downloadsByNewestFinishAndByEpisodeOrder() {
        DownloadItem a = download(100, 2, 1), b = download(300, 1, 5), c = download(200, 1, 2);
        // Kind 20 gives 300, 200, 100, newest finish first. Kind 21 gives season 1 episode 2,
        // season 1 episode 5, then season 2 episode 1.
        assertEquals(Arrays.asList(b, c, a), sorted(20, a, b, c));
        assertEquals(Arrays.asList(c, b, a), sorted(21, a, b, c));
    }

    private static JSONObject channel(String group, String... langs) throws Exception {
        return new JSONObject().put("group", group).put("langs", new JSONArray(Arrays.asList(langs)));
    }

    @Test
    public void liveChannelsByGroupOrLanguageFirst() throws Exception {
        JSONObject newsEnglish = channel("News", "eng"), sportsHindi = channel("Sports", "hin"),
                newsHindi = channel("News", "hin"), unknownNoLang = channel("Cooking");
        // Kind 22 puts the News channels before Sports, with Hindi ahead of English within News.
        // Cooking, which has no language, comes last even though it sorts first alphabetically.
        assertEquals(Arrays.asList(newsHindi, newsEnglish, sportsHindi, unknownNoLang),
                sorted(22, unknownNoLang, sportsHindi, newsEnglish, newsHindi));
        // Kind 23 puts language first: both Hindi channels, then English, then the channel with no
        // language.
        assertEquals(Arrays.asList(newsHindi, sportsHindi, newsEnglish, unknownNoLang),
                sorted(23, unknownNoLang, sportsHindi, newsEnglish, newsHindi));
    }

    private static HostRecord host(int port, long firstSeen, long lastSeen, int state) {
        HostRecord h = new HostRecord(new InetSocketAddress("127.0.0.1", port));
        h.firstSeen = firstSeen;
        h.lastSeen = lastSeen;
        h.connectionState = state;
        return h;
    }

    @Test
    public void hostsByFreshnessAndByConnectionStateWithUnknownLast() {
        HostRecord a = host(1, 300, 100, 0), b = host(2, 0, 200, 2), c = host(3, 0, 120, 1);
        // a counts as max(100, 300 / 2) = 150.
        assertEquals(Arrays.asList(b, a, c), sorted(24, a, b, c));
        // With a at 150, b at 200 and c at 120, both kinds give b, a, c.
        assertEquals(Arrays.asList(b, a, c), sorted(28, a, b, c));
        // Kind 26 follows connection state from 2 to 1 to 0. Kinds 25 and 27 give 1, 2 and then 0,
        // so state 0 ends up last in each of these orders.
        assertEquals(Arrays.asList(b, c, a), sorted(26, a, b, c));
        assertEquals(Arrays.asList(c, b, a), sorted(25, a, b, c));
        assertEquals(Arrays.asList(c, b, a), sorted(27, a, b, c));
    }

    @Test
    public void trackRowsPutSupportedFirstThenHigherTierThenIndex() {
        int[] unsupported = {1080, 0, 1}, sd = {360, 1, 0}, hd2 = {720, 3, 0}, hd1 = {1080, 2, 0};
        // Rows read as height, index and a flag. Rows with flag 0 come first, and among them 1080
        // before 720 before 360, so the 1080 row with flag 1 comes last.
        assertEquals(Arrays.asList(hd1, hd2, sd, unsupported), sorted(29, unsupported, sd, hd2, hd1));
    }

    @Test
    public void rowsAndFilesBySingleKeys() {
        Object[] r1 = {2.5, 10L}, r2 = {1.5, 30L};
        // Both pairs differ in each key, so these assertions fix only the order of r1 and r2 for
        // each kind, not which element decides it.
        assertEquals(Arrays.asList(r1, r2), sorted(16, r2, r1));
        assertEquals(Arrays.asList(r2, r1), sorted(17, r1, r2));
    }
}
