/*
 * Serves as both callback and task for the player screen. run() fetches an external id, and
 * onError, despite its name, handles results in two modes. Mode 0 takes a source, HTTP result and
 * JSON triple from a title lookup. It then shows an error, falls back to on-device search, or
 * loads servers, reuses a remembered server or races variants on probe threads, and always ends by
 * finishing the intro. Any other mode treats the result as an id string, adds a cached server,
 * schedules delayed probes, ranks mesh servers and starts a parallel stream search.
 */
package app.core;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;
import android.webkit.WebSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import app.dispatch.TaskDispatcher;
import online.bravoza.app.App;
import online.bravoza.app.PlayerActivity;
import bridge.Metadata;
import app.task.TaskRunner;

import org.json.JSONObject;

public final class StreamCallback implements ErrorCallback, ThrowingCallable {

    /**
     * Selects the branch of onError: 0 handles the title lookup result, and any other value starts
     * the search.
     */
    public final int mode;
    public final PlayerActivity activity;
    /**
     * Used as a path segment in run() and as the key for the find cache, the dispatcher, the
     * delayed probes and the search session.
     */
    public final String titleId;

    public StreamCallback(PlayerActivity activity, String titleId, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.titleId = titleId;
    }

    @Override
    public void onError(Object result, Exception error) {
        switch (this.mode) {
            case 0: {
                Object[] results = (Object[]) result;
                PlayerActivity activity = this.activity;
                // A null array means there was no lookup result at all, so the player goes
                // straight to searching on the device.
                if (results == null) {
                    activity.searchOnDevice();
                } else {
                    // Element 0 is the source and element 1 the HTTP response or null. Element 2
                    // is the parsed JSON body, which is read only when a response is present.
                    SourceInfo source = (SourceInfo) results[0];
                    Object response = results[1];
                    HashMap errorMessages = PlayerActivity.errorMessages;
                    String genericMessage = "Something went wrong. Please try again.";
                    String genericTitle = "Can't load video";
                    // With no response, the message comes from the table keyed by the source path.
                    // When the source has extra text, that text becomes the body, and the title is
                    // the table title or 'Not available'.
                    if (response == null) {
                        String[] message;
                        if (source.extra.isEmpty()) {
                            message = (String[]) errorMessages.get(source.path);
                        } else {
                            message = new String[]{errorMessages.containsKey(source.path)
                                    ? ((String[]) errorMessages.get(source.path))[0] : "Not available",
                                    source.extra};
                        }
                        // Empty and 'offline' paths are not shown as errors; they fall back to
                        // on-device search. The last showError argument is true only when no table
                        // entry matched.
                        if (!"offline".equals(source.path) && !source.path.isEmpty()) {
                            activity.showFatalError(message != null ? message[0] : genericTitle,
                                    message != null ? message[1] : genericMessage, message == null);
                        } else {
                            activity.searchOnDevice();
                        }
                    } else {
                        HttpResult httpResult = (HttpResult) response;
                        JSONObject json = (JSONObject) results[2];
                        // A successful reply with pending set is reported as no stream available
                        // before any status checks run.
                        if (httpResult.isSuccess() && json.optBoolean("pending")) {
                            activity.showFatalError("No stream available",
                                    "None of the servers have this title right now. Try again in a bit.", true);
                        } else {
                            int status = httpResult.statusCode;
                            // A 404 with error 'unavailable' splits on soon. When soon is set,
                            // 'Coming soon' is shown with false as the last argument; otherwise
                            // the same no-stream message is shown with true.
                            if (status == 404 && "unavailable".equals(json.optString("error"))) {
                                if (json.optBoolean("soon")) {
                                    activity.showFatalError("Coming soon",
                                            "This movie is not streaming on any server yet (it may still be only in cinemas). It will play here by itself as soon as a real copy appears: check back later.",
                                            false);
                                } else {
                                    activity.showFatalError("No stream available",
                                            "None of the servers have this title right now. Try again in a bit.",
                                            true);
                                }
                            } else if (!httpResult.isSuccess()) {
                                // A non-zero status below 500 takes its title from the JSON error
                                // code, and the server's own message replaces the body when one is
                                // given. Status 0 or 500 and above falls back to on-device search.
                                if (status != 0 && status < 500) {
                                    String[] message = (String[]) errorMessages.get(json.optString("error"));
                                    if (message != null && !json.optString("message").isEmpty()) {
                                        message = new String[]{message[0], json.optString("message")};
                                    }
                                    activity.showFatalError(message != null ? message[0] : genericTitle,
                                            message != null ? message[1] : genericMessage, message == null);
                                } else {
                                    activity.searchOnDevice();
                                }
                            } else {
                                // On success, the original audio language and progress are
                                // recorded first, then mergeServers fills activity.servers, which
                                // the next check reads.
                                activity.originalLanguage = json.optString("origLang");
                                activity.updateProgress(json.optJSONObject("progress"));
                                activity.mergeServers(json.optJSONArray("servers"), json);
                                ArrayList servers = activity.servers;
                                if (servers.isEmpty()) {
                                    activity.showFatalError("No stream available",
                                            "None of the servers have this title right now. Try again in a bit.",
                                            true);
                                } else {
                                    // A partial list keeps searching on the I/O executor, while
                                    // the steps below carry on with the servers already loaded.
                                    if (json.optBoolean("partial")) {
                                        activity.searchingMore = true;
                                        App.workerExecutor.execute(new TaskRunner(activity, this.titleId, 22));
                                    }
                                    // Race state and pending server are reset before choosing, so
                                    // no earlier choice carries over.
                                    activity.speedRace = null;
                                    activity.probedServer = "";
                                    // Server selection is skipped for live streams and for items
                                    // that have a download.
                                    if (!activity.isLive && activity.download == null && !servers.isEmpty()) {
                                        activity.raceLabel = SpeedProber.networkKey(activity);
                                        String initial = activity.preferredAudioLanguage();
                                        // A saved server for the initial pick counts as a manual
                                        // choice, and then neither speed memory nor a race is
                                        // used.
                                        boolean manual = activity.savedServer(initial) != null;
                                        activity.serverChosenManually = manual;
                                        if (!manual) {
                                            ArrayList variants = activity.raceCandidates(3, initial, true);
                                            // An empty variant list leaves probedServer empty and
                                            // starts no race.
                                            if (!variants.isEmpty()) {
                                                int best = SpeedProber.bestVariantIndex(activity, activity.raceLabel,
                                                        variants);
                                                // A non-negative index is the remembered winner for
                                                // this network key. Its label and cached bandwidth
                                                // are used at once, and the log divides the
                                                // bandwidth by 1000 to show kbps.
                                                if (best >= 0) {
                                                    String label = activity.probedServer =
                                                            ((TaggedValue) variants.get(best)).label;
                                                    activity.startBitrateEstimate = SpeedProber.cachedBandwidth(activity,
                                                            activity.raceLabel, label);
                                                    Log.i("CMSpeed",
                                                            "start from memory (" + activity.raceLabel + "): "
                                                            + activity.probedServer + ", "
                                                            + activity.startBitrateEstimate / 1000L + " kbps");
                                                } else {
                                                    // No remembered choice for this network: race all variants
                                                    long position = activity.savedPosition();
                                                    // Each variant gets its own daemon thread sharing
                                                    // one SegmentedDownload, so the probes run concurrently and
                                                    // do not keep the JVM from exiting. The race is
                                                    // stored on the activity only after all threads have
                                                    // started.
                                                    int height = PlayerActivity.savedQuality();
                                                    SegmentedDownload race = new SegmentedDownload(variants);
                                                    String network = SpeedProber.networkKey(activity);
                                                    for (int n = 0; n < variants.size(); n++) {
                                                        ProbeTask probe = new ProbeTask(race, n, variants, activity,
                                                                position, height, network);
                                                        Thread thread = new Thread(probe, "cm-race");
                                                        thread.setDaemon(true);
                                                        thread.start();
                                                    }
                                                    activity.speedRace = race;
                                                }
                                            }
                                        }
                                    }
                                    // Runs in every case where servers is non-empty: when a server
                                    // came from memory, when a race was started, and when
                                    // selection was skipped.
                                    activity.finishLoading(new PlayerActivityTask(activity, 10));
                                }
                            }
                        }
                    }
                }
                return;
            }
            default: {
                PlayerActivity activity = this.activity;
                String titleId = this.titleId;
                String imdbId = (String) result;
                // Nothing is done once the activity is finishing.
                if (!activity.isFinishing()) {
                    String userAgent = WebSettings.getDefaultUserAgent(activity);
                    // A cached find result for this title is added as a server at once, with
                    // 'Shared' and 'hls' as defaults for missing keys.
                    JSONObject cached = FindCache.lookup(activity, titleId);
                    if (cached != null) {
                        activity.addFoundSource(cached.optString("c", "Shared"), cached.optString("s"),
                                cached.optString("y", "hls"), cached.optString("r"), "", userAgent);
                    }
                    if (!activity.item.isTv()) {
                        App.runOnWorker(activity, new PlayerCallback(activity, 5), new PlayerCallback(activity, 6));
                    }
                    DhtNode.activeKey = titleId;
                    DhtNode.lastTokenTime = System.currentTimeMillis();
                    // Without a cache hit, a dispatcher task starts and 50 SharedStreamCheck callbacks
                    // are posted 1200 ms apart, the last at 50 × 1200 = 60000 ms after scheduling.
                    if (cached == null) {
                        long startedAt = System.currentTimeMillis();
                        App.fastExecutor.execute(new TaskDispatcher(titleId, 16));
                        for (int n = 1; n <= 50; n++) {
                            activity.root.postDelayed(new SharedStreamCheck(activity, titleId, startedAt, userAgent),
                                    n * 1200L);
                        }
                    }
                    List servers = MeshConfig.loadServers(activity);
                    ArrayList serverList = (ArrayList) servers;
                    // With no mesh servers, the error is shown only when the cache added no server
                    // either.
                    if (serverList.isEmpty()) {
                        if (activity.servers.isEmpty()) {
                            activity.showFatalError("Can't reach the server", "Check your connection and try again.", true);
                        }
                    } else {
                        long searchStart = System.currentTimeMillis();
                        int count = serverList.size();
                        // The searcher is kept on the activity as peerSession, and its progress
                        // listener gets the server count and the start time.
                        StreamSearcher searcher = new StreamSearcher(activity, activity.root);
                        activity.peerSession = searcher;
                        searcher.progressListener = new SearchProgressListener(activity, count, searchStart);
                        boolean isSeries = activity.item.isTv();
                        int tmdbId = activity.item.id;
                        String imdb = imdbId == null ? "" : imdbId;
                        int season = activity.season;
                        int episode = activity.episode;
                        ActivityManager activityManager = (ActivityManager) activity.getSystemService("activity");
                        // lowMemory is 0 only when the device is not flagged low-RAM and reports a
                        // memory class of at least 192 MB; a null ActivityManager counts as low
                        // memory. Three sources run at once only when lowMemory is 0 and e_2.o is
                        // false, otherwise two.
                        int lowMemory = activityManager != null && !activityManager.isLowRamDevice()
                                && activityManager.getMemoryClass() >= 192 ? 0 : 1;
                        int parallel;
                        if (!com.bumptech.glide.e_2.o(activity) && lowMemory == 0) {
                            parallel = 3;
                        } else {
                            parallel = 2;
                        }
                        Metadata session = new Metadata(activity, titleId, 23);
                        Context appContext = searcher.activity.getApplicationContext();
                        // Ranking runs under the RankUtils class lock, and only with the 'rank'
                        // feature on and at least three servers. Otherwise servers keeps its
                        // configured order.
                        synchronized (RankUtils.class) {
                            if (RemoteConfig.isFeatureEnabled("rank") && serverList.size() >= 3) {
                                JSONObject stats = RankUtils.getStats(appContext);
                                long now = System.currentTimeMillis();
                                int size = serverList.size();
                                HashMap scores = new HashMap<>();
                                for (int n = 0; n < size; n++) {
                                    StreamInfo5 entry = (StreamInfo5) serverList.get(n);
                                    JSONObject entryStats = stats.optJSONObject(entry.url);
                                    // The base score falls with list position; with 4 servers the
                                    // positions score 1.0, 0.75, 0.5 and 0.25.
                                    double score = 1.0 - (double) n / size;
                                    if (entryStats != null) {
                                        // Past results lose half their weight every 3 days
                                        double decay = Math.pow(0.5,
                                                Math.max(0L, now - entryStats.optLong("t", now)) / 2.592E08);
                                        double speedBonus = 0.0;
                                        // The success rate uses the base score as a prior. For
                                        // example, ok 3, no 1, decay 1 and base 0.5 give (3 + 0.5)
                                        // / (3 + 1 + 1) = 0.7.
                                        double ok = entryStats.optDouble("ok", 0.0) * decay;
                                        double successRate = (ok + score)
                                                / (ok + entryStats.optDouble("no", 0.0) * decay + 1.0);
                                        // Only servers whose decayed ok count exceeds 0.5 get a
                                        // speed bonus of up to 0.15. An ms of 12000 gives 0.15 ×
                                        // (1 − 0.5) = 0.075, 24000 or more gives nothing, and a
                                        // missing ms counts as 20000.
                                        if (ok > 0.5) {
                                            speedBonus = 0.15 * Math.max(0.0,
                                                    1.0 - entryStats.optDouble("ms", 20000.0) / 24000.0);
                                        }
                                        score = successRate + speedBonus;
                                    }
                                    scores.put(entry, score);
                                }
                                ArrayList remaining = new ArrayList<>(servers);
                                // RankComparator orders a copy of the server list using the scores
                                // map.
                                Collections.sort(remaining, new RankComparator(scores, 2));
                                ArrayList ordered = new ArrayList<>();
                                servers = ordered;
                                while (!remaining.isEmpty()) {
                                    // Zero-based slots 2, 5, 8 and so on take the least-tried
                                    // server; servers without stats count as tried 0. On a tie the
                                    // earliest server in sorted order wins, because only a
                                    // strictly smaller count replaces the current pick.
                                    if (ordered.size() % 3 == 2) {
                                        // Every third slot goes to the least-tried server
                                        long fewest = Long.MAX_VALUE;
                                        StreamInfo5 leastTried = null;
                                        for (StreamInfo5 candidate : (ArrayList<StreamInfo5>) remaining) {
                                            JSONObject candidateStats = stats.optJSONObject(candidate.url);
                                            long tried;
                                            if (candidateStats == null) {
                                                tried = 0L;
                                            } else {
                                                tried = candidateStats.optLong("tried", 0L);
                                            }
                                            if (tried < fewest) {
                                                leastTried = candidate;
                                                fewest = tried;
                                            }
                                        }
                                        remaining.remove(leastTried);
                                        ordered.add(leastTried);
                                    } else {
                                        ordered.add((StreamInfo5) remaining.remove(0));
                                    }
                                }
                            }
                        }
                        searcher.sources = servers;
                        StringBuilder order = new StringBuilder();
                        // Only the first six names are logged, followed by the total count and the
                        // parallel limit.
                        for (int n = 0; n < Math.min(6, searcher.sources.size()); n++) {
                            order.append(n == 0 ? "" : ", ");
                            order.append(((StreamInfo5) searcher.sources.get(n)).url);
                        }
                        Log.i("CMSearch",
                                "order: " + order + " \u2026 (" + searcher.sources.size() + " servers, " + parallel
                                + " at a time)");
                        searcher.preferAlternate = isSeries;
                        searcher.tmdbId = tmdbId;
                        searcher.imdbId = imdb;
                        searcher.season = season;
                        searcher.episode = episode;
                        searcher.playerSession = session;
                        // The static flags are set before any source starts.
                        StreamSearcher.stopRequested = true;
                        StreamSearcher.searchRunning = true;
                        // Starts the parallel sources, at least one. If none became active,
                        // finishSearch runs at once so that the search still completes.
                        for (int n = 0; n < Math.max(1, parallel); n++) {
                            searcher.startNextSource();
                        }
                        if (searcher.activeSources.isEmpty()) {
                            searcher.finishSearch();
                        }
                    }
                }
                return;
            }
        }
    }

    @Override
    public Object run() {
        PlayerActivity activity = this.activity;
        // Looks up external ids for the titleId path and the item's TMDB id through the JSON
        // cache, passing 604800 as the last argument. A null result gives an empty string, and a
        // missing key gives optString's empty default.
        JSONObject json = ApiClient.getCachedJson("/" + titleId + "/" + activity.item.id + "/external_ids", null,
                604800);
        return json == null ? "" : json.optString("imdb_id");
    }
}
