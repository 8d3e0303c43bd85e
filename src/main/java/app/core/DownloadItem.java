/*
 * One download record: request fields such as title, episode, language, server and height, result
 * fields such as the source path, subtitle files and parts, and progress counters. fromJson and
 * toJson map it to and from the short keys of the index file, so any key written in toJson has to
 * be read back in fromJson or it is lost on reload. Transient fields (statusText, cancelled,
 * paused, speed, the sampling values and activeKeys) exist only in memory and are never written by
 * toJson.
 */
package app.core;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DownloadItem {
    public String itemId = "";
    public String kind = "movie";
    public int tmdbId, season, episode;
    public String title = "";
    public String episodeLabel = "";
    public String posterUrl = "";
    public String itemJson = "{}";
    public String language = "";
    public String languageLabel = "";
    public String server = "";
    public int height;
    public boolean hasSubs = true;
    public String type = "";
    public String sourceUrl = "";
    public int gotHeight;
    public String audio = "";
    public JSONArray subFiles = new JSONArray();
    public String signature = "";
    public JSONArray parts = new JSONArray();

    /**
     * Codes as DownloadIndex uses them: 0 queued, 1 running, 2 set by requeue, 3 failed, 4
     * finished.
     */
    public int state = 0;
    public String error = "";
    public transient String statusText = "";
    public int segmentsDone, segmentsTotal;
    public long bytesDone, totalBytes, estimatedBytes, createdAt, finishedAt, duration;

    /**
     * Volatile, so a flag set on one thread, for example cancelled in requeue or remove, is seen
     * by other threads without locking.
     */
    public transient volatile boolean cancelled, paused;
    public transient volatile int speed;
    public transient long lastTickTime, lastSampleBytes;
    public final transient ConcurrentHashMap.KeySetView<String, Boolean> activeKeys
            = ConcurrentHashMap.newKeySet();

    /** Parse one record from the index file. */
    public static DownloadItem fromJson(JSONObject o) {
        // Keys that are absent fall back to the library defaults, or to the explicit defaults
        // given for kind, item and subs, which match the field initialisers.
        DownloadItem d = new DownloadItem();
        d.itemId = o.optString("id");
        d.kind = o.optString("kind", "movie");
        d.tmdbId = o.optInt("tmdb");
        d.season = o.optInt("s");
        d.episode = o.optInt("e");
        d.title = o.optString("title");
        d.episodeLabel = o.optString("ep");
        d.posterUrl = o.optString("poster");
        d.itemJson = o.optString("item", "{}");
        d.language = o.optString("lang");
        d.languageLabel = o.optString("langLabel");
        d.server = o.optString("server");
        d.height = o.optInt("h");
        d.hasSubs = o.optBoolean("subs", true);
        d.type = o.optString("type");
        d.sourceUrl = o.optString("src");
        d.gotHeight = o.optInt("gotH");
        d.audio = o.optString("audio");
        // optJSONArray returns null when the key is missing or not an array, so an empty array is
        // put in to keep subFiles non-null.
        d.subFiles = o.optJSONArray("subFiles");
        if (d.subFiles == null) d.subFiles = new JSONArray();
        d.signature = o.optString("sig");
        d.parts = o.optJSONArray("parts");
        // Same null guard as subFiles, so parts is never null after parsing.
        if (d.parts == null) d.parts = new JSONArray();
        d.state = o.optInt("state");
        d.error = o.optString("error");
        d.segmentsDone = o.optInt("segDone");
        d.segmentsTotal = o.optInt("segTotal");
        d.bytesDone = o.optLong("bytes");
        d.totalBytes = o.optLong("total");
        d.estimatedBytes = o.optLong("est");
        d.createdAt = o.optLong("created");
        d.finishedAt = o.optLong("finished");
        d.duration = o.optLong("dur");
        return d;
    }

    /** Progress 0f-1f; state 4 is done. */
    public float getProgress() {
        if (state == 4) return 1f;
        // Segment counts take priority over bytes: 3 of 12 segments gives 0.25 whatever bytesDone
        // holds, and min caps any overshoot at 1.
        if (segmentsTotal > 0) return Math.min(1f, (float) segmentsDone / segmentsTotal);
        // The estimate is used when the real total is unknown; with neither, progress is 0 instead
        // of a division by zero. Example: 50 MB done of an estimated 200 MB gives 0.25.
        long total = totalBytes > 0 ? totalBytes : estimatedBytes;
        return total > 0 ? Math.min(1f, (float) bytesDone / total) : 0f;
    }

    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        // The key names here are the ones fromJson reads; any exception is swallowed and whatever
        // was filled in so far is still returned.
        try {
            o.put("id", itemId).put("kind", kind).put("tmdb", tmdbId).put("s", season).put("e", episode)
                    .put("title", title).put("ep", episodeLabel).put("poster", posterUrl).put("item", itemJson)
                    .put("lang", language).put("langLabel", languageLabel).put("server", server)
                    .put("h", height).put("subs", hasSubs).put("type", type).put("src", sourceUrl)
                    .put("gotH", gotHeight).put("audio", audio).put("subFiles", subFiles)
                    .put("sig", signature).put("parts", parts).put("state", state).put("error", error)
                    .put("segDone", segmentsDone).put("segTotal", segmentsTotal).put("bytes", bytesDone)
                    .put("total", totalBytes).put("est", estimatedBytes).put("created", createdAt)
                    .put("finished", finishedAt).put("dur", duration);
        } catch (Exception ignored) {
        }
        return o;
    }

    /** Subtitle line like "S1 E2 · English · 720p". */
    public String getSubtitle() {
        ArrayList<String> parts = new ArrayList<>();
        if (isSeries()) parts.add("S" + season + " E" + episode);
        // The audio name is used when there is no language label, and gotHeight wins over height
        // whenever it is above 0.
        String lang = languageLabel.isEmpty() ? audio : languageLabel;
        if (!lang.isEmpty()) parts.add(lang);
        int h = gotHeight > 0 ? gotHeight : height;
        if (h > 0) parts.add(h + "p");
        // Example: a tv item with season 1, episode 2, an empty label, audio "English", gotHeight
        // 0 and height 1080 gives "S1 E2 · English · 1080p"; a movie with no language and no
        // height gives no parts at all.
        return TextUtils.join(" \u00b7 ", parts);
    }

    /**
     * Any kind other than exactly "tv", including "movie", counts as not a series.
     */
    public boolean isSeries() { return "tv".equals(kind); }
}
