/*
 * Runs one of many small deferred actions as a Runnable, choosing the action by an integer kind
 * fixed at construction and applying it to a target whose type depends on that kind. Each branch
 * casts the target and calls into it or changes its fields directly: download deletion,
 * home-feed navigation, peer queries, search requests and web cache
 * clearing. Branches share no state, and each run performs its branch
 * once and returns. A target of the wrong type for its kind fails with ClassCastException.
 */
package app.dispatch;

import app.task.SearchCallback;

import androidx.media3.datasource.cache.CacheWriter;

import support.SessionHolder;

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
import app.core.ResultsAdapter;
import app.core.SpinnerView;
import app.core.StreamSearch;
import app.core.StreamSearcher;
import app.core.TrendingSection;

import app.sort.MultiTypeComparator;

import app.updater.ViewFactory;

import android.support.v4.media.session.b_2;

import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.TreeMap;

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
            case 4:
                ((androidx.media3.ui.PlayerView) this.target).invalidate();
                return;
            case 7:
                ((DetailActivity) this.target).onComplete();
                return;
            case 8:
                DownloadsActivity downloadsActivity = (DownloadsActivity) this.target;
                downloadsActivity.getClass();
                // Kind 8 deletes every indexed download by its id, then shows a short toast; an
                // empty index still shows the toast.
                for (DownloadItem downloadItem : (ArrayList<DownloadItem>) DownloadIndex.getItems(downloadsActivity)) {
                    DownloadIndex.remove(downloadsActivity, downloadItem.itemId);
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
                ((LiveTvSection) this.target).state.host.selectTab(4);
                return;
            case 11:
                ((CategoryRowView) this.target).state.host.selectTab(10);
                return;
            case 12:
                b_2.o(((TrendingSection) this.target).owner.activity, "Trending this week", "m/trending/week");
                return;
            case 13:
                ((ResultsAdapter) this.target).loadNextPage();
                return;
            case 14:
                HomeFeed feed = (HomeFeed) this.target;
                // Kind 14 reports every current row as changed, so each one is bound again.
                int size = feed.rows.size();
                feed.adapter.notifyItemRangeChanged(0, size);
                return;
            case 15:
                ((MasterActivity) this.target).refreshStatus();
                return;
            case 16:
                String query = (String) this.target;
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
                ((StreamSearch) ((SessionHolder) this.target).session).finish(null);
                return;
            case 20:
                ((CacheWriter) this.target).cancel();
                return;
        }
    }
}
