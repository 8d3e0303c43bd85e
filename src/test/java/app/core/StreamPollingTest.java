/*
 * Runs TokenPollTask, TokenRequest and PlayerCallback against a local HTTPS server on an ephemeral
 * loopback port, which the "player" preference names as player.example on that port. The single
 * handler, answer, counts token requests and hands out numbered tokens and segment names. It
 * replies to stream requests as pending a set number of times before the final server list, can
 * refuse the first token, and answers one live channel. Each test sets these switches before
 * polling and then checks the results together with the request log. The handler runs on the
 * server's threads while the assertions run on the test thread.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import online.bravoza.app.PlayerActivity;

/**
 * Token and stream polling, and the live request, against a player server on this machine: it
 * answers for player.example (the stand-ins' host name and certificate) on a port of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamPollingTest {
    HttpsServer server;
    /**
     * Written by the server's threads and read by the test thread, so it is a copy-on-write list.
     */
    final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * How many stream requests still get a pending reply; volatile because a test sets it and the
     * server thread reads it.
     */
    volatile int pendingReplies = 2;
    /**
     * When true, any request carrying token tok1, other than a token request, gets a 401.
     */
    volatile boolean refuseFirstToken;
    /**
     * Counts token requests; only changed inside the synchronized answer, and its value numbers
     * the token and segment names.
     */
    int tokens;
    PlayerActivity activity;

    @Before
    public void setUp() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("target/stubs/server.p12")) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        // No trust managers are given because only the server side presents a certificate here.
        ssl.init(kmf.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port, which is then written into the player base.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::answer);
        server.start();
        Context ctx = RuntimeEnvironment.getApplication();
        ctx.getSharedPreferences("cm", 0).edit()
                .putString("player", "https://player.example:" + server.getAddress().getPort()).commit();
        StreamApi.clearToken();
        activity = Robolectric.buildActivity(PlayerActivity.class).get();
        // A movie with id 11, so every stream request should carry type=movie and tmdb_id=11.
        activity.item = MediaItem.fromCache(new JSONObject().put("k", "movie").put("id", 11).put("t", "Film"));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Synchronized so the counters change one request at a time. Token requests are checked first
     * and so are never refused, while the tok1 refusal comes before the stream and live paths and
     * so covers both.
     */
    synchronized void answer(HttpExchange x) throws java.io.IOException {
        String path = x.getRequestURI().getPath(), query = String.valueOf(x.getRequestURI().getQuery());
        requests.add(path + "?" + query);
        if (path.equals("/api/token")) {
            tokens++;
            send(x, 200, "{\"token\":\"tok" + tokens + "\",\"s\":\"seg" + tokens + "\"}");
        } else if (refuseFirstToken && query.contains("token=tok1")) {
            send(x, 401, "{\"error\":\"invalid_token\"}");
        } else if (path.equals("/api/stream")) {
            // With 2, the first call sees 2 and reports checked 1, the second sees 1 and reports
            // checked 2, and the third sees 0 and gets the server list.
            if (pendingReplies-- > 0) {
                send(x, 200, "{\"pending\":true,\"progress\":{\"checked\":" + (2 - pendingReplies) + ",\"total\":3}}");
            } else {
                send(x, 200, "{\"origLang\":\"en\",\"servers\":[{\"name\":\"Alpha\",\"src\":\"/api/s/seg1/a.m3u8\",\"type\":\"hls\"}]}");
            }
        } else if (path.equals("/api/live") && query.contains("id=news-one")) {
            send(x, 200, "{\"src\":\"/api/s/seg1/live.m3u8\",\"type\":\"hls\"}");
        } else {
            send(x, 404, "{\"error\":\"unavailable\"}");
        }
    }

    static void send(HttpExchange x, int code, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().add("Content-Type", "application/json");
        // The length given is the UTF-8 byte count, which can differ from the string's character
        // count.
        x.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * The task runs on its own thread, which is given up to 20 s. If it throws or does not finish
     * in time, result[0] stays null, and the test then fails on the null result.
     */
    Object[] poll() throws Exception {
        Object[] result = new Object[1];
        Thread worker = new Thread(() -> {
            try {
                result[0] = new TokenPollTask(activity, System.currentTimeMillis(), "movie").run();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        worker.start();
        worker.join(20000);
        return (Object[]) result[0];
    }

    @Test
    public void theStreamIsPolledWhilePendingAndEachProgressShown() throws Exception {
        // Progress is only shown if a view is set, so one is supplied before polling.
        activity.progressView = new TextView(activity);
        Object[] result = poll();
        assertEquals("tok1", ((SourceInfo) result[0]).label);
        assertEquals("tok1", activity.unusedText);
        assertEquals(200, ((HttpResult) result[1]).statusCode);
        JSONArray servers = ((JSONObject) result[2]).optJSONArray("servers");
        assertEquals("Alpha", servers.optJSONObject(0).optString("name"));
        assertEquals("https://player.example:" + server.getAddress().getPort() + "/api/s/seg1/a.m3u8",
                StreamApi.resolveUrl(servers.optJSONObject(0).optString("src")));
        // One token, then three stream requests for the same title with it.
        assertEquals(4, requests.size());
        // The assertion message is the request itself, so a failure shows what was actually sent.
        assertTrue(requests.get(3), requests.get(3).contains("token=tok1") && requests.get(3).contains("tmdb_id=11")
                && requests.get(3).contains("type=movie"));
        // Progress text is posted to the main looper; after draining it, the view holds the last
        // pending reply's "2 of 3".
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2 of 3 servers checked", activity.progressView.getText().toString());
    }

    @Test
    public void aRefusedTokenIsReplacedOnce() throws Exception {
        refuseFirstToken = true;
        pendingReplies = 0;
        Object[] result = poll();
        // The order was: token tok1, a stream request refused with 401, token tok2, and a stream
        // request that got the final reply.
        assertEquals("tok2", ((SourceInfo) result[0]).label);
        // The token reply's "s" field ends up in the url field.
        assertEquals("seg2", ((SourceInfo) result[0]).url);
        assertEquals(200, ((HttpResult) result[1]).statusCode);
        // The kept token is the new one: no further token request.
        assertEquals("tok2", StreamApi.playerToken(false).label);
        // Still four requests, which shows the call above made no fifth token request.
        assertEquals(4, requests.size());
    }

    @Test
    public void theLiveRequestAsksForTheChannelAndPassesFailuresOn() throws Exception {
        activity.liveUrl = "news-one";
        Object[] result = (Object[]) new TokenRequest(activity, 0L).run();
        HttpResult live = (HttpResult) result[1];
        assertEquals(200, live.statusCode);
        // The live reply's src stays a relative path; turning it into a full URL is left to
        // resolveUrl.
        assertEquals("/api/s/seg1/live.m3u8", StreamApi.parseJsonOrEmpty(live.message).optString("src"));
        activity.liveUrl = "closed";
        // An unknown channel falls through to the handler's 404, and the status is passed on
        // unchanged.
        assertEquals(404, ((HttpResult) ((Object[]) new TokenRequest(activity, 0L).run())[1]).statusCode);
        // Without a server the player falls back to the public playlists, matched by id, then name.
        server.stop(0);
        // Without clearing, the cached tok2 would hide that the server is gone.
        StreamApi.clearToken();
        result = (Object[]) new TokenRequest(activity, 0L).run();
        assertEquals("offline", ((SourceInfo) result[0]).path);
        // No live reply at all, because the token step already reported offline.
        assertNull(result[1]);
        JSONObject channel = LiveChannels.fetchChannels().optJSONObject(0);
        activity.liveUrl = channel.optString("id");
        assertEquals(channel.optString("url"), ((JSONObject) new PlayerCallback(activity, 3).run()).optString("url"));
        activity.liveUrl = "gone";
        activity.liveName = channel.optString("name").toUpperCase();
        // The id no longer matches, and the upper-cased name still finds the channel, so the name
        // match ignores case.
        assertEquals(channel.optString("url"), ((JSONObject) new PlayerCallback(activity, 3).run()).optString("url"));
    }
}
