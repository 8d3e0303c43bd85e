/*
 * Runs one of many small deferred actions as a Runnable, choosing the action by an integer kind
 * fixed at construction and applying it to a target whose type depends on that kind. Each branch
 * casts the target and calls into it or changes its fields directly: reporting, download scanning,
 * view refreshes, countdown gates, home-feed navigation, peer queries, search requests, web cache
 * clearing and video surface teardown. Branches share no state, and each run performs its branch
 * once and returns. A target of the wrong type for its kind fails with ClassCastException.
 */
package app.dispatch;

import app.task.SearchCallback;
import app.task.SurfaceListener;

import app.service.SignatureVerifier;
import app.service.DownloadManager;

import app.player.ui.AspectFrameLayout;
import app.player.ui.OverlayController;
import app.player.ui.TimelineView;

import app.ui.RefreshTarget;

import app.concurrent.CountingGate;

import app.config.AppConstants;

import app.sync.CountdownTrigger;

import app.video.VideoSurface;

import app.load.LoadRequest;

import app.session.SessionHolder;

import app.core.BiggestHitsSection;
import app.core.CategoryRowView;
import app.core.ContentLoader;
import app.core.DhtNode;
import app.core.DownloadIndex;
import app.core.DownloadItem;
import app.core.HomeFeed;
import app.core.HostRecord;
import app.core.LiveTvSection;
import app.core.RemoteConfig;
import app.core.ResultAdapter;
import app.core.SpinnerView;
import app.core.StreamSearch;
import app.core.StreamSearcher;
import app.core.TrendingSection;

import app.sort.MultiTypeComparator;

import app.updater.ViewFactory;

import android.support.v4.media.session.b_2;

import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import online.bravoza.app.App;
import online.bravoza.app.DetailActivity;
import online.bravoza.app.DownloadsActivity;
import online.bravoza.app.MainActivity;
import online.bravoza.app.MasterActivity;
import online.bravoza.app.PlayerActivity;
import online.bravoza.app.SearchActivity;

public final class TaskDispatcher implements Runnable {
    public final int kind;
    public final Object target;

    public TaskDispatcher(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * sent is used only by kind 16, where it counts the queries sent so far.
     */
    public final void run() {
        int sent = 0;
        switch (this.kind) {
            case 0:
                // Kind 0 sends an event for the session's current id and only then flushes, so the
                // event is queued before the flush runs.
                ReportSession session = (ReportSession) this.target;
                session.sendEvent(session.currentId(), 1028, new NamedThreadFactory(15));
                session.flusher.flush();
                return;
            case 1:
                SignatureVerifier verifier = (SignatureVerifier) this.target;
                // Kind 1 acts only once idleMs has reached 300000. It then flags the
                // DownloadManager held by the verifier for a scan and resets idleMs to 0, so the
                // counter must climb again before the next flag; below the threshold nothing
                // changes.
                if (verifier.idleMs >= 300000) {
                    ((DownloadManager) verifier.holder.target).scanRequested = true;
                    verifier.idleMs = 0;
                    return;
                }
                return;
            case 2:
                ((OverlayController) this.target).setVisible(false);
                return;
            case 3:
                ((AspectFrameLayout) this.target).updateLayout();
                return;
            case 4:
                ((TimelineView) this.target).invalidate();
                return;
            case 5:
                ((RefreshTarget) this.target).refresh();
                return;
            case 6:
                // Kind 6 decrements the gate's pending count under its lock and does nothing once
                // the gate is closed. At exactly zero it fires. A count that drops below zero,
                // e.g. from 0 to -1, stores an IllegalStateException in failure instead of firing.
                // The inner synchronized on the same lock is re-entrant in Java, so it does not
                // block.
                CountingGate gate = (CountingGate) this.target;
                synchronized (gate.lock) {
                    if (!gate.closed) {
                        long remaining = gate.pending - 1;
                        gate.pending = remaining;
                        if (remaining <= 0) {
                            if (remaining < 0) {
                                IllegalStateException e = new IllegalStateException();
                                synchronized (gate.lock) {
                                    gate.failure = e;
                                }
                                return;
                            }
                            gate.fire();
                            return;
                        }
                        return;
                    }
                    return;
                }
            case 7:
                ((DetailActivity) this.target).onComplete();
                return;
            case 8:
                int unset = DownloadsActivity.UNSET;
                DownloadsActivity downloadsActivity = (DownloadsActivity) this.target;
                downloadsActivity.getClass();
                // Kind 8 deletes every indexed download by its id, then shows a short toast; an
                // empty index still shows the toast.
                for (DownloadItem downloadItem : (ArrayList<DownloadItem>) DownloadIndex.getItems(downloadsActivity)) {
                    DownloadIndex.deleteItem(downloadsActivity, downloadItem.itemId);
                }
                Toast.makeText(downloadsActivity, "All downloads deleted", 0).show();
                return;
            case 9:
                HomeFeed homeFeed = ((BiggestHitsSection) this.target).state;
                MainActivity mainActivity = homeFeed.activity;
                String providerId = homeFeed.providerId;
                // Kind 9 looks up a label for the feed's provider id in the first seven rows of
                // the providers table, with the id in column 0 and the label in column 1. If no
                // row matches it falls back to "Platform". The label and the path "m/hits/" plus
                // the id are then passed to b_2.o, e.g. an unknown id yields "Platform" with
                // "m/hits/" followed by that id.
                String[][] providers = HomeFeed.providers;
                int index = 0;
                String label;
                while (true) {
                    if (index >= 7) {
                        label = "Platform";
                        break;
                    }
                    String[] provider = providers[index];
                    if (provider[0].equals(providerId)) {
                        label = provider[1];
                        break;
                    }
                    index++;
                }
                b_2.o(mainActivity, label, "m/hits/" + homeFeed.providerId);
                return;
            case 10:
                ((LiveTvSection) this.target).state.pager.goTo(4);
                return;
            case 11:
                ((CategoryRowView) this.target).state.pager.goTo(10);
                return;
            case 12:
                b_2.o(((TrendingSection) this.target).owner.activity, "Trending this week", "m/trending/week");
                return;
            case 13:
                ((ResultAdapter) this.target).loadNextPage();
                return;
            case 14:
                HomeFeed feed = (HomeFeed) this.target;
                // Kind 14 reports every current row as inserted starting at position 0, so the
                // adapter's delegate treats the whole list as new.
                int size = feed.rows.size();
                feed.adapter.delegate.insertRange(0, size);
                return;
            case 15:
                int initialValue = MasterActivity.INITIAL_VALUE;
                ((MasterActivity) this.target).refreshStatus();
                return;
            case 16:
                String query = (String) this.target;
                AppConstants appConstants = PlayerActivity.sourceInfo;
                byte[] networkKey = DhtNode.networkKey;
                DhtNode dhtNode = null;
                synchronized (DhtNode.class) {
                    dhtNode = DhtNode.instance;
                }
                // Kind 16 queries peers only when a DHT instance exists, the "finds" flag is
                // enabled and the query is non-null. The instance is read under the class lock,
                // and the picked nodes are copied under the instance lock, so sorting and sending
                // do not hold that lock.
                if (dhtNode != null && RemoteConfig.isFeatureEnabled("finds") && query != null) {
                    ArrayList nodes;
                    synchronized (dhtNode) {
                        nodes = new ArrayList(dhtNode.pickNodes(30));
                    }
                    Collections.sort(nodes, new MultiTypeComparator(25));
                    // Nodes are walked in sorted order. Those on port 6882 or with a lastSeen of 0
                    // are skipped, and each remaining node is sent a message that wrapMessage
                    // builds from "q", "cmf" and a map holding the query under "k". Once 8 have
                    // been sent, the next node ends the loop early; either way the count is logged
                    // once. E.g. 12 eligible nodes give 8 sends, and 3 eligible nodes give 3.
                    for (HostRecord hostRecord : (ArrayList<HostRecord>) nodes) {
                        if (sent < 8) {
                            if (hostRecord.address.getPort() != 6882 && hostRecord.lastSeen != 0) {
                                TreeMap treeMap = new TreeMap();
                                treeMap.put("k", query);
                                dhtNode.send(hostRecord.address, dhtNode.wrapMessage("q", "cmf", treeMap, null));
                                sent++;
                            }
                        } else {
                            Log.i("CMFind", "asked " + sent + " apps for " + query);
                            return;
                        }
                    }
                    Log.i("CMFind", "asked " + sent + " apps for " + query);
                    return;
                }
                return;
            case 17:
                SearchActivity searchActivity = (SearchActivity) this.target;
                String text = searchActivity.searchInput.getText().toString().trim();
                // Kind 17 ignores trimmed input shorter than 2 characters. Otherwise it increments
                // searchId and hands the new id together with the text to the callback, which ties
                // any reply to this specific request.
                if (text.length() >= 2) {
                    int requestId = searchActivity.searchId + 1;
                    searchActivity.searchId = requestId;
                    // The suggestions panel is shown with a horizontally centered 28dp spinner
                    // only when it is not already visible (0 is VISIBLE). Repeated triggers while
                    // it is showing therefore leave its current content in place.
                    if (searchActivity.suggestionsScroll.getVisibility() != 0) {
                        searchActivity.showPanel(searchActivity.suggestionsScroll);
                        searchActivity.suggestionsContent.removeAllViews();
                        View spinnerView = new SpinnerView(searchActivity);
                        searchActivity.suggestionsContent.addView(spinnerView, ViewFactory.layoutParams(ViewFactory.dp(searchActivity, 28.0f), ViewFactory.dp(searchActivity, 28.0f), 0, ViewFactory.dp(searchActivity, 30.0f), 0, 0));
                        ((LinearLayout.LayoutParams) spinnerView.getLayoutParams()).gravity = 1;
                    }
                    App.runOnWorker(searchActivity, new ContentLoader(5, text), new SearchCallback(requestId, text, searchActivity));
                    return;
                }
                return;
            case 18:
                StreamSearcher streamSearcher = (StreamSearcher) this.target;
                streamSearcher.getClass();
                // Kind 18 clears the WebView cache only while no stream search is running. It uses
                // a throwaway WebView on the application context that is destroyed right
                // afterwards. Any failure, including during WebView creation, is logged rather
                // than thrown.
                if (!StreamSearcher.searchRunning) {
                    try {
                        WebView webView = new WebView(streamSearcher.activity.getApplicationContext());
                        webView.clearCache(true);
                        webView.destroy();
                        Log.i("CMClean", "stream search web cache cleared");
                        return;
                    } catch (Throwable error) {
                        Log.w("CMClean", "web cache not cleared: " + error);
                        return;
                    }
                }
                return;
            case 19:
                ((StreamSearch) ((SessionHolder) this.target).target).finish(null);
                return;
            case 20:
                ((LoadRequest) this.target).cancelled = true;
                return;
            case 21:
                CountdownTrigger countdownTrigger = (CountdownTrigger) this.target;
                // Kind 21 decrements count without any lock and runs the action when the count
                // reaches exactly 0. Going below 0 throws an IllegalStateException carrying the
                // count, e.g. "-1".
                int remainingCount = countdownTrigger.count - 1;
                countdownTrigger.count = remainingCount;
                if (remainingCount <= 0) {
                    if (remainingCount >= 0) {
                        countdownTrigger.action.execute();
                        return;
                    }
                    throw new IllegalStateException(String.valueOf(countdownTrigger.count));
                }
                return;
            default:
                // Any other kind tears down the video surface. While a surface exists, every
                // listener's renderer is detached from it first. The texture and surface are then
                // released and both fields cleared, so a second run finds nulls and does nothing.
                VideoSurface videoSurface = (VideoSurface) this.target;
                Surface surface = videoSurface.surface;
                if (surface != null) {
                    for (SurfaceListener surfaceListener : (CopyOnWriteArrayList<SurfaceListener>) videoSurface.listeners) {
                        surfaceListener.renderer.setSurface(null);
                    }
                }
                if (videoSurface.texture != null) {
                    videoSurface.texture.release();
                }
                if (surface != null) {
                    surface.release();
                }
                videoSurface.texture = null;
                videoSurface.surface = null;
                return;
        }
    }
}
