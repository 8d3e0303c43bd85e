/*
 * Tries stream sources one at a time. startNextSource fills the next usable embed template and
 * creates a StreamSearch for it. Each StreamSearch's finish removes itself from activeSources and
 * calls back here to start the next source or, once none is active, finishSearch. finishSearch
 * reports the outcome to the player and schedules a web cache clean. searchRunning and
 * stopRequested are static, so every instance shares them.
 */
package app.core;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import text.TextUtil;
import bridge.Metadata;
import app.dispatch.TaskDispatcher;
import online.bravoza.app.PlayerActivity;

public final class StreamSearcher {
    public final Activity activity;
    public final FrameLayout container;
    /**
     * Bound to the main looper, so every delayed task posted by this class or by StreamSearch runs
     * on the UI thread, where WebViews are created and destroyed.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public Metadata playerSession;
    public SearchProgressListener progressListener;
    public List sources;
    public int tmdbId;
    public String imdbId;
    public int season;
    public int episode;
    public boolean preferAlternate;
    /**
     * Counts attempts actually started, not sources skipped. It feeds the progress listener and
     * the "no stream" message.
     */
    public int startedCount;
    public boolean cancelled;
    /**
     * Advances past skipped sources as well, so no source is looked at twice in one search.
     */
    public int sourceIndex;
    public final ArrayList activeSources = new ArrayList();

    public StreamSearcher(Activity host, FrameLayout container) {
        this.activity = host;
        this.container = container;
    }

    /**
     * Logs in every case but posts the cleanup only when the remote "wvclean" feature is enabled,
     * 3000 ms later.
     */
    public final void scheduleWebCacheClean() {
        Log.i("CMClean", "search over: web cache clean in 3 s"
                + (RemoteConfig.isFeatureEnabled("wvclean") ? "" : " (switched off)"));
        if (!RemoteConfig.isFeatureEnabled("wvclean")) return;
        handler.postDelayed(new TaskDispatcher(this, 18), 3000);
    }

    public static volatile boolean searchRunning;
    public static volatile boolean stopRequested;

    public final void finishSearch() {
        // Cleared before any early return, so every path through here ends the running state.
        searchRunning = false;
        if (playerSession == null || cancelled) {
            scheduleWebCacheClean();
            return;
        }
        int started = this.startedCount;
        PlayerActivity player = (PlayerActivity) playerSession.activity;
        // The player's peerSession is cleared even when the player is already finishing.
        player.peerSession = null;
        if (player.isFinishing()) {
            scheduleWebCacheClean();
            return;
        }
        // An empty server list shows an error that includes how many sources were started.
        // Otherwise the menu is rebuilt only if the intro has already been shown.
        if (player.servers.isEmpty()) {
            player.showFatalError("No stream available",
                    TextUtil.noStreamMessage(started,
                            "Our server can't be reached right now and none of the ",
                            " servers this phone tried has this title. Try again in a bit."), true);
        } else if (player.sourcesReady) {
            player.renderPanel();
        }
        scheduleWebCacheClean();
    }

    /**
     * Starts at most one attempt and returns. If no remaining source yields a URL, it returns
     * having started nothing, leaving activeSources unchanged for the caller to check.
     */
    public final void startNextSource() {
        while (!cancelled && sourceIndex < sources.size()) {
            StreamInfo5 source = (StreamInfo5) sources.get(sourceIndex++);
            String token = preferAlternate ? source.altEmbedTemplate : source.embedTemplate;
            String url = null;
            // A template is skipped when it is empty, or when it needs {imdbId} and no imdbId is
            // set. For example, ".../{tmdbId}/{season}/{episode}" with 123, 1, 2 becomes
            // ".../123/1/2". {id} is filled with the tmdbId as well.
            if (token != null && !token.isEmpty() && (!token.contains("{imdbId}") || (imdbId != null && !imdbId.isEmpty()))) {
                url = token.replace("{tmdbId}", String.valueOf(tmdbId))
                        .replace("{id}", String.valueOf(tmdbId))
                        .replace("{imdbId}", imdbId != null ? imdbId : "")
                        .replace("{season}", String.valueOf(season))
                        .replace("{episode}", String.valueOf(episode));
            }
            if (url == null) continue;

            startedCount++;
            StreamSearch attempt = new StreamSearch(this, source, url);
            activeSources.add(attempt);
            SearchProgressListener listener = this.progressListener;
            if (listener != null) {
                listener.accept(startedCount);
            }
            return;
        }
    }

    /**
     * Flag 2 is Pattern.CASE_INSENSITIVE. This matches ".vtt" or ".srt" at the end of the URL or
     * just before a query string.
     */
    public final static Pattern subtitlePattern = Pattern.compile("\\.(vtt|srt)(\\?|$)", 2);
    /**
     * Matches a hostname, case-sensitively, that contains one of the listed network names as a
     * label followed by a dot, or a label such as "ad", "ads2" or "pop1" followed by a dot. For
     * example, "ads3.example.com" matches and "cdn.example.com" does not.
     */
    public final static Pattern adPattern = Pattern.compile("(^|\\.)(doubleclick|googlesyndication|googleadservices|adservice|adnxs|popads|popcash|propellerads|propeller|adsterra|exoclick|juicyads|onclickads|adcash|hilltopads|monetag|a-ads|outbrain|taboola|mgid|clickadu|trafficjunky|richpartners|pushame|onesignal|adskeeper|realsrv|bidgear|histats|yandex)\\.|(^|\\.)(ads?|adserver|popunder|pop)\\d*\\.");
    /**
     * Matches "ad" or "ads" standing alone between separators, or any of the listed words anywhere
     * in the string, regardless of case.
     */
    public final static Pattern adSlotPattern = Pattern.compile("(^|[/._-])ads?([/._-]|$)|banner|promo|gambling|popup|preroll|sponsor|trailer|teaser|youtube|googlevideo", 2);
    /**
     * A substring match with no anchoring, so "master" or "playlist" anywhere in a URL counts, as
     * does ".mpd" at the end or before a query.
     */
    public final static Pattern streamPattern = Pattern.compile("m3u8|playlist|manifest|master|\\.mpd(\\?|$)", 2);
    public final static Pattern staticAssetPattern = Pattern.compile("\\.(js|css|html?|json|png|jpe?g|gif|webp|svg|woff2?|ttf|ico)(\\?|$)", 2);
}
