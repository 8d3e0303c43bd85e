/*
 * Tests the on-phone search: StreamSearcher runs a StreamSearch that loads one embed page in a
 * WebView, and StreamWebViewClient inspects each request that page makes. A master playlist ends
 * the search at once. An mp4, whether seen as a request or reported by the timed page check,
 * becomes a fallback that ends the search after a delay. Ads get an empty answer, subtitles are
 * collected, and navigation is limited to the embed site. The timers run on the main looper, so
 * the tests move Robolectric's clock forward to reach each step.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.widget.FrameLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The on-phone search: one embed page in a WebView, its requests sniffed by StreamWebViewClient. */
@RunWith(RobolectricTestRunner.class)
public class StreamSearchTest {
    StreamSearcher searcher;
    StreamSearch search;
    StreamWebViewClient client;

    @Before
    public void setUp() {
        // setup() drives the activity through its lifecycle so it can host the WebView.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        searcher = new StreamSearcher(activity, new FrameLayout(activity));
        searcher.sources = new ArrayList();
        StreamInfo5 source = new StreamInfo5();
        // The source's url field holds its name and its name field holds its referer, matching how
        // MeshConfig fills them.
        source.url = "Alpha";
        source.name = "https://site.example/";
        search = new StreamSearch(searcher, source, "https://site.example/embed/11");
        // Registered as active so the test can see it removed once the search finishes.
        searcher.activeSources.add(search);
        client = new StreamWebViewClient(search);
    }

    static WebResourceRequest request(String url, boolean mainFrame, String... headers) {
        Map<String, String> map = new HashMap<>();
        // Headers come as alternating name and value; an odd trailing name is dropped by the i + 1
        // check.
        for (int i = 0; i + 1 < headers.length; i += 2) map.put(headers[i], headers[i + 1]);
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return map; }
        };
    }

    @Test
    public void aMasterPlaylistFromThePageIsTakenAtOnce() throws Exception {
        WebResourceResponse answer = client.shouldInterceptRequest(search.webView,
                request("https://player.example/media/hls/master.m3u8", false, "Referer", "https://site.example/embed/11"));
        // The page still gets the playlist, fetched through the app's client.
        assertNotNull(answer);
        assertEquals(200, answer.getStatusCode());
        assertTrue(new String(answer.getData().readAllBytes()).startsWith("#EXTM3U"));
        // The finish is posted to the main looper, so it is drained before the state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(search.finished);
        assertTrue(searcher.activeSources.isEmpty());
        // The success is counted under the source's url field, "Alpha".
        assertEquals(1, RankUtils.getStats(search.webView.getContext()).optJSONObject("Alpha").optInt("ok"));
    }

    @Test
    public void adsAreAnsweredEmptyAndSubtitlesCollected() throws Exception {
        WebResourceResponse ad = client.shouldInterceptRequest(search.webView, request("https://ads2.example.com/a.js", false));
        // The ad request is answered with an empty body, so it never reaches the network.
        assertEquals(0, ad.getData().available());
        assertNull(client.shouldInterceptRequest(search.webView, request("https://cdn.example.com/subs/Movie_ENG.vtt", false)));
        // The same subtitle is requested twice, yet only one row is kept, so duplicates are
        // dropped. Null lets the WebView load the file itself.
        assertNull(client.shouldInterceptRequest(search.webView, request("https://cdn.example.com/subs/Movie_ENG.vtt", false)));
        assertEquals(1, search.results.size());
        String[] row = (String[]) search.results.get(0);
        assertEquals("Movie_ENG", row[0]);
        // The row holds the file name without its extension and a language code taken from its
        // "_ENG" suffix.
        assertEquals("en", row[1]);
    }

    @Test
    public void aPlainMp4BecomesTheFallbackAndEndsTheAttemptLater() {
        client.shouldInterceptRequest(search.webView,
                request("https://cdn.example.com/v/film.mp4#t=1", false, "Referer", "https://site.example/embed/11"));
        // The "#t=1" fragment is cut off the stored address.
        assertEquals("https://cdn.example.com/v/film.mp4", search.fallbackResult.url);
        assertEquals("mp4", search.fallbackResult.type);
        // The referer comes from the request's Referer header.
        assertEquals("https://site.example/embed/11", search.fallbackResult.referer);
        assertEquals("Alpha", search.fallbackResult.name);
        assertEquals(search.userAgent, search.fallbackResult.userAgent);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(search.finished);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // The fallback ends the attempt somewhere between 3 s and 9 s after it was taken, not at
        // once.
        assertTrue(search.finished);
    }

    @Test
    public void thePageCheckTakesTheVideoSourceAsFallback() {
        // 2.5 s after the page opens, the page is asked for its video's source.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
        // The check uses evaluateJavascript, so the test takes its callback and feeds it answers
        // by hand.
        ValueCallback<String> answer = shadowOf(search.webView).getLastEvaluatedJavascriptCallback();
        // An HLS address or an ad slot is not a fallback.
        answer.onReceiveValue("\"https://cdn.example.com/v/x.m3u8\"");
        // Values arrive JSON-quoted, as evaluateJavascript delivers strings; an HLS address and an
        // address with an /ads/ path segment are both passed over.
        answer.onReceiveValue("\"https://cdn.example.com/v/ads/x.mp4\"");
        assertNull(search.fallbackResult);
        answer.onReceiveValue("\"https://cdn.example.com/v/clip.mp4\"");
        assertEquals("https://cdn.example.com/v/clip.mp4", search.fallbackResult.url);
        // Here the referer is the embed page's URL, since there is no request header to take it
        // from.
        assertEquals("https://site.example/embed/11", search.fallbackResult.referer);
        // 8 s later the attempt ends with it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertTrue(search.finished);
    }

    @Test
    public void navigationStaysOnTheEmbedSite() {
        // A false return lets the WebView load the page. A main-frame load on a subdomain of the
        // source's host is allowed, while one on another host is blocked.
        assertFalse(client.shouldOverrideUrlLoading(search.webView, request("https://cdn.site.example/next", true)));
        assertTrue(client.shouldOverrideUrlLoading(search.webView, request("https://elsewhere.example.org/", true)));
        // intent: addresses are blocked even when not for the main frame; a subframe on a foreign
        // host is left alone.
        assertTrue(client.shouldOverrideUrlLoading(search.webView, request("intent://open", false)));
        assertFalse(client.shouldOverrideUrlLoading(search.webView, request("https://elsewhere.example.org/", false)));
    }

    @Test
    public void templatesAreFilledAndSourcesWithoutAUsableTemplateSkipped() {
        StreamInfo5 needsImdb = new StreamInfo5();
        needsImdb.url = "Imdb";
        needsImdb.embedTemplate = "https://a.example/{imdbId}";
        StreamInfo5 tv = new StreamInfo5();
        tv.url = "Tv";
        tv.name = "";
        tv.altEmbedTemplate = "https://b.example/tv/{tmdbId}/{season}/{episode}";
        searcher.sources.add(needsImdb);
        searcher.sources.add(tv);
        // Set so the tv source's alternate template is chosen for this episode.
        searcher.preferAlternate = true;
        searcher.tmdbId = 42;
        searcher.season = 2;
        searcher.episode = 5;
        // The searcher has no IMDb id, so the first source cannot fill its template.
        // startNextSource moves past it and starts the second.
        searcher.startNextSource();
        // The index has moved past both sources, while only one of them was started.
        assertEquals(2, searcher.sourceIndex);
        assertEquals(1, searcher.startedCount);
        // Index 1, because setUp already put its own search at index 0.
        StreamSearch started = (StreamSearch) searcher.activeSources.get(1);
        assertEquals("b.example", started.host);
        // 42, 2 and 5 fill {tmdbId}, {season} and {episode}, and the host is taken from the filled
        // URL.
        assertEquals("https://b.example/tv/42/2/5", started.webView.getUrl());
    }
}
