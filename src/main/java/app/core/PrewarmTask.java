/*
 * Sends a single request to the player server's prewarm endpoint with the API key, type, TMDB id,
 * season and episode, and ignores the response. On any failure it removes cacheKey from
 * StreamApi.prefetchTimes; after a success the entry stays.
 */
package app.core;

import android.net.Uri;

import app.net.HttpClient;

/** Asks the server to prewarm the streams for a title or episode. */
public final class PrewarmTask implements Runnable {
    public final String type; public final int tmdbId, season, episode; public final String cacheKey;
    public PrewarmTask(String type, int tmdbId, int season, int episode, String cacheKey) {
        this.type = type; this.tmdbId = tmdbId; this.season = season;
        this.episode = episode; this.cacheKey = cacheKey;
    }
    @Override
    public final void run() {
        try {
            HttpClient.request(Uri.parse(StreamApi.playerBase() + "/api/prewarm").buildUpon()
                .appendQueryParameter("k", StreamApi.apiKey())
                .appendQueryParameter("type", type).appendQueryParameter("tmdb_id", String.valueOf(tmdbId))
                .appendQueryParameter("season", String.valueOf(Math.max(1, season)))
                .appendQueryParameter("episode", String.valueOf(Math.max(1, episode)))
                .build().toString(), null, 6000, 8000, 0);
        } catch (Exception ignored) {
            // Forget the key so the prewarm can be tried again.
            StreamApi.prefetchTimes.remove(cacheKey);
        }
    }
}
