/*
 * Client of the app's player server. The base URL is the player URL of the newest "where" record
 * (stored by WhereClient as "player" in the "cm" preferences), else the cached config's
 * playerUrl; the key comes from KeyRotation. Requests, all GET with the key as k:
 *   /api/token                   -> {token, s} or {error, message}
 *   /api/stream?token&type&tmdb_id&season&episode[&peek=1]
 *                                -> {pending, progress, partial, origLang, servers, error, message, soon}
 *   /api/live?token&id           -> {src, type}
 *   /api/prewarm?type&tmdb_id&season&episode (PrewarmTask)
 *   /api/telemetry, POST (ReportTask)
 * A token is kept until it is cleared (after a 401) or a fresh one is forced (after a 403 with
 * x-cm-denied); its "s" value is the path segment of the /api/s/<segment>/ stream URLs. Stream,
 * peek and live requests never throw: no answer comes back as status 0. The live channel list is
 * the public playlist list that LiveChannels keeps, refreshed in the background.
 */
package app.core;

import android.net.Uri;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.net.HttpClient;

import online.bravoza.app.App;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class StreamApi {
    /** Guards the live channel loads; the token is guarded by the class. */
    public static final Object sessionLock = new Object();
    /** "type:id:season:episode" -> time the prewarm was sent; PrewarmTask removes a failed one. */
    public static final Map<String, Long> prefetchTimes = new ConcurrentHashMap<>();
    public static String token = "";
    public static String tokenSegment = "";
    public static volatile boolean liveRefreshRunning;

    public static String playerBase() {
        String base = com.bumptech.glide.e_2.t(App.instance).getString("player", "");
        if (base.isEmpty()) {
            JSONObject config = com.bumptech.glide.e_2.d(App.instance);
            if (config != null) base = config.optString("playerUrl");
        }
        return base.replaceAll("/+$", "");
    }

    public static String apiKey() {
        return KeyRotation.key;
    }

    /**
     * The cached token, or a new one when there is none or force is set. label is the token and
     * url its path segment; on failure label is empty, path is the server's error code ("offline"
     * when the server can't be reached) and extra the server's message.
     */
    public static synchronized SourceInfo playerToken(boolean force) {
        SourceInfo info = new SourceInfo();
        if (!force && !token.isEmpty()) {
            info.label = token;
            info.url = tokenSegment;
            return info;
        }
        try {
            HttpResult response = HttpClient.get(Uri.parse(playerBase() + "/api/token").buildUpon()
                    .appendQueryParameter("k", apiKey()).build().toString(), null, 8000, 10000, 0);
            JSONObject json = parseJsonOrEmpty(response.message);
            if (response.isSuccess() && !json.optString("token").isEmpty()) {
                token = info.label = json.optString("token");
                tokenSegment = info.url = json.optString("s");
            } else {
                info.path = json.optString("error");
                info.extra = json.optString("message");
            }
        } catch (Exception e) {
            info.path = "offline";
        }
        return info;
    }

    public static synchronized void clearToken() {
        token = "";
        tokenSegment = "";
    }

    public static HttpResult streamRequest(String type, int id, int season, int episode, String token) {
        return request(streamUri(type, id, season, episode, token).build().toString());
    }

    /** The same request, asking only for what the server already has (no new search is started). */
    public static HttpResult streamRequestWithPeek(String type, int id, int season, int episode, String token) {
        return request(streamUri(type, id, season, episode, token).appendQueryParameter("peek", "1").build().toString());
    }

    public static HttpResult liveStreamRequest(String channelId, String token) {
        return request(Uri.parse(playerBase() + "/api/live").buildUpon()
                .appendQueryParameter("k", apiKey())
                .appendQueryParameter("token", token)
                .appendQueryParameter("id", channelId).build().toString());
    }

    public static Uri.Builder streamUri(String type, int id, int season, int episode, String token) {
        return Uri.parse(playerBase() + "/api/stream").buildUpon()
                .appendQueryParameter("k", apiKey())
                .appendQueryParameter("token", token)
                .appendQueryParameter("type", type)
                .appendQueryParameter("tmdb_id", String.valueOf(id))
                .appendQueryParameter("season", String.valueOf(season))
                .appendQueryParameter("episode", String.valueOf(episode));
    }

    public static HttpResult request(String url) {
        try {
            return HttpClient.get(url, null, 8000, 20000, 0);
        } catch (Exception e) {
            return new HttpResult(0, "");
        }
    }

    public static JSONObject parseJsonOrEmpty(String body) {
        try {
            return new JSONObject(body);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /** Server paths such as /api/s/<segment>/... are made absolute on the player base. */
    public static String resolveUrl(String src) {
        if (src != null && src.startsWith("/")) return playerBase() + src;
        return src;
    }

    /** Asks the server to prepare a title's streams, once per title and episode while it succeeds. */
    public static void prefetch(String type, int id, int season, int episode) {
        String key = type + ":" + id + ":" + season + ":" + episode;
        if (prefetchTimes.putIfAbsent(key, System.currentTimeMillis()) != null) return;
        App.slowExecutor.execute(new PrewarmTask(type, id, season, episode, key));
    }

    /** The live channels; the caller holds sessionLock. */
    public static JSONArray loadLiveChannels() {
        return LiveChannels.fetchChannels();
    }

    /** Reloads the channel list in the background even when the cached one is recent. */
    public static void refreshLiveChannels() {
        LiveChannels.cacheAt = 0;
        refreshLiveChannelsThrottled();
    }

    /** Loads the channel list in the background unless a load is running; a recent list is kept. */
    public static void refreshLiveChannelsThrottled() {
        if (liveRefreshRunning) return;
        liveRefreshRunning = true;
        App.slowExecutor.execute(() -> {
            try {
                synchronized (sessionLock) {
                    loadLiveChannels();
                }
            } finally {
                liveRefreshRunning = false;
            }
        });
    }
}
