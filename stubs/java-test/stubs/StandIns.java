/*
 * Starts the stand-ins (stubs/WebStandIn, stubs/DhtStandIn) once per test JVM, before the first
 * test: surefire names it as a JUnit listener. The media they serve are made here with ffmpeg under
 * target/stubs/media: a few seconds of test pattern as an mp4, and the same cut into HLS segments
 * in two variants, with an audio-only rendition and subtitles.
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public final class StandIns extends RunListener {

    public static WebStandIn web;
    public static DhtStandIn dht;

    @Override
    public void testRunStarted(Description description) throws Exception {
        start();
    }

    /** Runs the given test classes with the stand-ins up, outside Maven. */
    public static void main(String[] args) throws Exception {
        start();
        org.junit.runner.JUnitCore core = new org.junit.runner.JUnitCore();
        core.addListener(new org.junit.internal.TextListener(System.out));
        Class<?>[] classes = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) classes[i] = Class.forName(args[i]);
        System.exit(core.run(classes).wasSuccessful() ? 0 : 1);
    }

    public static synchronized void start() throws Exception {
        if (web != null) return;
        File base = new File("target/stubs");
        File media = new File(base, "media");
        makeMedia(media);
        web = new WebStandIn(new File("stubs/data/catalog.json"), media);
        dht = new DhtStandIn();
        try {
            web.start(new File(base, "server.p12"), 443);
            dht.start(6881);
        } catch (java.net.BindException e) {
            // another test run on this machine holds the ports: its stand-ins answer for this one too
            System.err.println("stand-ins: ports in use, using the stand-ins already running");
        }
        Runtime.getRuntime().addShutdownHook(new Thread(() -> { web.stop(); dht.stop(); }));
    }

    static void makeMedia(File dir) throws IOException, InterruptedException {
        if (new File(dir, "hls/master.m3u8").isFile()) return;
        new File(dir, "hls/360").mkdirs();
        new File(dir, "hls/180").mkdirs();
        new File(dir, "hls/audio").mkdirs();
        ffmpeg(dir, "-f", "lavfi", "-i", "testsrc=size=640x360:rate=24", "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=44100",
                "-t", "6", "-c:v", "libx264", "-preset", "ultrafast", "-g", "48", "-pix_fmt", "yuv420p",
                "-c:a", "aac", "-b:a", "64k", "-shortest", "clip.mp4");
        ffmpeg(dir, "-i", "clip.mp4", "-c", "copy", "-f", "hls", "-hls_time", "2", "-hls_playlist_type", "vod",
                "-hls_segment_filename", "hls/360/s%d.ts", "hls/360/index.m3u8");
        ffmpeg(dir, "-i", "clip.mp4", "-vf", "scale=320:180", "-c:v", "libx264", "-preset", "ultrafast", "-g", "48",
                "-c:a", "copy", "-f", "hls", "-hls_time", "2", "-hls_playlist_type", "vod",
                "-hls_segment_filename", "hls/180/s%d.ts", "hls/180/index.m3u8");
        ffmpeg(dir, "-i", "clip.mp4", "-vn", "-c:a", "copy", "-f", "hls", "-hls_time", "2", "-hls_playlist_type", "vod",
                "-hls_segment_filename", "hls/audio/s%d.ts", "hls/audio/index.m3u8");
        StringBuilder vtt = new StringBuilder("WEBVTT\n\n"), srt = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            vtt.append(String.format("00:00:%02d.000 --> 00:00:%02d.500\nLine %d\n\n", i * 2, i * 2 + 1, i + 1));
            srt.append(String.format("%d\n00:00:%02d,000 --> 00:00:%02d,500\nLine %d\n\n", i + 1, i * 2, i * 2 + 1, i + 1));
        }
        Files.write(new File(dir, "en.vtt").toPath(), vtt.toString().getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "en.srt").toPath(), srt.toString().getBytes(StandardCharsets.UTF_8));
        String master = "#EXTM3U\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"Hindi\",LANGUAGE=\"hi\",DEFAULT=YES,URI=\"audio/index.m3u8\"\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=900000,RESOLUTION=640x360,CODECS=\"avc1.42c01e,mp4a.40.2\",AUDIO=\"aud\"\n360/index.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=400000,RESOLUTION=320x180,CODECS=\"avc1.42c00d,mp4a.40.2\",AUDIO=\"aud\"\n180/index.m3u8\n";
        Files.write(new File(dir, "hls/master.m3u8").toPath(), master.getBytes(StandardCharsets.UTF_8));
    }

    private static void ffmpeg(File dir, String... args) throws IOException, InterruptedException {
        String[] cmd = new String[args.length + 4];
        cmd[0] = "ffmpeg"; cmd[1] = "-v"; cmd[2] = "error"; cmd[3] = "-y";
        System.arraycopy(args, 0, cmd, 4, args.length);
        Process p = new ProcessBuilder(cmd).directory(dir).inheritIO().start();
        if (p.waitFor() != 0) throw new IOException("ffmpeg failed: " + String.join(" ", args));
    }
}
