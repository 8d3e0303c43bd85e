/*
 * Local HLS playlists of a download. trim keeps the segments at the start of a playlist whose files
 * (and init/key files) are already on disk, up to maxSeconds, and writes them with an end tag, so an
 * unfinished download can play; with a null out it only measures.
 */
package core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import app.core.DownloadUtils;

public final class HlsFiles {

    public static String read(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Seconds of media kept. */
    public static double trim(File dir, File in, File out, double maxSeconds) throws IOException {
        StringBuilder kept = new StringBuilder();
        StringBuilder pending = new StringBuilder();
        double seconds = 0, segment = 0;
        boolean complete = true;
        for (String raw : DownloadUtils.splitLines(read(in))) {
            String line = raw.trim();
            if (line.isEmpty() || line.equals("#EXT-X-ENDLIST")) continue;
            if (line.startsWith("#")) {
                if (line.startsWith("#EXTINF:")) segment = DownloadUtils.parseSeconds(line);
                String uri = DownloadUtils.parseAttributes(line).get("URI");
                // A missing init segment or key makes everything after it unplayable.
                if (uri != null && line.startsWith("#EXT-X-") && !new File(dir, uri).isFile()) complete = false;
                pending.append(line).append('\n');
                continue;
            }
            if (!complete || !new File(dir, line).isFile() || seconds + segment > maxSeconds + 0.001) break;
            seconds += segment;
            segment = 0;
            kept.append(pending).append(line).append('\n');
            pending.setLength(0);
        }
        if (out != null) {
            try (FileOutputStream o = new FileOutputStream(out)) {
                o.write((kept + "#EXT-X-ENDLIST\n").getBytes(StandardCharsets.UTF_8));
            }
        }
        return seconds;
    }
}
