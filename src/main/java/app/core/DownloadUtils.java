/*
 * The download engine and the HLS helpers it shares with SpeedProber. runDownload runs one queued
 * DownloadItem on DlService's worker thread: it waits for a usable network, asks the stream server
 * for the copy the user picked (same server and audio language), then fetches an HLS title segment
 * by segment through several DownloadWorkers on one queue, or an mp4 title in ranged parts through
 * SegmentDownloaders, while StatsMonitor keeps the counters and the stall flag. Files go to
 * DownloadIndex.itemFile: v.m3u8 (and a.m3u8 plus master.m3u8 when the audio is separate) with the
 * segments under v/ and a/, or video.mp4, plus subtitles and poster.jpg. sourceUrl is the file the
 * player opens.
 */
package app.core;

import android.content.Context;
import android.os.SystemClock;

import com.bumptech.glide.e_2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.task.PlaylistParseResult;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import online.bravoza.app.App;
import online.bravoza.app.DlService;
import online.bravoza.app.PlayerActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static; activeTitles and speedCache are the only shared state and both are
 * concurrent collections, since several threads read and change them.
 */
public final class DownloadUtils {
    public static final OkHttpClient httpClient = App.httpClient;
    /** Item ids whose files the engine is writing; TaskRunner 11 waits for an id to leave. */
    public static final Set<String> activeTitles = ConcurrentHashMap.newKeySet();
    /** Measured speed in bytes/s per copy URL, from the sheet's server test. */
    public static final ConcurrentHashMap<String, Long> speedCache = new ConcurrentHashMap<>();
    /**
     * Matches NAME=value pairs where the value is either a quoted string, which may hold commas,
     * or a run up to the next comma; for example BANDWIDTH=800000,CODECS="avc1,mp4a" yields two
     * pairs.
     */
    public static final Pattern ATTRIBUTE = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");

    /** Sleeps up to ms, returning early once the item is cancelled. */
    public static void waitUnlessStopped(DownloadItem d, long ms) {
        // elapsedRealtime keeps counting across wall-clock changes, so a clock change cannot
        // shorten or stretch the wait.
        long end = SystemClock.elapsedRealtime() + ms;
        while (!d.cancelled) {
            long left = end - SystemClock.elapsedRealtime();
            if (left <= 0) return;
            try {
                // Sleeping in slices of at most 100 ms means a cancel is noticed within about 100
                // ms.
                Thread.sleep(Math.min(left, 100L));
            } catch (InterruptedException e) {
                // An interrupt ends the wait at once.
                return;
            }
        }
    }

    /** The height label of a frame size, as the player shows it. */
    public static int snapResolution(int width, int height) {
        // Delegating keeps download labels and player labels on the same scale.
        return PlayerActivity.standardHeight(width, height);
    }

    /** A language code, or "orig" when none can be read. */
    public static String langCode(String name) {
        // The same text is passed as both arguments of detectLanguageCode.
        String code = LanguageCodes.detectLanguageCode(name, name);
        return code.isEmpty() ? "orig" : code;
    }

    /** The audio language tags of a copy; the original language (origName) is "orig". */
    public static ArrayList<String> audioLanguages(SourceConfig src, String origName) {
        // Duplicates are dropped while first-seen order is kept; for urls ["en", "fr", "en"] with
        // origName "fr" the result is ["en", "orig"].
        ArrayList<String> out = new ArrayList<>();
        for (Object o : src.urls) {
            String tag = (String) o;
            if (tag.equals(origName)) tag = "orig";
            if (!out.contains(tag)) out.add(tag);
        }
        // A copy with no audio list still counts as having the original language.
        if (out.isEmpty()) out.add("orig");
        return out;
    }

    /**
     * Asks the stream server for a title's copies, polling while it is still searching; each
     * progress object goes to filter, and a false answer ends the search with null. On failure url
     * holds the error code and imagePath the server's message.
     */
    public static SelectionState findSources(String kind, int id, int season, int episode,
                                             JsonFilter filter) throws InterruptedException {
        SelectionState r = new SelectionState();
        // An empty token label means no token is available, and no request is made.
        SourceInfo token = StreamApi.playerToken(false);
        HttpResult resp = token.label.isEmpty() ? null
                : StreamApi.streamRequest(kind, id, Math.max(1, season), Math.max(1, episode), token.label);
        // A 401 clears the stored token and the request is tried once more with a fresh one; a
        // second failure falls through to the error branches below.
        if (resp != null && resp.statusCode == 401) {
            StreamApi.clearToken();
            token = StreamApi.playerToken(false);
            resp = token.label.isEmpty() ? null
                    : StreamApi.streamRequest(kind, id, Math.max(1, season), Math.max(1, episode), token.label);
        }
        if (resp == null) {
            // Without any response, the error code comes from the token's path, "server" when that
            // is empty.
            r.url = token.path.isEmpty() ? "server" : token.path;
            r.imagePath = token.extra;
            return r;
        }
        JSONObject j = StreamApi.parseJsonOrEmpty(resp.message);
        long start = System.currentTimeMillis();
        // The server is asked again every second while it answers pending; past 240 s the result
        // carries the code "pending", and a filter that rejects a progress object makes the method
        // return null.
        while (resp.isSuccess() && j.optBoolean("pending")) {
            if (filter != null && !filter.accept(j.optJSONObject("progress"))) return null;
            if (System.currentTimeMillis() - start > 240000L) {
                r.url = "pending";
                return r;
            }
            Thread.sleep(1000L);
            resp = StreamApi.streamRequest(kind, id, Math.max(1, season), Math.max(1, episode), token.label);
            j = StreamApi.parseJsonOrEmpty(resp.message);
        }
        if (!resp.isSuccess() || !j.optString("error").isEmpty()) {
            // A status code of 0 is reported as "offline"; otherwise the server's error string, or
            // "server" when there is none.
            r.url = resp.statusCode == 0 ? "offline" : j.optString("error", "server");
            r.imagePath = j.optString("message");
            return r;
        }
        String orig = langCode(j.optString("origLang"));
        // name holds the original language code, or "" when it cannot be read.
        r.name = "orig".equals(orig) ? "" : orig;
        r.selected = j.optBoolean("partial");
        JSONArray servers = j.optJSONArray("servers");
        for (int i = 0; servers != null && i < servers.length(); i++) {
            JSONObject srv = servers.optJSONObject(i);
            // Only HLS and mp4 copies can be saved.
            if (srv == null || srv.optString("src").isEmpty() || "dash".equals(srv.optString("type"))) continue;
            SourceConfig c = new SourceConfig();
            c.name = srv.optString("name");
            c.type = srv.optString("type", "hls");
            // Source URLs may be relative, so they are resolved through StreamApi.
            c.url = StreamApi.resolveUrl(srv.optString("src"));
            c.index = i;
            JSONObject meta = srv.optJSONObject("meta");
            JSONArray audio = meta == null ? null : meta.optJSONArray("audio");
            for (int k = 0; audio != null && k < audio.length(); k++) {
                JSONObject a = audio.optJSONObject(k);
                String code = a == null ? "" : LanguageCodes.detectLanguageCode(a.optString("lang"), a.optString("name"));
                // Each audio track becomes a language tag, "orig" when none can be read;
                // audioLanguages reads this list.
                c.urls.add(code.isEmpty() ? "orig" : code);
            }
            JSONArray heights = meta == null ? null : meta.optJSONArray("heights");
            for (int k = 0; heights != null && k < heights.length(); k++) c.bitrates.add(heights.optInt(k));
            JSONArray subs = srv.optJSONArray("subtitles");
            for (int k = 0; subs != null && k < subs.length(); k++) {
                JSONObject s = subs.optJSONObject(k);
                if (s != null && !s.optString("url").isEmpty()) {
                    // Each subtitle is stored as {label, lang, url}; addExtras reads them by these
                    // positions.
                    c.headers.add(new String[]{s.optString("label"), s.optString("lang"), StreamApi.resolveUrl(s.optString("url"))});
                }
            }
            r.items.add(c);
        }
        // An empty url means success, which pickSource checks before looking at the items.
        if (r.items.isEmpty()) r.url = "unavailable";
        return r;
    }

    /** Download speed of a copy in bytes/s: up to 1.5 MB of its first segment (or file) in 5 s. */
    public static long measureSpeed(SourceConfig src, int prefHeight) throws IOException {
        Long known = speedCache.get(src.url);
        // A positive cached speed skips the network test.
        if (known != null && known > 0) return known;
        String url = src.url;
        if ("hls".equals(src.type)) {
            String text = fetchText(url);
            PlaylistParseResult p = parseMasterPlaylist(text, url);
            // For a master playlist, the variant for prefHeight is fetched and its first segment
            // is tested instead.
            if (!p.isMedia) {
                CachedLink v = pickVariant(prefHeight, (ArrayList<CachedLink>) p.items);
                if (v == null) return 0;
                url = v.title;
                text = fetchText(url);
            }
            String first = null;
            for (String line : splitLines(text)) {
                line = line.trim();
                // The first line that is neither blank nor a tag is the first segment.
                if (!line.isEmpty() && !line.startsWith("#")) {
                    first = resolveUrl(url, line);
                    break;
                }
            }
            if (first == null) return 0;
            url = first;
        }
        // The Range header asks for 1.5 MB; a server that sends more is still cut off by the read
        // loop.
        Request request = new Request.Builder().url(url).header("Range", "bytes=0-1499999").build();
        long start = SystemClock.elapsedRealtime();
        long got = 0;
        // newBuilder derives a client with an 8 s whole-call limit that shares the app client's
        // connection pool.
        try (Response r = httpClient.newBuilder().callTimeout(8, TimeUnit.SECONDS).build().newCall(request).execute()) {
            if (!r.isSuccessful() || r.body() == null) return 0;
            InputStream in = r.body().byteStream();
            byte[] buf = new byte[65536];
            int n;
            while (got < 1500000 && SystemClock.elapsedRealtime() - start < 5000 && (n = in.read(buf)) > 0) got += n;
        }
        // Bytes per millisecond are scaled to bytes per second, so 1,500,000 bytes in 2,000 ms
        // gives 750,000; Math.max avoids dividing by zero.
        return got * 1000 / Math.max(1, SystemClock.elapsedRealtime() - start);
    }

    public static String fetchText(String url) throws IOException {
        try (Response r = httpClient.newCall(new Request.Builder().url(url).build()).execute()) {
            // Any non-2xx answer becomes an IOException carrying the code.
            if (!r.isSuccessful() || r.body() == null) throw new IOException("HTTP " + r.code());
            return r.body().string();
        }
    }

    public static String[] splitLines(String text) {
        // Splits on both CRLF and LF endings.
        return text.split("\r?\n");
    }

    /** The attributes of a playlist tag line, quotes removed. */
    public static HashMap<String, String> parseAttributes(String line) {
        HashMap<String, String> out = new HashMap<>();
        if (line == null) return out;
        Matcher m = ATTRIBUTE.matcher(line);
        // Matching starts after the first colon so the tag name itself is not read as an
        // attribute; without a colon indexOf gives -1 and the whole line is searched.
        m.region(line.indexOf(':') + 1, line.length());
        while (m.find()) {
            String value = m.group(2);
            // A quoted value loses its quote marks.
            if (value.startsWith("\"")) value = value.substring(1, value.length() - 1);
            out.put(m.group(1), value);
        }
        return out;
    }

    public static String resolveUrl(String base, String ref) {
        HttpUrl b = HttpUrl.parse(base);
        HttpUrl r = b == null ? null : b.resolve(ref.trim());
        // When the base or the reference cannot be parsed, the trimmed reference is returned as it
        // is.
        return r == null ? ref.trim() : r.toString();
    }

    /**
     * A master playlist's variants (key = the tag line, title = the URL, savedAt = BANDWIDTH,
     * quality/retries = width/height), or isMedia for a media playlist.
     */
    public static PlaylistParseResult parseMasterPlaylist(String text, String url) {
        PlaylistParseResult result = new PlaylistParseResult();
        String[] lines = splitLines(text);
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            // Any #EXTINF line marks the text as a media playlist.
            if (line.startsWith("#EXTINF")) result.isMedia = true;
            if (!line.startsWith("#EXT-X-STREAM-INF")) continue;
            int j = i + 1;
            while (j < lines.length && (lines[j].trim().isEmpty() || lines[j].trim().startsWith("#"))) j++;
            if (j >= lines.length) break;
            HashMap<String, String> a = parseAttributes(line);
            CachedLink v = new CachedLink();
            v.key = line;
            v.title = resolveUrl(url, lines[j]);
            v.savedAt = SpeedProber.parseLongOrZero(a.get("BANDWIDTH"));
            String res = a.get("RESOLUTION");
            int x = res == null ? -1 : res.indexOf('x');
            // RESOLUTION "1920x1080" gives quality 1920 and retries 1080; the value is ignored
            // when nothing stands before the x.
            if (x > 0) {
                v.quality = (int) SpeedProber.parseLongOrZero(res.substring(0, x));
                v.retries = (int) SpeedProber.parseLongOrZero(res.substring(x + 1));
            }
            result.items.add(v);
            // Jumping to the URI line keeps it from being read again.
            i = j;
        }
        // Text with no variants is treated as a media playlist.
        if (result.items.isEmpty()) result.isMedia = true;
        return result;
    }

    /**
     * The variant for a height: the highest at or below it, else the lowest above it; on equal
     * heights the higher bandwidth.
     */
    public static CachedLink pickVariant(int height, ArrayList<CachedLink> variants) {
        CachedLink best = null;
        int bestH = 0;
        for (CachedLink v : variants) {
            int h = snapResolution(v.quality, v.retries);
            // For a target of 720 with variants 480, 1080, 720 in that order: 480 is taken first;
            // 1080 is above the target while 480 is not, so it is passed over; 720 is at or below
            // the target and taller than 480, so it wins. With a target of 360, 480 stays because
            // 1080 is not lower.
            boolean better = best == null
                    || (h == bestH ? v.savedAt > best.savedAt
                    : h <= height ? bestH > height || h > bestH
                    : bestH > height && h < bestH);
            if (better) {
                best = v;
                bestH = h;
            }
        }
        return best;
    }

    /** Seconds of media at the start of an HLS download that are already on disk. */
    public static double estimateHlsDuration(Context ctx, DownloadItem d) {
        // Only HLS items can be played while partly on disk; mp4 gives 0.
        if (!"hls".equals(d.type)) return 0;
        File dir = DownloadIndex.itemFile(ctx, d);
        File video = new File(dir, "v.m3u8"), audio = new File(dir, "a.m3u8");
        try {
            if (!video.isFile()) return 0;
            // The seconds come from HlsFiles.trim on each playlist; with separate audio the
            // smaller of the two is used, since playback needs both tracks. DownloadActionListener
            // waits for 60 of them.
            double seconds = core.HlsFiles.trim(dir, video, null, Double.MAX_VALUE);
            return audio.isFile() ? Math.min(seconds, core.HlsFiles.trim(dir, audio, null, Double.MAX_VALUE)) : seconds;
        } catch (IOException e) {
            return 0;
        }
    }

    /** Runs one download to its end: done (4), back in the queue (0), failed (3) or stopped. */
    public static void runDownload(DlService svc, DownloadItem d) {
        Context ctx = svc;
        d.cancelled = false;
        d.paused = false;
        // The id is added before the try, so the finally always removes it, even on the early
        // returns.
        activeTitles.add(d.itemId);
        try {
            // Wait for a network, and for Wi-Fi when the user asked for Wi-Fi only.
            while (true) {
                // A cancel or a stopped service leaves the item's state as it is; the finally
                // still clears the live fields.
                if (d.cancelled || !DlService.running) return;
                boolean wifiWait = DownloadIndex.isWifiOnly() && e_2.o(ctx);
                if (!wifiWait && e_2.q(ctx)) break;
                String status = wifiWait ? "Waiting for Wi-Fi…" : "Reconnecting…";
                // The notification is refreshed only when the text changes, not on every 2 s pass.
                if (!status.equals(d.statusText)) {
                    d.statusText = status;
                    DownloadIndex.scheduleNotify();
                }
                waitUnlessStopped(d, 2000L);
            }
            // State 1 is saved before any network work, so the index shows the item as running.
            d.state = 1;
            d.error = "";
            d.statusText = "Preparing…";
            DownloadIndex.saveIndex(ctx);
            DownloadIndex.scheduleNotify();
            File dir = DownloadIndex.itemFile(ctx, d);
            dir.mkdirs();
            int result;
            String error = "";
            try {
                SourceConfig src = pickSource(d);
                ConcurrentLinkedQueue<DownloadInfo> queue = new ConcurrentLinkedQueue<>();
                addExtras(d, src, dir, queue);
                d.statusText = "";
                // Result codes: 0 finished, 1 back in the queue, 2 failed, 3 stopped.
                result = "mp4".equals(src.type) ? downloadMp4(ctx, d, src, dir, queue) : downloadHls(ctx, d, src, dir, queue);
                if (result == 2) error = "The server is too slow right now. Try again later.";
            } catch (Exception e) {
                // A cancel maps to 3; otherwise 2 when e_2.q(ctx) holds and 1 when it does not.
                result = d.cancelled ? 3 : e_2.q(ctx) ? 2 : 1;
                // Only SourceException messages are shown to the user; any other failure gets the
                // generic text below.
                error = e instanceof SourceException ? e.getMessage() : "";
            }
            if (result == 0) {
                d.state = 4;
                d.finishedAt = System.currentTimeMillis();
                // The final size is measured on disk, so it also counts the poster and subtitles.
                d.bytesDone = d.totalBytes = CacheCleaner.sizeOf(dir);
                d.segmentsDone = d.segmentsTotal;
            } else if (result == 1 || (result == 3 && d.paused)) {
                d.state = 0;
            } else if (result == 2) {
                d.state = 3;
                d.error = error.isEmpty() ? "Download stopped. Tap retry." : error;
            }
            DownloadIndex.saveIndex(ctx);
        } finally {
            // The live fields are cleared on every exit so the screen never shows a stale speed or
            // worker list.
            activeTitles.remove(d.itemId);
            d.statusText = "";
            d.speed = 0;
            d.lastTickTime = 0;
            d.lastSampleBytes = 0;
            d.activeKeys.clear();
            DownloadIndex.scheduleNotify();
        }
    }

    /** A failure whose message is shown to the user. */
    public static final class SourceException extends IOException {
        public SourceException(String message) { super(message); }
    }

    /** The copy for the item: its saved server when it still has the language, else the fastest. */
    public static SourceConfig pickSource(DownloadItem d) throws Exception {
        // No progress filter is passed, so the search runs until an answer or the 240 s limit.
        SelectionState r = findSources(d.kind, d.tmdbId, d.season, d.episode, null);
        // A non-empty url is an error code, which is turned into a message the user can act on.
        if (r == null || !r.url.isEmpty()) {
            String code = r == null ? "server" : r.url;
            throw new SourceException("offline".equals(code) || "server".equals(code) ? "Can't reach our server. Tap retry."
                    : "pending".equals(code) ? "Our servers are still looking for this title. Try again in a minute."
                    : "update_required".equals(code) ? "Update the app to download."
                    : "No server has this title right now. Try again later.");
        }
        SourceConfig pick = null;
        for (SourceConfig c : (ArrayList<SourceConfig>) r.items) {
            // When the item has a language, a copy without that audio tag is skipped.
            if (!d.language.isEmpty() && !audioLanguages(c, r.name).contains(d.language)) continue;
            // The server saved on the item wins at once, even when another copy was already
            // picked.
            if (c.name.equals(d.server)) return c;
            // A measured copy beats an unmeasured one and a faster measured copy beats a slower
            // one; among unmeasured copies the higher height tier wins. So a copy at 500,000 B/s
            // stays picked over any copy with no measurement.
            Long speed = speedCache.get(c.url), best = pick == null ? null : speedCache.get(pick.url);
            if (pick == null || (speed != null ? best == null || speed > best
                    : best == null && SpeedProber.heightTier(c.maxBitrate()) > SpeedProber.heightTier(pick.maxBitrate()))) {
                pick = c;
            }
        }
        if (pick == null) throw new SourceException("This language is no longer available. Download it again with another language.");
        // The choice is stored so later retries return to the same server.
        d.server = pick.name;
        return pick;
    }

    /** Queues the poster and, when wanted, the subtitles as optional files. */
    public static void addExtras(DownloadItem d, SourceConfig src, File dir, ConcurrentLinkedQueue<DownloadInfo> queue) {
        String poster = ApiClient.buildImageUrl("w185", d.posterUrl);
        // An empty poster URL skips the poster.
        if (!poster.isEmpty()) queue.add(info(new File(dir, "poster.jpg"), poster, false, true));
        JSONArray subs = new JSONArray();
        for (int i = 0; d.hasSubs && i < src.headers.size(); i++) {
            String[] s = (String[]) src.headers.get(i);
            // A URL containing ".srt" gives a name such as "sub0.srt"; any other gives "sub0.vtt".
            String name = "sub" + i + (s[2].toLowerCase(Locale.ROOT).contains(".srt") ? ".srt" : ".vtt");
            try {
                subs.put(new JSONObject().put("file", name).put("label", s[0]).put("lang", s[1]));
            } catch (Exception ignored) {
            }
            queue.add(info(new File(dir, name), s[2], false, true));
        }
        // subFiles is rebuilt on each run and stays empty when subtitles are not wanted.
        d.subFiles = subs;
    }

    /**
     * fileName carries the source URL, inProgress marks a media segment and failed marks an
     * optional file; downloadHls reads failed to let optional leftovers pass.
     */
    public static DownloadInfo info(File file, String url, boolean media, boolean optional) {
        DownloadInfo i = new DownloadInfo();
        i.file = file;
        i.fileName = url;
        i.inProgress = media;
        i.failed = optional;
        return i;
    }

    /** Writes a media playlist that points at local files, queueing the ones not on disk yet. */
    public static double localizePlaylist(String text, String url, File dir, String prefix,
                                          ConcurrentLinkedQueue<DownloadInfo> queue, int[] counts) throws IOException {
        // local maps each remote URL to one local name, so a URI listed twice is fetched once.
        HashMap<String, String> local = new HashMap<>();
        StringBuilder out = new StringBuilder();
        double seconds = 0;
        for (String raw : splitLines(text)) {
            String line = raw.trim();
            if (line.isEmpty()) continue;
            if (line.startsWith("#EXTINF:")) {
                // The #EXTINF durations add up to the playlist's length.
                seconds += parseSeconds(line);
            } else if (line.startsWith("#EXT-X-MAP") || line.startsWith("#EXT-X-KEY")) {
                // Init sections and keys are stored locally too; the line's quoted URI text is
                // swapped for the local name.
                String uri = parseAttributes(line).get("URI");
                if (uri != null) {
                    String name = localName(resolveUrl(url, uri), prefix, local, dir, queue, false, counts);
                    line = line.replace("URI=\"" + uri + "\"", "URI=\"" + name + "\"");
                }
            } else if (!line.startsWith("#")) {
                // Each segment line becomes its local path.
                line = localName(resolveUrl(url, line), prefix, local, dir, queue, true, counts);
            }
            out.append(line).append('\n');
        }
        // The result is written as prefix.m3u8, for example v.m3u8.
        writeText(new File(dir, prefix + ".m3u8"), out.toString());
        return seconds;
    }

    public static double parseSeconds(String extinf) {
        try {
            // "#EXTINF:" is eight characters, so "#EXTINF:6.006,Title" gives 6.006; an unreadable
            // value counts as 0.
            return Double.parseDouble(extinf.substring(8).split(",")[0].trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static String localName(String url, String prefix, HashMap<String, String> local, File dir,
                                   ConcurrentLinkedQueue<DownloadInfo> queue, boolean media, int[] counts) {
        String name = local.get(url);
        if (name != null) return name;
        HttpUrl u = HttpUrl.parse(url);
        String path = u == null ? url : u.encodedPath();
        int dot = path.lastIndexOf('.');
        // A short extension after the last slash is kept: "/seg/12.m4s" keeps ".m4s", while
        // "/seg/12" gets ".ts".
        String ext = dot > path.lastIndexOf('/') && path.length() - dot <= 5 ? path.substring(dot) : ".ts";
        // Names follow first appearance: v/00000.ts, v/00001.ts and so on, so a rerun over the
        // same playlist gives the same names.
        name = prefix + "/" + String.format(Locale.ROOT, "%05d", local.size()) + ext;
        local.put(url, name);
        File file = new File(dir, name);
        // counts[0] counts media segments and counts[1] those already on disk; only missing files
        // are queued, which lets a download resume.
        if (media) counts[0]++;
        if (file.isFile()) {
            if (media) counts[1]++;
        } else {
            queue.add(info(file, url, media, false));
        }
        return name;
    }

    public static void writeText(File file, String text) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The HLS path: variant and audio playlists, then the segments through four workers. */
    public static int downloadHls(Context ctx, DownloadItem d, SourceConfig src, File dir,
                                  ConcurrentLinkedQueue<DownloadInfo> queue) throws Exception {
        // A media playlist at src.url is used as the video playlist directly.
        String text = fetchText(src.url);
        String videoUrl = src.url, audioUrl = null, audioName = "";
        PlaylistParseResult master = parseMasterPlaylist(text, src.url);
        CachedLink variant = null;
        d.gotHeight = src.maxBitrate();
        if (!master.isMedia) {
            // Quality 0 means the best the server has.
            variant = pickVariant(d.height > 0 ? d.height : Integer.MAX_VALUE, (ArrayList<CachedLink>) master.items);
            videoUrl = variant.title;
            d.gotHeight = snapResolution(variant.quality, variant.retries);
            // The variant's AUDIO group names the renditions to look at below.
            String group = parseAttributes(variant.key).get("AUDIO");
            for (String raw : splitLines(text)) {
                HashMap<String, String> a = parseAttributes(raw.trim());
                if (group == null || !raw.trim().startsWith("#EXT-X-MEDIA") || !"AUDIO".equals(a.get("TYPE"))
                        || !group.equals(a.get("GROUP-ID")) || a.get("URI") == null) continue;
                String tag = langCode(a.get("LANGUAGE") == null ? a.get("NAME") : a.get("LANGUAGE"));
                boolean wanted = tag.equals(d.language) || ("orig".equals(d.language) && "YES".equals(a.get("DEFAULT")));
                // The first rendition of the group is kept as a fallback; one whose tag equals the
                // item's language, or the DEFAULT=YES one when the item wants "orig", replaces it
                // and ends the search.
                if (audioUrl == null || wanted) {
                    audioUrl = resolveUrl(src.url, a.get("URI"));
                    audioName = a.get("NAME") == null ? "" : a.get("NAME");
                    if (wanted) break;
                }
            }
            // From here text is the chosen variant's media playlist.
            text = fetchText(videoUrl);
        }
        int[] counts = new int[2];
        new File(dir, "v").mkdirs();
        // Only the video playlist sets the duration.
        double seconds = localizePlaylist(text, videoUrl, dir, "v", queue, counts);
        if (audioUrl != null) {
            new File(dir, "a").mkdirs();
            // The same counts array is passed, so audio segments add to the totals too.
            localizePlaylist(fetchText(audioUrl), audioUrl, dir, "a", queue, counts);
            d.audio = audioName;
            // audioUrl is set only in the master branch, where variant is always set.
            HashMap<String, String> va = parseAttributes(variant.key);
            // The local master points at v.m3u8 and at a.m3u8 under group "a"; quotes in the track
            // name are removed so the attribute stays well formed.
            writeText(new File(dir, "master.m3u8"), "#EXTM3U\n#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",NAME=\""
                    + audioName.replace("\"", "") + "\",DEFAULT=YES,AUTOSELECT=YES,URI=\"a.m3u8\"\n"
                    + "#EXT-X-STREAM-INF:BANDWIDTH=" + variant.savedAt
                    + (va.get("RESOLUTION") == null ? "" : ",RESOLUTION=" + va.get("RESOLUTION"))
                    + (va.get("CODECS") == null ? "" : ",CODECS=\"" + va.get("CODECS") + "\"")
                    + ",AUDIO=\"a\"\nv.m3u8\n");
        }
        d.sourceUrl = audioUrl != null ? "master.m3u8" : "v.m3u8";
        d.type = "hls";
        d.duration = Math.round(seconds * 1000);
        d.segmentsTotal = counts[0];
        d.segmentsDone = counts[1];
        d.totalBytes = 0;
        // BANDWIDTH is bits per second: 4,000,000 gives 500,000 bytes/s, so a 3,600 s title is
        // estimated at 1.8 GB.
        if (variant != null && variant.savedAt > 0) d.estimatedBytes = variant.savedAt / 8 * (long) seconds;
        DownloadIndex.saveIndex(ctx);
        AtomicBoolean failed = new AtomicBoolean(), paused = new AtomicBoolean(), stop = new AtomicBoolean(), stalled = new AtomicBoolean();
        // The byte counter starts at what is already on disk, so a resumed download keeps its
        // progress.
        AtomicLong bytes = new AtomicLong(CacheCleaner.sizeOf(dir));
        AtomicInteger done = new AtomicInteger(counts[1]);
        ArrayList<Thread> threads = new ArrayList<>();
        // Four workers share one queue and one set of flags.
        for (int i = 0; i < 4; i++) {
            threads.add(worker(d, "w" + i, new DownloadWorker(d, failed, paused, stop, queue, ctx, bytes, done)));
        }
        // watch blocks until every worker has ended.
        watch(ctx, d, threads, new StatsMonitor(d, done, bytes, System.currentTimeMillis(), ctx, new long[1], stalled), bytes, stalled, stop);
        // Order matters: cancel, then stall, then pause; a non-optional file left in the queue
        // means failure, while an optional poster or subtitle left behind does not.
        if (d.cancelled) return 3;
        if (stalled.get()) return 2;
        if (paused.get()) return 1;
        for (DownloadInfo left : queue) if (!left.failed) return 2;
        return failed.get() ? 2 : 0;
    }

    /** The mp4 path: up to four ranged parts of one file, resumed from item.parts. */
    public static int downloadMp4(Context ctx, DownloadItem d, SourceConfig src, File dir,
                                  ConcurrentLinkedQueue<DownloadInfo> queue) throws Exception {
        long length = -1;
        boolean ranged = false;
        // A one-byte Range probe: a 206 with "bytes 0-0/123456" gives length 123456 and allows
        // ranges; a plain success gives the body length, -1 when unknown; anything else throws.
        try (Response r = httpClient.newCall(new Request.Builder().url(src.url).header("Range", "bytes=0-0").build()).execute()) {
            String range = r.header("Content-Range");
            if (r.code() == 206 && range != null && range.contains("/")) {
                ranged = true;
                length = SpeedProber.parseLongOrZero(range.substring(range.indexOf('/') + 1));
            } else if (r.isSuccessful() && r.body() != null) {
                length = r.body().contentLength();
            } else {
                throw new IOException("HTTP " + r.code());
            }
        }
        SearchState request = new SearchState();
        request.url = src.url;
        // done here means the file may be split into ranges.
        request.done = ranged && length > 0;
        File file = new File(dir, "video.mp4");
        long written = 0;
        // The parts are planned under the item's lock, the same lock watch takes when it saves the
        // index.
        synchronized (d) {
            // Saved parts are reused only when ranges work, parts exist, the saved total equals
            // the new length and the file is still there; otherwise the plan is rebuilt and the
            // old file deleted.
            if (!request.done || d.parts.length() == 0 || d.totalBytes != length || !file.isFile()) {
                d.parts = new JSONArray();
                // One part per 8 MiB, from 1 to 4: 20 MiB gives 2 parts, 100 MiB gives 4.
                int n = request.done ? (int) Math.max(1, Math.min(4, length / (8L << 20))) : 1;
                for (int i = 0; i < n; i++) {
                    long lower = request.done ? length / n * i : 0;
                    // For length 100 and 4 parts: [0,24], [25,49], [50,74], [75,99], the last part
                    // taking any remainder; without ranges a single part covers [0, length-1], or
                    // [0,-1] when the length is unknown.
                    long upper = !request.done ? (length > 0 ? length - 1 : -1) : i == n - 1 ? length - 1 : length / n * (i + 1) - 1;
                    // Each part is {first byte, last byte, bytes written}; the third value starts
                    // at 0.
                    d.parts.put(new JSONArray().put(lower).put(upper).put(0));
                }
                file.delete();
            }
            // Summing the written bytes lets the counter resume where the parts stopped.
            for (int i = 0; i < d.parts.length(); i++) written += d.parts.optJSONArray(i).optLong(2);
        }
        d.type = "mp4";
        d.sourceUrl = "video.mp4";
        // An unknown length is stored as 0.
        d.totalBytes = Math.max(0, length);
        d.segmentsTotal = d.segmentsDone = 0;
        d.gotHeight = src.maxBitrate();
        DownloadIndex.saveIndex(ctx);
        AtomicBoolean failed = new AtomicBoolean(), stalled = new AtomicBoolean(), stop = new AtomicBoolean();
        AtomicLong downloaded = new AtomicLong(written);
        ArrayList<Thread> threads = new ArrayList<>();
        for (int i = 0; i < d.parts.length(); i++) {
            // One SegmentDownloader per part, told its index.
            threads.add(worker(d, "p" + i, new SegmentDownloader(ctx, d, request, file, i, downloaded, failed, stalled)));
        }
        // The extra worker "x" fetches the queued poster and subtitles with counters of its own,
        // so they do not add to the video's progress.
        threads.add(worker(d, "x", new DownloadWorker(d, new AtomicBoolean(), new AtomicBoolean(), stop, queue, ctx, new AtomicLong(), new AtomicInteger())));
        watch(ctx, d, threads, new StatsMonitor(d, new AtomicInteger(), downloaded, System.currentTimeMillis(), ctx, new long[1], stalled), downloaded, stalled, stop);
        d.totalBytes = Math.max(0, length);
        if (d.cancelled) return 3;
        // A failed part sends the item back to the queue rather than to failed.
        if (failed.get()) return 1;
        if (stalled.get()) return 2;
        // With an unknown length any finished file counts as done; otherwise the file must be
        // exactly the expected length.
        return length <= 0 || file.length() == length ? 0 : 2;
    }

    /** Starts a thread whose name is in item.activeKeys while it runs. */
    public static Thread worker(DownloadItem d, String key, Runnable job) {
        Thread t = new Thread(() -> {
            // The key is listed only while the job runs and is removed even when the job throws.
            d.activeKeys.add(key);
            try {
                job.run();
            } finally {
                d.activeKeys.remove(key);
            }
        }, "cm-dl-" + key);
        t.start();
        return t;
    }

    /**
     * Every second until the threads end: counters through StatsMonitor, speed (lastTickTime,
     * bytes/s) and time left (lastSampleBytes, s), the index saved every 5 s; a stall stops the
     * workers.
     */
    public static void watch(Context ctx, DownloadItem d, ArrayList<Thread> threads, StatsMonitor stats,
                             AtomicLong bytes, AtomicBoolean stalled, AtomicBoolean stop) {
        long lastTime = SystemClock.elapsedRealtime(), lastBytes = bytes.get(), lastSave = lastTime;
        while (true) {
            boolean alive = false;
            for (Thread t : threads) {
                try {
                    // The first living thread is waited on for up to 1 s and the rest for 1 ms, so
                    // one pass takes about a second while any worker runs.
                    t.join(alive ? 1 : 1000);
                } catch (InterruptedException e) {
                    // An interrupt of the watching thread is treated as a cancel.
                    d.cancelled = true;
                }
                alive |= t.isAlive();
            }
            long now = SystemClock.elapsedRealtime(), b = bytes.get();
            if (now > lastTime) {
                long speed = Math.max(0, (b - lastBytes) * 1000 / (now - lastTime));
                // Speed is smoothed as 70% old and 30% new: an old 1,000 and a sample of 2,000
                // give 1,300.
                d.speed = (int) (d.speed == 0 ? speed : (d.speed * 7L + speed * 3) / 10);
                d.lastTickTime = d.speed;
                lastTime = now;
                lastBytes = b;
            }
            stats.run();
            long total = d.totalBytes > 0 ? d.totalBytes : d.estimatedBytes;
            // Seconds left are the remaining bytes over the speed: 1,000,000 total, 400,000 done
            // at 100,000 B/s gives 6; 0 when the speed or the remainder is 0.
            d.lastSampleBytes = d.speed > 0 && total > b ? (total - b) / d.speed : 0;
            // A stall raises stop, which the workers were given.
            if (stalled.get()) stop.set(true);
            // The index is saved once more than 5 s have passed, under the item's lock.
            if (now - lastSave > 5000) {
                synchronized (d) {
                    DownloadIndex.saveIndex(ctx);
                }
                lastSave = now;
            }
            DownloadIndex.scheduleNotify();
            // The exit comes after a full pass, so the last counters and the notify happen after
            // every worker has ended.
            if (!alive) return;
        }
    }
}
