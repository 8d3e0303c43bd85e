/*
 * Tests StreamApi, the client for the player server. They cover how the base URL is read from the
 * "cm" preferences, how relative paths resolve on it, lenient JSON parsing, and what token and
 * stream requests return when nothing answers. They also cover how prewarms are deduplicated
 * through the static prefetchTimes map, and how search sources and live channels are loaded.
 * StreamApi keeps its token and prewarm times in static state, so setUp resets both before every
 * test.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The player-server client: its base, paths, token, requests and prewarms, and the search sources. */
@RunWith(RobolectricTestRunner.class)
public class StreamApiTest {
    Context ctx;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // The cached token is static, so without this a token from an earlier test would be reused
        // and no request would be made.
        StreamApi.clearToken();
        StreamApi.prefetchTimes.clear();
    }

    /**
     * commit() writes at once rather than in the background, so StreamApi reads the new base on
     * its very next call.
     */
    void playerBase(String url) {
        ctx.getSharedPreferences("cm", 0).edit().putString("player", url).commit();
    }

    @Test
    public void serverPathsResolveOnThePlayerBase() {
        playerBase("https://player.example/");
        // The trailing slash is dropped from the stored base, so joining a path that starts with
        // "/" gives no double slash.
        assertEquals("https://player.example", StreamApi.playerBase());
        assertEquals("https://player.example/api/s/seg/v.m3u8", StreamApi.resolveUrl("/api/s/seg/v.m3u8"));
        // An absolute URL is returned unchanged, and null gives null rather than the bare base.
        assertEquals("https://cdn.example.com/v.mp4", StreamApi.resolveUrl("https://cdn.example.com/v.mp4"));
        assertNull(StreamApi.resolveUrl(null));
        // A body that is not JSON, such as an HTML busy page, gives an empty object instead of an
        // exception.
        assertEquals(0, StreamApi.parseJsonOrEmpty("<html>busy</html>").length());
        assertEquals(1, StreamApi.parseJsonOrEmpty("{\"pending\":true}").length());
    }

    @Test
    public void anUnreachableServerMeansOfflineAndStatusZero() {
        // Loopback port 9, where the test expects nothing to accept the connection.
        playerBase("https://127.0.0.1:9");
        SourceInfo token = StreamApi.playerToken(false);
        assertEquals("", token.label);
        assertEquals("offline", token.path);
        // Each request kind reports a failed connection as status code 0 rather than throwing.
        assertEquals(0, StreamApi.streamRequest("movie", 11, 1, 1, "t").statusCode);
        assertEquals(0, StreamApi.streamRequestWithPeek("tv", 11, 2, 3, "t").statusCode);
        assertEquals(0, StreamApi.liveStreamRequest("news-one", "t").statusCode);
    }

    @Test
    public void aPrewarmIsSentOncePerEpisodeUntilOneFails() throws Exception {
        playerBase("https://127.0.0.1:9");
        StreamApi.prefetch("tv", 11, 2, 3);
        // The key, built as kind:id:season:episode, is stored as soon as the prewarm is sent,
        // before its request has finished.
        assertTrue(StreamApi.prefetchTimes.containsKey("tv:11:2:3"));
        // The failed prewarm forgets its key, so it can be sent again.
        for (int i = 0; i < 100 && StreamApi.prefetchTimes.containsKey("tv:11:2:3"); i++) Thread.sleep(50);
        assertFalse(StreamApi.prefetchTimes.containsKey("tv:11:2:3"));
        StreamApi.prefetchTimes.put("movie:12:1:1", 1L);
        StreamApi.prefetch("movie", 12, 1, 1);
        // A key that is already present stops the prewarm, and its stored time of 1 is left as it
        // was.
        assertEquals(1L, (long) StreamApi.prefetchTimes.get("movie:12:1:1"));
    }

    @Test
    public void searchSourcesComeFromTheConfig() throws Exception {
        JSONObject config = new JSONObject().put("servers", new JSONArray()
                .put(new JSONObject().put("name", "Alpha").put("referer", "https://alpha.example/")
                        .put("embed", "https://alpha.example/movie/{tmdbId}").put("altEmbed", "https://alpha.example/tv/{tmdbId}/{season}/{episode}"))
                .put(new JSONObject().put("name", "Beta").put("embed", "https://beta.example/{imdbId}").put("urlPattern", "master")));
        ctx.getSharedPreferences("cm", 0).edit().putString("cfg", config.toString()).commit();
        List<StreamInfo5> servers = MeshConfig.loadServers(ctx);
        assertEquals(2, servers.size());
        assertEquals("Alpha", servers.get(0).url);
        // loadServers puts the config's name into url and its referer into name, so these fields
        // read swapped.
        assertEquals("https://alpha.example/", servers.get(0).name);
        assertEquals("https://alpha.example/tv/{tmdbId}/{season}/{episode}", servers.get(0).altEmbedTemplate);
        // A source without altEmbed gets an empty string, not null, so templates can be tested
        // without a null check.
        assertEquals("", servers.get(1).altEmbedTemplate);
        assertEquals("master", servers.get(1).urlPattern);
    }

    @Test
    public void liveChannelsComeFromThePublicPlaylists() {
        JSONArray channels;
        synchronized (StreamApi.sessionLock) {
            channels = StreamApi.loadLiveChannels();
        }
        assertTrue(channels.length() > 0);
        // Equal counts show that each channel loaded from the playlists is also listed by
        // LiveChannels.
        assertEquals(channels.length(), LiveChannels.listChannels().size());
    }
}
