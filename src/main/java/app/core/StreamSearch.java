/*
 * Runs one search attempt against a single source by loading its embed URL in an invisible WebView
 * stacked beneath the owner's container. StreamWebViewClient receives this object and can fill
 * results, pendingResult and fallbackResult. The constructor posts two tasks on the owner's
 * main-thread handler, one after 2.5 s and one after 24 s. finish picks the best result it has and
 * saves it as the title's last source. It then starts playback in the open player, tears down the
 * WebView, and asks the owner to start the next source or end the search. The finished flag makes
 * finish do its work at most once, and stop sets it too.
 */
package app.core;

import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import bridge.Metadata;
import support.SessionHolder;
import sources.FoundSource;
import online.bravoza.app.PlayerActivity;

import org.json.JSONObject;

public final class StreamSearch {
    /**
     * buildResult stores this same list object in every result, and finish hands it to the player.
     * Streams added after a result is built therefore still show up there.
     */
    public final CopyOnWriteArrayList results = new CopyOnWriteArrayList();
    public final String host;
    public final WebView webView;
    public final StreamInfo5 source;
    public final StreamSearcher owner;
    /**
     * Kept in a field so that stop can remove this exact instance from the handler before it runs.
     */
    public final SessionHolder timeoutTask = new SessionHolder(this, 7);
    public String userAgent = "";
    public int attempts;
    /**
     * Set by both stop and finish. Once it is true, finish returns at once, so a second caller
     * cannot restart playback or start another source.
     */
    public volatile boolean finished;
    /**
     * finish uses pendingResult before fallbackResult when it is called with null, and does
     * nothing if both are null.
     */
    public volatile FoundSource pendingResult;
    public volatile FoundSource fallbackResult;
    public int serversOpened;
    public final long startTime = SystemClock.elapsedRealtime();

    public StreamSearch(StreamSearcher owner, StreamInfo5 source, String url) {
        this.owner = owner;
        this.source = source;
        this.host = Uri.parse(url).getHost();
        WebView webView = new WebView(owner.activity);
        this.webView = webView;
        // Alpha 0 hides the page while it still lays out and runs at full size. Index 0 below also
        // puts it under every view already in the container.
        webView.setAlpha(0f);

        FrameLayout.LayoutParams lp =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        owner.container.addView(webView, 0, lp);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        // Pages may use multiple windows, but the setting below stops scripts from opening them on
        // their own.
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setGeolocationEnabled(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        // Read after the settings are applied, so it holds this WebView's own default agent
        // string.
        this.userAgent = settings.getUserAgentString();

        webView.setDownloadListener(new NoOpDownloadListener());
        webView.setWebChromeClient(new NoPromptChromeClient());
        webView.setWebViewClient(new StreamWebViewClient(this));

        Map<String, String> headers = new HashMap<>();
        if (source.name != null && !source.name.isEmpty()) {
            headers.put("Referer", source.name);
        }
        webView.loadUrl(url, headers);

        Handler handler = owner.handler;
        // The same handler runs both delayed tasks. Only the 2.5 s task is kept in a field that
        // stop can cancel.
        handler.postDelayed(timeoutTask, 2500);
        handler.postDelayed(new PendingTaskRunnable(this, 0), 24000);
    }

    public static String baseDomain(String host) {
        String[] parts = host.split("\\.");
        return parts.length > 2 ? parts[parts.length - 2] + "." + parts[parts.length - 1] : host;
    }

    /**
     * Scans every entry in a linear pass and returns the value of the first key that matches
     * without regard to case, or null if none matches. Keys are cast to String.
     */
    public static String getHeaderIgnoreCase(String name, Map headers) {
        for (Map.Entry entry : (Set<Map.Entry>) headers.entrySet()) {
            if (((String) entry.getKey()).equalsIgnoreCase(name)) {
                return (String) entry.getValue();
            }
        }
        return null;
    }

    public final void stop() {
        // Set before teardown, so any finish that arrives later returns without doing anything.
        finished = true;
        owner.handler.removeCallbacks(timeoutTask);
        try {
            // Loading about:blank replaces the page, so its scripts and media stop before the view
            // is removed and destroyed. If any of these steps throws, the rest are skipped
            // silently.
            webView.stopLoading();
            webView.loadUrl("about:blank");
            owner.container.removeView(webView);
            webView.destroy();
        } catch (Exception e) {
        }
    }

    /**
     * Null referer and origin become "", and the user agent is stored as given. name always comes
     * from source.url, not from the arguments.
     */
    public final FoundSource buildResult(String url, String type, String referer, String origin, String userAgent) {
        FoundSource result = new FoundSource();
        result.subtitles = results;
        result.name = source.url;
        result.url = url;
        result.type = type;
        result.referer = referer != null ? referer : "";
        result.origin = origin != null ? origin : "";
        result.userAgent = userAgent;
        return result;
    }

    /**
     * A null argument means "use what was collected": pendingResult first, then fallbackResult. If
     * both are missing, the attempt stays open.
     */
    public final void finish(FoundSource result) {
        if (finished) return;
        if (result == null) {
            result = pendingResult != null ? pendingResult : fallbackResult;
        }
        if (result == null) {
            return;
        }
        // The stored "v" starts at 1 but drops to 0 unless the previous entry for this title had v
        // == 1 and its "s" equals the new URL. For example, a stored {"s":"X","v":1} followed by
        // URL "X" keeps 1, and every other case writes 0.
        int verified = 1;
        finished = true;

        // Records a successful attempt for this source with the elapsed time in milliseconds.
        RankUtils.recordAttempt(
                owner.activity.getApplicationContext(), source.url, true,
                SystemClock.elapsedRealtime() - startTime);

        Log.i("CMSearch", "found on " + source.url + " in "
                + (SystemClock.elapsedRealtime() - startTime) / 1000 + " s (server "
                + owner.startedCount + " opened)");

        StreamSearcher searcher = owner;
        // The player receives the result only if the search was not cancelled and the player is
        // not finishing. Teardown and the owner's bookkeeping below run in every case.
        if (!searcher.cancelled) {
            Metadata session = searcher.playerSession;
            if (session != null && !((PlayerActivity) session.activity).isFinishing()) {
                PlayerActivity player = (PlayerActivity) session.activity;
                String titleKey = (String) session.titleKey;
                String name = (String) result.name;
                String url = (String) result.url;
                String type = (String) result.type;
                String referer = (String) result.referer;
                int readyCount;
                // Locking on FindCache.class keeps two finishing attempts from interleaving their
                // load and save and losing each other's entry.
                synchronized (FindCache.class) {
                    readyCount = 0;
                    try {
                        JSONObject saved = FindCache.load(player);
                        JSONObject previous = saved.optJSONObject(titleKey);
                        // the "v" flag is only kept when the same stream was stored with it before
                        if (previous == null || (previous.optInt("v") != 1 || !url.equals(previous.optString("s")))) {
                            verified = 0;
                        }
                        saved.put(titleKey,
                                new JSONObject().put("c", name).put("s", url).put("y", type).put("r", referer)
                                        .put("ts", System.currentTimeMillis()).put("v", verified));
                        FindCache.save(player, saved);
                    } catch (Exception e) {
                    }
                }
                PlayerActivity target = (PlayerActivity) session.activity;
                target.pendingSubtitles = (CopyOnWriteArrayList) result.subtitles;
                target.addFoundSource((String) result.name, (String) result.url, (String) result.type,
                        (String) result.referer, (String) result.origin, (String) result.userAgent);
                // Counts found servers after playback has started. With three or more, the
                // search is stopped.
                for (StreamInfo4 option : (ArrayList<StreamInfo4>) ((PlayerActivity) session.activity).servers) {
                    if (option.found) {
                        readyCount++;
                    }
                }
                if (readyCount >= 3) {
                    ((PlayerActivity) session.activity).stopSearch();
                }
            }
        }

        // stop comes first so the WebView is gone before the owner sees the change. Removing this
        // attempt from activeSources lets an empty list mean that no attempt is still running.
        stop();
        owner.activeSources.remove(this);
        if (!owner.cancelled) {
            // startNextSource starts at most one new attempt. The list is empty afterwards only
            // when no usable source was left, so finishSearch runs once the sources are used up.
            owner.startNextSource();
            if (owner.activeSources.isEmpty()) {
                owner.finishSearch();
            }
        }
    }
}
