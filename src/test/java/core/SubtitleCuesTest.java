/*
 * Checks that SubtitleCues.parse turns SRT and WebVTT text into SubtitleCue entries in start
 * order, with times in milliseconds and text stripped of markup.
 */
package core;

import static org.junit.Assert.assertEquals;

import app.core.SubtitleCue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SubtitleCuesTest {

    @Test
    public void readsSrtBlocksWithoutTagsSortedByStart() {
        // The input starts with a byte order mark, uses CRLF line ends and puts cue 2 before cue
        // 1, so entry 0 being cue 1 shows the sort by start, and its text shows that tags and the
        // &amp; entity are removed.
        SubtitleCues cues = SubtitleCues.parse("\ufeff2\r\n00:00:05,000 --> 00:00:07,500\r\n<i>Second</i> line\r\n\r\n"
                + "1\r\n00:00:01,000 --> 00:00:03,250\r\nFirst\r\nof two &amp; more\r\n");
        assertEquals(2, cues.entries.size());
        SubtitleCue first = cues.entries.get(0);
        assertEquals(1000L, first.startMs);
        assertEquals(3250L, first.endMs);
        assertEquals("First\nof two & more", first.text);
        assertEquals("Second line", cues.entries.get(1).text);
        assertEquals(7500L, cues.entries.get(1).endMs);
    }

    @Test
    public void readsVttWithShortTimesAndSkipsHeaderNotesAndEmptyCues() {
        // Three blocks follow the header. The first is a NOTE. The second has the short time
        // 01:02.5, which is 62.5 s or 62500 ms, and its settings and brace tag are dropped. The
        // third has no text and must be skipped.
        SubtitleCues cues = SubtitleCues.parse("WEBVTT\n\nNOTE made by hand\n\n"
                + "intro\n01:02.5 --> 01:04.000 align:start\n{\\an8}Hello\n\n"
                + "1:00:00.000 --> 1:00:01.000\n\n");
        assertEquals(1, cues.entries.size());
        assertEquals(62500L, cues.entries.get(0).startMs);
        assertEquals(64000L, cues.entries.get(0).endMs);
        assertEquals("Hello", cues.entries.get(0).text);
        // An hour field of 1 with no leading zero gives 3600000 ms.
        assertEquals(3600000L, SubtitleCues.toMillis("1:00:00.000"));
    }
}
