/*
 * A subtitle file parsed into cues, sorted by start time. parse reads SRT and WebVTT: every block
 * with a "start --> end" line becomes a cue with the text lines below it, without markup tags.
 * cursor is where the player's tick starts its next lookup.
 */
package core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.core.SubtitleCue;

public final class SubtitleCues {
    public static final Pattern timing = Pattern.compile(
            "((?:\\d+:)?\\d{1,2}:\\d{1,2}[,.]\\d{1,3})\\s*-->\\s*((?:\\d+:)?\\d{1,2}:\\d{1,2}[,.]\\d{1,3})");
    public final ArrayList<SubtitleCue> entries = new ArrayList<>();
    public int cursor;

    public static SubtitleCues parse(String text) {
        SubtitleCues cues = new SubtitleCues();
        String[] lines = text.replace("\ufeff", "").replace("\r\n", "\n").replace('\r', '\n').split("\n");
        for (int i = 0; i < lines.length; i++) {
            Matcher m = timing.matcher(lines[i]);
            if (!m.find()) {
                continue;
            }
            SubtitleCue cue = new SubtitleCue();
            cue.startMs = toMillis(m.group(1));
            cue.endMs = toMillis(m.group(2));
            StringBuilder body = new StringBuilder();
            // The cue text runs to the next blank line.
            while (i + 1 < lines.length && !lines[i + 1].trim().isEmpty()) {
                i++;
                String line = lines[i].replaceAll("<[^>]*>", "").replaceAll("\\{\\\\[^}]*\\}", "").trim();
                if (line.isEmpty()) {
                    continue;
                }
                if (body.length() > 0) {
                    body.append('\n');
                }
                body.append(line);
            }
            cue.text = body.toString().replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">").replace("&nbsp;", " ");
            if (!cue.text.isEmpty() && cue.endMs > cue.startMs) {
                cues.entries.add(cue);
            }
        }
        Collections.sort(cues.entries, (a, b) -> Long.compare(a.startMs, b.startMs));
        return cues;
    }

    // "01:02:03,456", "02:03.456" and "1:02:03.4" (a tenth) are all read.
    public static long toMillis(String time) {
        String[] parts = time.replace(',', '.').split(":");
        long ms = 0L;
        for (int i = 0; i < parts.length - 1; i++) {
            ms = ms * 60L + Long.parseLong(parts[i]);
        }
        String[] seconds = parts[parts.length - 1].split("\\.");
        String fraction = (seconds[1] + "00").substring(0, 3);
        return (ms * 60L + Long.parseLong(seconds[0])) * 1000L + Long.parseLong(fraction);
    }
}
