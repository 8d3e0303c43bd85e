/*
 * Runs the real download engine against an HTTP server inside the test process, on a loopback port
 * that the app's player base is pointed at. setUp starts a fresh server and resets the static
 * caches and index flags of DownloadUtils and DownloadIndex, so no state carries over; tearDown
 * stops the server and clears DlService.running. Each test saves one DownloadItem in the index
 * with queue, then drives DownloadUtils.runDownload with a service from service(), either inline
 * or on a second thread while the main looper is pumped. The server answers stream lookups with
 * "pending" and "found" in turn, serves HLS playlists of six ten-second segments each, and honours
 * range requests on a fixed mp4 body.
 */
package app.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import online.bravoza.app.DlService;
import online.bravoza.app.DownloadsActivity;

/** The download engine against a local stream server: HLS and mp4, progress, pause and resume. */
@RunWith(RobolectricTestRunner.class)
public class DownloadEngineTest {
    Server server;
    Context ctx;

    /** A small stream server: token, lookup, an HLS title with separate audio, and an mp4 file. */
    public static final class Server {
        public final HttpServer http;
        public final String base;
        /**
         * segmentHits counts .ts requests, so the resume test can measure how many segments were
         * fetched again. lookups makes /api/stream alternate its answers.
         */
        public final AtomicInteger segmentHits = new AtomicInteger(), lookups = new AtomicInteger();
        /**
         * This is volatile because the test thread changes it while the server's pool threads read
         * it.
         */
        public volatile long segmentDelayMs;
        public static final byte[] MP4 = new byte[300_000];

        static {
            // Consecutive bytes always differ, because each step adds 31 or 32 and never a
            // multiple of 256. A part written at the wrong offset therefore fails the
            // byte-for-byte comparison.
            for (int i = 0; i < MP4.length; i++) MP4[i] = (byte) (i * 31 + i / 7);
        }

        public Server() throws Exception {
            // Port 0 lets the system pick a free port; base reads back the port that was actually
            // bound.
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            base = "http://127.0.0.1:" + http.getAddress().getPort();
            // With a pool, several delayed segment requests are served at once. The default
            // executor handles exchanges one at a time on the dispatcher thread.
            http.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(8));
            http.createContext("/", this::handle);
            http.start();
        }

        void handle(HttpExchange x) throws java.io.IOException {
            String p = x.getRequestURI().getPath();
            if (p.equals("/api/token")) {
                send(x, 200, "application/json", "{\"token\":\"tok\",\"s\":\"seg\"}");
            } else if (p.equals("/api/stream")) {
                // The first answer is still searching, with progress.
                if (lookups.getAndIncrement() % 2 == 0) {
                    send(x, 200, "application/json", "{\"pending\":true,\"progress\":{\"checked\":1,\"total\":2}}");
                    return;
                }
                // Alpha is HLS with Hindi audio, heights 720 and 480 and an English subtitle. Beta
                // is an mp4 with English audio at 480, and the original language is "en".
                send(x, 200, "application/json", "{\"origLang\":\"en\",\"servers\":["
                        + "{\"name\":\"Alpha\",\"src\":\"" + base + "/hls/master.m3u8\",\"type\":\"hls\","
                        + "\"meta\":{\"audio\":[{\"lang\":\"hi\",\"name\":\"Hindi\"}],\"heights\":[720,480]},"
                        + "\"subtitles\":[{\"label\":\"English\",\"lang\":\"en\",\"url\":\"" + base + "/sub.vtt\"}]},"
                        + "{\"name\":\"Beta\",\"src\":\"" + base + "/movie.mp4\",\"type\":\"mp4\","
                        + "\"meta\":{\"audio\":[{\"lang\":\"en\",\"name\":\"English\"}],\"heights\":[480]}}]}");
            } else if (p.equals("/hls/master.m3u8")) {
                send(x, 200, "application/vnd.apple.mpegurl", "#EXTM3U\n"
                        + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",LANGUAGE=\"hi\",NAME=\"Hindi\",DEFAULT=YES,URI=\"a_hi.m3u8\"\n"
                        + "#EXT-X-STREAM-INF:BANDWIDTH=2000000,RESOLUTION=1280x720,CODECS=\"avc1.64001f,mp4a.40.2\",AUDIO=\"aud\"\n"
                        + "v720.m3u8\n"
                        + "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=854x480,AUDIO=\"aud\"\n"
                        + "v480.m3u8\n");
            } else if (p.matches("/hls/(v720|v480|a_hi)\\.m3u8")) {
                // This strips the 5-character "/hls/" and the 5-character ".m3u8", so
                // "/hls/v480.m3u8" gives "v480".
                String name = p.substring(5, p.length() - 5);
                StringBuilder b = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXT-X-PLAYLIST-TYPE:VOD\n");
                // Six 10-second segments make 60 s per playlist. One video variant plus the Hindi
                // audio gives the 12 segments and the 60000 duration the HLS test expects.
                for (int i = 0; i < 6; i++) b.append("#EXTINF:10.0,\n").append(name).append('_').append(i).append(".ts\n");
                send(x, 200, "application/vnd.apple.mpegurl", b.append("#EXT-X-ENDLIST\n").toString());
            } else if (p.startsWith("/hls/") && p.endsWith(".ts")) {
                segmentHits.incrementAndGet();
                try {
                    // The delay keeps the download running long enough for a test to sample
                    // progress or pause it part of the way through.
                    Thread.sleep(segmentDelayMs);
                } catch (InterruptedException ignored) {
                }
                byte[] body = new byte[20_000];
                // Each segment is 20000 bytes filled with one value, the length of its path.
                java.util.Arrays.fill(body, (byte) p.length());
                send(x, 200, "video/mp2t", body);
            } else if (p.equals("/sub.vtt")) {
                send(x, 200, "text/vtt", "WEBVTT\n\n00:00.000 --> 00:01.000\nHello\n");
            } else if (p.equals("/movie.mp4")) {
                String range = x.getRequestHeaders().getFirst("Range");
                if (range == null) {
                    send(x, 200, "video/mp4", MP4);
                    return;
                }
                // substring(6) drops "bytes=". An open range such as "bytes=100-" splits into one
                // element, so it runs to the last byte; a larger end is clamped to the body
                // length.
                String[] r = range.substring(6).split("-");
                int from = Integer.parseInt(r[0]), to = r.length > 1 ? Math.min(Integer.parseInt(r[1]), MP4.length - 1) : MP4.length - 1;
                x.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + MP4.length);
                send(x, 206, "video/mp4", java.util.Arrays.copyOfRange(MP4, from, to + 1));
            } else {
                send(x, 404, "text/plain", "no");
            }
        }

        static void send(HttpExchange x, int code, String type, String body) throws java.io.IOException {
            send(x, code, type, body.getBytes(StandardCharsets.UTF_8));
        }

        static void send(HttpExchange x, int code, String type, byte[] body) throws java.io.IOException {
            x.getResponseHeaders().add("Content-Type", type);
            x.sendResponseHeaders(code, body.length);
            try (OutputStream o = x.getResponseBody()) {
                o.write(body);
            }
        }

        /** Points the app's player base (the "cm" setting "player") here. */
        public void use(Context ctx) {
            // commit writes synchronously, so the setting is already in place when the download
            // starts.
            ctx.getSharedPreferences("cm", 0).edit().putString("player", base).commit();
        }
    }

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        server = new Server();
        server.use(ctx);
        // These are static state: clearing them and setting loaded back to false makes the next
        // loadIndex read the saved index again instead of keeping the previous test's items.
        DownloadUtils.speedCache.clear();
        DownloadIndex.items.clear();
        DownloadIndex.loaded = false;
        DownloadIndex.scheduled = false;
    }

    @After
    public void tearDown() {
        // service() set this flag, so clearing it here keeps it from carrying into the next test.
        server.http.stop(0);
        DlService.running = false;
    }

    static DownloadItem queue(Context ctx, String kind, int id, String lang, int height, String server) {
        DownloadItem d = new DownloadItem();
        d.itemId = DownloadIndex.itemKey(kind, id, 0, 0);
        d.kind = kind;
        d.tmdbId = id;
        d.title = "Test title";
        d.language = lang;
        d.height = height;
        d.server = server;
        // The item is added under DownloadIndex's class monitor, the one its static synchronized
        // methods use. Loading first keeps the saved entries, and saving makes the item visible to
        // runDownload and findById.
        synchronized (DownloadIndex.class) {
            DownloadIndex.loadIndex(ctx);
            DownloadIndex.items.add(d);
            DownloadIndex.saveIndex(ctx);
        }
        return d;
    }

    static DlService service() {
        DlService.running = true;
        return Robolectric.buildService(DlService.class).create().get();
    }

    @Test
    public void hlsDownloadWritesLocalPlaylistsSegmentsAndSubtitles() throws Exception {
        // An empty server name leaves the choice of server to the engine, which the test expects
        // to be Alpha.
        DownloadItem d = queue(ctx, "movie", 11, "hi", 480, "");
        AtomicInteger notices = new AtomicInteger();
        DownloadIndex.listeners.add(notices::incrementAndGet);
        // At 600 ms per segment, the polling loop below has time to see progress strictly between
        // 0 and 1.
        server.segmentDelayMs = 600;
        float[] seen = new float[1];
        DlService svc = service();
        // The download runs on its own thread because this thread has to keep advancing
        // Robolectric's main looper, so that work the engine posts to the main thread actually
        // runs.
        Thread t = new Thread(() -> DownloadUtils.runDownload(svc, d));
        t.start();
        while (t.isAlive()) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            float p = d.getProgress();
            if (p > 0 && p < 1) seen[0] = p;
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // d.error is passed as the assertion message, so a failure shows the engine's own error
        // text.
        assertEquals(d.error, 4, d.state);
        assertTrue("progress was seen between 0 and 1", seen[0] > 0);
        assertTrue(notices.get() > 0);
        assertEquals("Alpha", d.server);
        assertEquals(480, d.gotHeight);
        assertEquals("Hindi", d.audio);
        // sourceUrl is the name of the local file inside the item's folder, not a remote URL.
        assertEquals("master.m3u8", d.sourceUrl);
        assertEquals(12, d.segmentsTotal);
        assertEquals(60000, d.duration);
        File dir = DownloadIndex.itemFile(ctx, d);
        String master = core.HlsFiles.read(new File(dir, "master.m3u8"));
        // The local master playlist is expected to point at the renamed local files a.m3u8 and
        // v.m3u8.
        assertTrue(master.contains("URI=\"a.m3u8\"") && master.contains("\nv.m3u8"));
        // Every URI line of the local video playlist must name a file that is on disk.
        for (String line : core.HlsFiles.read(new File(dir, "v.m3u8")).split("\n")) {
            if (!line.startsWith("#")) assertTrue(line, new File(dir, line).isFile());
        }
        // A MediaItem built from minimal cached JSON, holding only id and kind, is expected to
        // find this download as ready.
        assertEquals(d, DownloadIndex.findReady(ctx, MediaItem.fromCache(new org.json.JSONObject("{\"id\":11,\"k\":\"movie\"}")), 0, 0));
        assertEquals("sub0.vtt", d.subFiles.getJSONObject(0).getString("file"));
        assertTrue(new File(dir, "sub0.vtt").isFile());
        assertEquals(60.0, DownloadUtils.estimateHlsDuration(ctx, d), 0.01);
        assertFalse(DownloadUtils.activeTitles.contains(d.itemId));
    }

    @Test
    public void mp4DownloadFetchesRangedPartsIntoOneFile() throws Exception {
        // "orig" asks for the original language ("en"), and the test expects Beta, the server
        // whose audio is English.
        DownloadItem d = queue(ctx, "movie", 12, "orig", 0, "");
        DownloadUtils.runDownload(service(), d);
        assertEquals(d.error, 4, d.state);
        assertEquals("mp4", d.type);
        assertEquals("Beta", d.server);
        File file = new File(DownloadIndex.itemFile(ctx, d), d.sourceUrl);
        // The file assembled from ranged parts must equal the server's body byte for byte.
        assertArrayEquals(Server.MP4, Files.readAllBytes(file.toPath()));
        assertEquals(300_000, d.parts.getJSONArray(0).getLong(2));
    }

    @Test
    public void pausedDownloadResumesWithoutFetchingSegmentsAgain() throws Exception {
        // The server is pinned to Alpha at 720, and each segment is slowed to one second so the
        // pause lands part of the way through.
        DownloadItem d = queue(ctx, "movie", 13, "hi", 720, "Alpha");
        server.segmentDelayMs = 1000;
        DlService svc = service();
        Thread t = new Thread(() -> DownloadUtils.runDownload(svc, d));
        t.start();
        while (d.segmentsDone < 3 && t.isAlive()) Thread.sleep(20);
        DownloadIndex.requeue(ctx, d.itemId);
        t.join(20000);
        assertEquals(2, d.state);
        int before = d.segmentsDone;
        assertTrue(before > 0 && before < 12);
        int hits = server.segmentHits.get();
        // Resume: the row's button puts it back in the queue.
        DownloadsActivity screen = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
        // The test presses the row's action (DownloadActionListener kind 3) with a null view and
        // expects the item back at state 0.
        new DownloadActionListener(screen, d, 3).onClick(null);
        assertEquals(0, d.state);
        server.segmentDelayMs = 0;
        DownloadUtils.runDownload(service(), d);
        assertEquals(4, d.state);
        // The rerun may fetch the missing segments plus at most four more, so segments already on
        // disk are not downloaded a second time.
        assertTrue(server.segmentHits.get() - hits <= 12 - before + 4);
    }

    @Test
    public void unknownLanguageFailsWithAMessage() throws Exception {
        // No server offers "fr", so the test expects state 3, an error that mentions the language,
        // and the item still listed in the index.
        DownloadItem d = queue(ctx, "movie", 14, "fr", 720, "");
        DownloadUtils.runDownload(service(), d);
        assertEquals(3, d.state);
        assertTrue(d.error, d.error.contains("language"));
        assertNotNull(DownloadIndex.findById(ctx, d.itemId));
    }
}
