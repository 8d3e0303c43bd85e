/*
 * Drives a StreamSearch session's WebView so that media URLs loaded by a page are captured. After
 * each page load, media on the page is muted, and every request is checked. Ad hosts get an empty
 * reply, subtitle files are added to session.results, and a plain .mp4 becomes
 * session.fallbackResult. Stream-like URLs are fetched again by the app's HTTP client so their
 * body can be sniffed for HLS or DASH before being handed back to the WebView. Results move on
 * through runnables posted to session.owner.handler, and main-frame navigation stays within the
 * session host's base domain.
 */
package app.core;

import android.net.Uri;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Request;
import okhttp3.Response;

import online.bravoza.app.App;

import sources.FoundSource;

public final class StreamWebViewClient extends WebViewClient {

    /**
     * Shared search state: this client reads host, userAgent, source and finished, and writes
     * results, fallbackResult and pendingResult.
     */
    public final StreamSearch session;

    public StreamWebViewClient(StreamSearch session) {
        this.session = session;
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        // Runs after every page load until the session is finished, muting and zeroing the volume
        // of the video and audio elements present at that moment; elements added later are not
        // touched.
        if (!session.finished)
            session.webView.evaluateJavascript("document.querySelectorAll('video,audio').forEach(function(m){m.muted=true;m.volume=0})", null);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest request) {
        String ua = session.userAgent;

        Uri uri       = request.getUrl();
        String urlStr = uri.toString();
        String host   = uri.getHost() != null ? uri.getHost() : "";

        // Any host matched by the ad pattern gets an empty text/plain body, so the request never
        // reaches the network.
        if (StreamSearcher.adPattern.matcher(host).find())
            return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream(new byte[0]));

        if ("GET".equals(request.getMethod())) {
            String path = uri.getPath() != null ? uri.getPath() : "";

            // Subtitle files are only recorded, not intercepted: control falls through to return
            // null and the WebView loads them itself.
            if (StreamSearcher.subtitlePattern.matcher(path).find()) {
                String feedUrl = uri.toString();
                // At most 12 results are kept and URLs over 600 characters are ignored; a URL
                // already stored in slot 2 of an entry is not added twice.
                if (session.results.size() < 12 && feedUrl.length() <= 600) {
                    boolean exists = false;
                    Iterator it = session.results.iterator();
                    while (it.hasNext()) {
                        if (((String[]) it.next())[2].equals(feedUrl)) { exists = true; break; }
                    }
                    if (!exists) {
                        // The label starts from the last path segment with a trailing .vtt or .srt
                        // removed, case-insensitively; a URL without a segment is labelled
                        // Subtitles.
                        String baseName = uri.getLastPathSegment() != null
                                ? uri.getLastPathSegment().replaceAll("(?i)\\.(vtt|srt)$", "")
                                : "Subtitles";
                        // A language token must sit between non-letters or string edges and is cut
                        // to two letters, e.g. movie_ENG gives en, while frontend gives none
                        // because its en follows a letter.
                        Matcher langMatcher = Pattern.compile(
                                "(?i)(?:^|[^a-z])(en|eng|english|hi|hin|hindi|es|spa|fr|fre|ar|ara|pt|por|de|ger|it|ita|ru|rus|ja|jpn|ko|kor|zh|chi|ta|tam|te|tel)(?:[^a-z]|$)")
                                .matcher(baseName);
                        String lang = langMatcher.find()
                                ? langMatcher.group(1).toLowerCase(Locale.ROOT).substring(0, 2) : "";
                        String label = baseName.length() > 24 ? baseName.substring(0, 24) : baseName;
                        // Hex-like names of 12 or more hex digits, underscores or dashes become
                        // the upper-case language or a counter, e.g. a1b2c3d4e5f6 with no language
                        // and two stored results becomes Subtitles 3.
                        if (label.matches("[0-9a-fA-F_-]{12,}"))
                            label = lang.isEmpty() ? "Subtitles " + (session.results.size() + 1) : lang.toUpperCase(Locale.ROOT);
                        session.results.add(new String[]{ label, lang, feedUrl });
                        Log.i("CMSearch", "subtitles on " + session.source.name + ": " + label + (lang.isEmpty() ? "" : " (" + lang + ")"));
                    }
                }
            } else if (!session.finished) {
                // Host plus path, without the query, is what the ad-slot pattern is tested
                // against.
                String resourcePath = host + uri.getPath();
                Map<String, String> requestHeaders = request.getRequestHeaders();
                String referer = StreamSearch.getHeaderIgnoreCase("Referer", requestHeaders);
                String origin  = StreamSearch.getHeaderIgnoreCase("Origin", requestHeaders);

                // A direct MP4 becomes the single fallback only when none exists yet, it is not an
                // ad slot and the URL mentions none of init, .m4s, segment or /seg anywhere,
                // case-insensitively.
                if (urlStr.matches("(?i).*\\.mp4(\\?|#|$).*") && session.fallbackResult == null
                        && !StreamSearcher.adSlotPattern.matcher(resourcePath).find()
                        && !urlStr.matches("(?i).*(init|\\.m4s|segment|/seg).*")) {
                    String cleanUrl = urlStr.split("#")[0];
                    session.fallbackResult = session.buildResult(cleanUrl, "mp4",
                            referer != null ? referer : "https://" + session.host + "/", origin, ua);
                    session.owner.handler.postDelayed(
                            new PendingTaskRunnable(session, 1), 8000);
                } else if (StreamSearcher.streamPattern.matcher(urlStr).find()
                        && !StreamSearcher.staticAssetPattern.matcher(uri.getPath() != null ? uri.getPath() : "").find()
                        && !StreamSearcher.adSlotPattern.matcher(resourcePath).find()) {
                    // Stream-like URLs that are not static assets or ad slots are requested again
                    // through App.httpClient so the body can be inspected; the original headers,
                    // the session user agent and any stored WebView cookie go to the request
                    // builder.
                    try {
                        Request.Builder rb = new Request.Builder();
                        rb.url(urlStr);
                        for (Map.Entry<String, String> h : requestHeaders.entrySet())
                            rb.header(h.getKey(), h.getValue());
                        rb.header("User-Agent", ua);
                        String cookie = CookieManager.getInstance().getCookie(urlStr);
                        if (cookie != null) rb.header("Cookie", cookie);

                        Request okReq = rb.build();
                        Response response = App.httpClient.newCall(okReq).execute();
                        try {
                        if (response.body() != null) {
                            byte[] bodyBytes = response.body().bytes();
                            // Bodies over 4 MiB (4194304 bytes) are not handed back; control
                            // reaches return null and the WebView fetches the URL itself.
                            if (bodyBytes.length <= 4194304) {
                                String rawContentType = response.header("Content-Type");
                                String contentType = rawContentType != null ? rawContentType : "application/octet-stream";
                                Map<String, String> responseHeaders = new HashMap<>();
                                // Names collect in a case-insensitive set, so Content-Type and
                                // content-type count once; content-encoding and content-length are
                                // left out of the headers given to the WebView.
                                TreeSet<String> headerNames = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
                                int headerCount = response.headers().size();
                                for (int i = 0; i < headerCount; i++)
                                    headerNames.add(response.headers().name(i));
                                for (String name : headerNames) {
                                    if (!name.equalsIgnoreCase("content-encoding")
                                            && !name.equalsIgnoreCase("content-length"))
                                        responseHeaders.put(name, response.header(name));
                                }
                                // Sniff the start of the body to recognise HLS playlists and DASH manifests
                                int sniffLen = Math.min(bodyBytes.length, 4096);
                                // Only the first 4096 bytes are decoded; a #EXTM3U start after
                                // trimming marks HLS, and any <MPD within that window marks DASH.
                                String bodyStart = new String(bodyBytes, 0, sniffLen, "UTF-8");
                                boolean isHls = bodyStart.trim().startsWith("#EXTM3U");
                                boolean isDash = bodyStart.contains("<MPD");
                                // Results are recorded only when the code is below 400, but the
                                // body is returned to the WebView either way.
                                if (response.code() < 400) {
                                    String refererOrOrigin = referer != null ? referer : "https://" + session.host + "/";
                                    // HLS is accepted when the source has no urlPattern or the URL
                                    // contains a case-insensitive match of it.
                                    if (isHls && (session.source.urlPattern == null || session.source.urlPattern.isEmpty()
                                            || urlStr.matches("(?i).*" + session.source.urlPattern + ".*"))) {
                                        FoundSource hlsResult = session.buildResult(urlStr, "hls", refererOrOrigin, origin, ua);
                                        // A playlist without #EXT-X-STREAM-INF is a media
                                        // playlist, not a master one; with no urlPattern only the
                                        // first is held as pendingResult for PendingTaskRunnable
                                        // code 2 after 4 seconds, while master playlists or
                                        // pattern matches are posted at once.
                                        if (!bodyStart.contains("#EXT-X-STREAM-INF") && (session.source.urlPattern == null || session.source.urlPattern.isEmpty())) {
                                            if (session.pendingResult == null) {
                                                session.pendingResult = hlsResult;
                                                session.owner.handler.postDelayed(new PendingTaskRunnable(session, 2), 4000);
                                            }
                                        } else
                                            session.owner.handler.post(new DeferredTaskRunnable(session, hlsResult, 0));
                                    } else if (isDash) {
                                        FoundSource dashResult = session.buildResult(urlStr, "dash", refererOrOrigin, origin, ua);
                                        // DASH manifests are posted as DeferredTaskRunnable code 1
                                        // after 2.5 seconds on every match, with no de-duplication
                                        // here.
                                        session.owner.handler.postDelayed(new DeferredTaskRunnable(session, dashResult, 1), 2500);
                                    }
                                }
                                // Parameters are stripped, e.g. application/vnd.apple.mpegurl;
                                // charset=utf-8 gives application/vnd.apple.mpegurl, and the
                                // reason phrase defaults to OK when the message is empty.
                                String mimeType = contentType.split(";")[0].trim();
                                return new WebResourceResponse(mimeType, "utf-8", response.code(),
                                        response.message().isEmpty() ? "OK" : response.message(),
                                        responseHeaders, new ByteArrayInputStream(bodyBytes));
                            }
                        }
                        } finally {
                            // Closed in finally so the response is released on every path,
                            // including the return above.
                            response.close();
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }

        // Reached for non-GET requests, subtitles, finished sessions, oversized or bodiless
        // responses and any exception; null lets the WebView load the resource normally.
        return null;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
        Uri uri = request.getUrl();
        String scheme = uri.getScheme();

        // Non-http(s) schemes are always blocked, since returning true stops the WebView from
        // loading them.
        if (!"http".equals(scheme) && !"https".equals(scheme)) return true;
        // A main-frame navigation is allowed only when its base domain equals that of
        // session.host; subframe navigations are never overridden.
        if (request.isForMainFrame() && uri.getHost() != null) {
            String newBase = StreamSearch.baseDomain(uri.getHost());
            String originalBase = StreamSearch.baseDomain(session.host);
            return !newBase.equals(originalBase);
        }

        return false;
    }
}
