/*
 * Pins down several kinds of SortComparator by sorting small lists, one test per kind: language
 * groups, server rows, CSV entries, release dates, scored channels, byte arrays and ranked
 * entries. sorted copies the input into a new list before sorting it. The lang and channel helpers
 * set only the fields that their kind reads.
 */
package app.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import app.sort.RankedEntry;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SortComparatorTest {

    /**
     * Builds a language entry holding one row of {height, 0, unsupported}.
     */
    private static Map.Entry<String, List<int[]>> lang(String code, int height, int unsupported) {
        return new SimpleEntry<>(code, Collections.singletonList(new int[]{height, 0, unsupported}));
    }

    private static <T> List<T> sorted(int kind, List<T> in) {
        List<T> out = new ArrayList<>(in);
        Collections.sort(out, new SortComparator(kind));
        return out;
    }

    @Test
    public void languageGroupsPutPlayableFirstThenHindiEnglishThenHigherTier() {
        // Tamil has 1080 but is flagged unsupported, so it ends last; hi and en lead despite lower
        // heights; among the rest, fr at 1080 beats de at 360.
        List<Map.Entry<String, List<int[]>>> out = sorted(0, Arrays.asList(
                lang("ta", 1080, 1), lang("de", 360, 0), lang("en", 480, 0), lang("fr", 1080, 0), lang("hi", 360, 0)));
        List<String> keys = new ArrayList<>();
        for (Map.Entry<String, List<int[]>> e : out) keys.add(e.getKey());
        assertEquals(Arrays.asList("hi", "en", "fr", "de", "ta"), keys);
    }

    @Test
    public void serverRowsSortByHeightTierThenColumnFive() {
        String[] a = {"", "", "", "", "1080", "5"};
        String[] b = {"", "", "", "", "720", "2"};
        String[] c = {"", "", "", "", "480", "0"};
        // The expected order of 720, then 1080, then 480 shows that the tier order is not plain
        // descending height.
        assertArrayEquals(new Object[]{b, a, c}, sorted(1, Arrays.asList(c, a, b)).toArray());
    }

    @Test
    public void entriesSortByThirdCsvFieldAndBadValuesCountAsZero() {
        Map.Entry<String, String> big = new SimpleEntry<>("a", "x,y,42");
        Map.Entry<String, String> small = new SimpleEntry<>("b", "x,y,7");
        Map.Entry<String, String> bad = new SimpleEntry<>("c", "x");
        // x has no third field and counts as 0, so it sorts ahead of 7 and 42 in ascending order.
        assertEquals(Arrays.asList(bad, small, big), sorted(2, Arrays.asList(big, bad, small)));
    }

    @Test
    public void newerReleaseDatesFirstAndEmptyDatesLast() {
        MediaItem old = new MediaItem(), recent = new MediaItem(), none = new MediaItem();
        old.releaseDate = "2001-05-01";
        recent.releaseDate = "2023-01-09";
        // none has no date and goes last.
        assertEquals(Arrays.asList(recent, old, none), sorted(4, Arrays.asList(none, old, recent)));
    }

    @Test
    public void channelsByScoreThenBucketedScoreVotesAndPopularity() throws Exception {
        ChannelEntry a = channel(7.51, 10, 1.0), b = channel(7.52, 30, 1.0), c = channel(9.0, 0, 0.0), d = channel(7.5, 30, 5.0);
        // Kind 6 orders by raw score: 9.0, 7.52, 7.51, 7.5.
        assertEquals(Arrays.asList(c, b, a, d), sorted(6, Arrays.asList(a, b, c, d)));
        // 7.5, 7.51 and 7.52 share a bucket: more votes first, then higher popularity.
        assertEquals(Arrays.asList(c, d, b, a), sorted(7, Arrays.asList(a, b, c, d)));
    }

    private static ChannelEntry channel(double score, int votes, double popularity) throws Exception {
        ChannelEntry e = new ChannelEntry();
        e.score = score;
        e.json = new JSONObject().put("vote_count", votes).put("popularity", popularity);
        return e;
    }

    @Test
    public void bytesByLengthThenSignedValue() {
        byte[] shortOne = {9}, high = {(byte) 0x80, 0}, low = {1, 0};
        // Shorter arrays come first; at equal length bytes compare signed, so 0x80 is -128 and
        // sorts before 1.
        assertEquals(Arrays.asList(shortOne, high, low), sorted(8, Arrays.asList(low, high, shortOne)));
    }

    @Test
    public void rankedEntriesHighestRankFirst() {
        RankedEntry one = new RankedEntry(1, null), five = new RankedEntry(5, null);
        // Kind 9 puts rank 5 before rank 1.
        assertEquals(Arrays.asList(five, one), sorted(9, Arrays.asList(one, five)));
    }
}
