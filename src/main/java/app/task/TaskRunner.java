/*
 * Runs one of many small jobs, chosen by taskId, and casts target and payload to the types that
 * job expects before acting on them. Each instance is built with a fixed pair and id, then handed
 * to a thread, a handler or runOnUiThread. The jobs cover background upkeep (cache cleanup, config refresh,
 * deleting downloads, warming the image cache), installing updates, and UI actions in the main,
 * detail, list and player screens. Some jobs chain: case 22 polls on its own thread and posts a
 * case 23 task to the UI thread for every response. Cases 19 and 20 share PlayerActivity's
 * promptShown flag and its single pendingAction slot. If the id and the object types don't
 * match, run fails with a ClassCastException.
 */
package app.task;

import app.core.ActivityHolder;
import app.core.CacheCleaner;
import app.core.CategoryRowView;
import app.core.ContentAdapter;
import app.core.DetailModel;
import app.core.DhtNode;
import app.core.DownloadIndex;
import app.core.DownloadItem;
import app.core.DownloadUtils;
import app.core.FindCache;
import app.core.MediaInfo;
import app.core.MediaItem;
import app.core.MeshCore;
import app.core.PlayerActivityTask;
import app.core.StreamApi;
import app.core.TimedAddress;
import app.core.ApiClient;
import storage.LibraryStore;
import app.updater.ViewFactory;

import android.app.Activity;
import android.app.job.JobParameters;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import online.bravoza.app.CheckJob;
import online.bravoza.app.DetailActivity;
import online.bravoza.app.MainActivity;
import online.bravoza.app.MasterActivity;
import online.bravoza.app.MyListActivity;
import online.bravoza.app.PlayerActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * TaskRunner is a versatile Runnable that wraps a target object and a payload object,
 * supporting multiple execution modes based on the taskId.
 *
 * It follows the target-payload pattern: the target is the object on which the action is
 * performed, and the payload is the argument or context for that action.
 */
public final class TaskRunner implements Runnable {

    /**
     * Selects the branch in run; any value without a matching case does nothing.
     */
    public final int taskId;
    /**
     * The object acted on; its required type depends on taskId, for example a PlayerActivity for
     * 19 to 23 or a DownloadItem for 11 and 12.
     */
    public final Object target;
    /**
     * Cast per taskId as well; most branches dereference it without a null check, so it must be a
     * non-null value of the type the chosen case expects.
     */
    public final Object payload;

    /**
     * The caller must pair taskId with objects of exactly the types that branch casts to.
     */
    public TaskRunner(Object target, Object payload, int taskId) {
        this.taskId = taskId;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public void run() {
        switch (taskId) {
            case 1: {
                // Case 1 delivers a player message on whatever thread runs this task.
                androidx.media3.exoplayer.PlayerMessage update = (androidx.media3.exoplayer.PlayerMessage) payload;
                try {
                    // Acquires and releases the message's monitor, so delivery waits for any
                    // thread holding that lock to let it go.
                    synchronized (update) {}
                    try {
                        update.getTarget().handleMessage(update.getType(), update.getPayload());
                    } finally {
                        // Placed in finally so the message is marked processed even if the handler
                        // throws, and anything waiting on it can proceed.
                        update.markAsProcessed(true);
                    }
                } catch (androidx.media3.exoplayer.ExoPlaybackException e) {
                    Log.e("ExoPlayerImplInternal", "Unexpected error delivering message on external thread.", e);
                    throw new RuntimeException(e);
                }
                break;
            }
            case 8: {
                // Case 8 is the background job body: it cleans the cache, calls e_2.m, refreshes
                // the config and notifies from it when the result is non-null.
                CheckJob jobService = (CheckJob)target;

                try {
                    Context ctx2 = jobService.getApplicationContext();
                    CacheCleaner.cleanIfDue(ctx2);
                    com.bumptech.glide.e_2.m(ctx2, false);
                    org.json.JSONObject fresh = MeshCore.refreshConfig(ctx2);
                    if (fresh != null) CheckJob.notifyFromPayload(ctx2, fresh);
                } catch (Exception ignored) {}
                // Passing false tells the job scheduler this run needs no reschedule.
                jobService.jobFinished((JobParameters)payload, false);
                break;
            }

            case 9: {
                // Case 9 pushes a new config to every MainActivity in the list.
                java.util.ArrayList<ActivityHolder> timedRunnable1 = (java.util.ArrayList<ActivityHolder>)target;
                org.json.JSONObject cfg1 = (org.json.JSONObject)payload;
                for (ActivityHolder aref : timedRunnable1) {
                    try {
                        MainActivity a = aref.activity;
                        // Finishing or destroyed activities are skipped, and an exception from one
                        // activity does not stop the others.
                        if (!a.isFinishing() && !a.isDestroyed()) {
                            a.config = cfg1;
                            a.applyConfig(cfg1);
                        }
                    } catch (Exception ignored) {}
                }
                break;
            }
            case 10: {
                // Case 10 scrolls the tab strip so the chosen tab sits 40 dp from the left edge.
                // For example, a tab at 300 px with 40 dp equal to 120 px scrolls to 180. A tab
                // closer than 40 dp to the start clamps to 0.
                DetailActivity detailActivity1 = (DetailActivity)target;
                TextView v = (TextView)payload;
                int x = v.getLeft() - ViewFactory.dpToPx(detailActivity1, 40.0F);
                detailActivity1.seasonTabs.smoothScrollTo(Math.max(0, x), 0);
                break;
            }
            case 11: {
                DownloadItem download1 = (DownloadItem)target;
                // Wait (up to 20 tries) while the worker still has this title active.
                Context host1 = ((Context)payload);
                // At most 20 checks 150 ms apart, about 3 s in total; after that, deletion goes
                // ahead even if the title is still active.
                for (int i1 = 0;
                     i1 < 20 && DownloadUtils.activeTitles.contains(download1.itemId);
                     i1++) {
                    try { Thread.sleep(150); } catch (InterruptedException ignored) {}
                }
                // The path comes from the context and the item, and everything under it is
                // removed.
                File file = DownloadIndex.itemFile(host1, download1);
                // Tear the files down.
                CacheCleaner.deleteRecursive(file);
                break;
            }
            case 12: {
                // Case 12 copies the shared byte counter into the item once, so the field gets a
                // single snapshot of it.
                AtomicLong current = (AtomicLong)payload;
                DownloadItem  download = (DownloadItem)target;
                download.bytesDone = current.get();
                break;
            }
            case 13: {
                // Case 13 calls b_2.o on the row's owning MainActivity with the item's label and
                // url.
                CategoryRowView categoryRowView = (CategoryRowView)target;
                MediaInfo mediaInfo = (MediaInfo)payload;
                MainActivity activity = categoryRowView.state.activity;
                android.support.v4.media.session.b_2.o(activity, mediaInfo.label, mediaInfo.url);
                break;
            }
            case 14: {
                MainActivity act = (MainActivity)target;
                JSONObject j = (JSONObject)payload;
                // Case 14: on API 26 and later an install needs the per-app permission to install
                // packages; below 26 the install starts at once.
                if (android.os.Build.VERSION.SDK_INT >= 26) {
                    boolean g = act.getPackageManager().canRequestPackageInstalls();
                    if (!g) { // NOT allowed yet → park it + send to the source toggle
                        android.widget.Toast.makeText(act, "Allow FilmViewer to install updates, then come back",
                                android.widget.Toast.LENGTH_LONG).show();
                        try {
                            // Opens the per-app install-sources screen; if that start throws, it
                            // falls back to the general security settings.
                            act.startActivity(new android.content.Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    android.net.Uri.parse("package:" + act.getPackageName())));
                        } catch (Exception ex) {
                            act.startActivity(new android.content.Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS));
                        }
                        // Stores the waiting flag and the update JSON on the activity; returning
                        // here skips the install below.
                        act.installPending = true;
                        act.pendingInstall = j;
                        return; // stop here
                    }
                }
                app.updater.UpdateUtilsKt.startUpdate(act, j);
                break;
            }
            case 15: {
                MainActivity ma = (MainActivity) target;
                String u = (String) payload;
                // Case 15: a path starting with "/" is prefixed with the base string from e_2.w
                // and opened. For example, "/title/5" becomes that base followed by "/title/5".
                if (u.startsWith("/")) {
                    ma.handleIntent(new android.content.Intent(Intent.ACTION_VIEW, Uri.parse(com.bumptech.glide.e_2.w(ma).concat(u))));
                } else {
                    Uri uri = Uri.parse(u);
                    // A full URL is opened directly only if e_2.n accepts its host and the host
                    // does not start with "player."; every other URL goes to b_2.l. String.valueOf
                    // turns a null host into the text "null", so there is no NullPointerException
                    // here.
                    if (!com.bumptech.glide.e_2.n(ma, uri.getHost()) || String.valueOf(uri.getHost()).startsWith("player.")) {
                        android.support.v4.media.session.b_2.l(ma, u);  // host not allowed, or a player host
                    } else {
                        ma.handleIntent(new Intent(Intent.ACTION_VIEW, uri));  // allowed host
                    }
                }
                break;
            }
            case 16: {
                MasterActivity secondary1 = (MasterActivity)target;
                LinearLayout container = (LinearLayout)payload;
                // Case 16 submits the config with a null first argument into the given container.
                secondary1.submitConfig(null, container);
                break;
            }
            case 17: {
                // Case 17 removes the item from the watch history or from the saved list,
                // whichever the screen shows, then refreshes the screen.
                MyListActivity detail = ((MyListActivity)((ContentAdapter)target).owner);
                MediaItem item2 = (MediaItem)payload;
                if (detail.showHistory) {
                    // Drop that one item from the watch history.
                    JSONArray h1 = LibraryStore.readArray("hist");
                    JSONArray out1 = new JSONArray();
                    // Rebuilds the array without the matching entries. An entry matches only when
                    // both id and "k" equal the item's, so a movie and a show with the same id
                    // stay separate. Every duplicate match is dropped, and so is any entry that is
                    // not an object.
                    for (int i1 = 0; i1 < h1.length(); i1++) {
                        JSONObject o1 = h1.optJSONObject(i1);
                        if (o1 == null) continue;
                        if (o1.optInt("id") == item2.id && o1.optString("k").equals(item2.mediaType)) continue;
                        out1.put(o1);
                    }
                    LibraryStore.writeArray("hist", out1);
                } else {
                    LibraryStore.removeItem(item2);
                }
                // The toast and the refresh run in both branches.
                Toast.makeText(detail, "Removed", Toast.LENGTH_SHORT).show();
                detail.refreshContent();
                break;
            }
            case 18: {
                // Case 18: once a stream exists for the key, it answers every queued peer that was
                // waiting for it.
                DhtNode timedRunnable2 = (DhtNode)target;
                String key1 = (String)payload;
                org.json.JSONObject sdp1 = FindCache.lookup(timedRunnable2.context, key1);
                // When the lookup returns null the pending entries stay untouched for a later
                // attempt.
                if (sdp1 == null) break; // nothing to offer
                ArrayList<InetSocketAddress> waiting = new ArrayList<>();
                // The lock is held only to scan and remove entries; sending happens after it is
                // released.
                synchronized (timedRunnable2.pending) {
                    Iterator it1 = timedRunnable2.pending.iterator();
                    while (it1.hasNext()) {
                        TimedAddress e1 = (TimedAddress) it1.next();
                        if (!key1.equals(e1.host)) continue;
                        it1.remove(); // one-shot either way
                        // Matching entries are removed even when stale, but only those younger
                        // than 120 s are answered: one queued 30 s ago gets a reply, one queued
                        // 150 s ago is discarded.
                        if (System.currentTimeMillis() - e1.createdAt < 120_000) waiting.add(e1.address); // fresh
                    }
                }
                for (InetSocketAddress w : waiting) {
                    // Each reply wraps the found entry (its JSON text) under "fd" in a "q"/"cmp" message.
                    TreeMap<String, Object> a1 = new TreeMap<>();
                    a1.put("fd", sdp1.toString());
                    timedRunnable2.send(w, timedRunnable2.wrapMessage("q", "cmp", a1, null));
                }
                if (!waiting.isEmpty())
                    android.util.Log.i("CMFind", "sent our stream to " + waiting.size() + " app(s) that were waiting");
                break;
            }
            case 19: {
                // Case 19 dismisses the overlay and runs whatever action case 20 parked while it
                // was shown.
                PlayerActivity playerActivity1 = (PlayerActivity)target;
                // Remove the overlay and run the action parked while it was shown.
                if (playerActivity1.promptShown) {
                    playerActivity1.promptShown = false;
                    playerActivity1.root.removeView((FrameLayout)payload);
                    Runnable pa = playerActivity1.pendingAction;
                    // The slot is cleared before the action runs, so the action cannot run twice
                    // and may park a new one itself.
                    if (pa!= null) { playerActivity1.pendingAction = null; pa.run(); }
                }
                break;
            }
            case 20: {
                // Case 20 holds an action back while the overlay from case 19 is up.
                PlayerActivity playerActivity = (PlayerActivity)this.target;
                Runnable action = (Runnable)this.payload;

                // If the blocker is NOT on screen, run it right away and move on.
                if (!playerActivity.promptShown) {
                    action.run();
                    break;
                }

                // The blocker IS on screen, so park this action.
                // Only the newest can wait, so whatever was parked before gives up now.
                playerActivity.pendingAction = action;
                break;
            }
            case 21: {
                PlayerActivity  playerActivity = (PlayerActivity)this.target;
                // Case 21 hands the server-count JSON to the activity.
                playerActivity.updateProgress(((JSONObject)this.payload));
                break;
            }
            case 22: {
                // Case 22 must run off the UI thread because it sleeps; each response is posted to
                // the UI thread as a case 23 task.
                String u1 = (String)payload;
                PlayerActivity activity8 = (PlayerActivity) target;
                // Poll up to 40 times, 6 s apart, while the server still reports a partial list.
                for (int attempt = 0;
                     attempt < 40 && !activity8.isFinishing();
                     attempt++) {
                    try {
                        Thread.sleep(6000);
                        // The sleep comes first, so the first request goes out 6 s after start;
                        // each poll asks again for the same item, season, episode and token.
                        JSONObject response = StreamApi.parseJsonOrEmpty(StreamApi.streamRequest(u1, activity8.item.id, activity8.season, activity8.episode, activity8.unusedText).message);
                        JSONArray fresh = response.optJSONArray("servers");
                        boolean partial = response.optBoolean("partial");
                        activity8.runOnUiThread(new TaskRunner(activity8, fresh, 23));
                        // Polling stops once a response is not partial. An exception skips this
                        // check and the loop moves on, so the worst case is 40 × 6 = 240 s of
                        // sleeping plus the request time.
                        if (!partial) break;
                    } catch (Exception ignored) {}
                }
                // Runs however the loop ended, including when the activity is finishing, and then
                // posts PlayerActivityTask 13 to the UI thread.
                activity8.searchingMore = false;
                activity8.runOnUiThread(new PlayerActivityTask(activity8, 13));
                break;
            }
            case 23: {
                JSONArray f1 = (JSONArray)payload;
                PlayerActivity  activity = (PlayerActivity)target;
                // Case 23 ignores null or empty lists and does nothing if the activity is
                // finishing.
                if (f1 != null && f1.length() > 0 && !activity.isFinishing()) {
                    activity.mergeServers(f1, null); // merge the fresh rows
                    // Early in playback, move to the preferred provider once the fresh list has it.
                    if (activity.player != null && !activity.firstFrameShown
                            && activity.player.getCurrentPosition() < 90_000
                            && System.currentTimeMillis() - activity.startedAt < 90_000) {
                        String newP = activity.preferredAudioLanguage();
                        // An empty result or "orig" means keep the current server.
                        if (!newP.isEmpty() && !newP.equals("orig")) {
                            String[] first = null; boolean alreadyTried = false;
                            // s[0] is the provider name and s[3] the server index as text; the
                            // first row of that provider is the target, and any row of it matching
                            // the current index counts as already tried.
                            for (String[] s : (ArrayList<String[]>) activity.languageOptions()) if (s[0].equals(newP)) { if (first == null) first = s;
                                if (Integer.parseInt(s[3]) == activity.serverIndex) alreadyTried = true; }
                            // Switch only to a genuinely NEW provider we haven't tried yet.
                            if (first != null && !alreadyTried) { activity.audioLanguage = newP; activity.switchServer(Integer.parseInt(first[3]), false); }
                        }
                    }
                    // Runs whenever fresh rows were merged, whether or not a switch happened.
                    activity.renderPanel(); activity.updateControls();
                }
                break;
            }
            case 24: {
                // Case 24 puts the install UI into its indeterminate "Installing…" state.
                ProgressBar wheel1 = (ProgressBar)target;
                TextView installMsg = (TextView)payload;
                wheel1.setIndeterminate(true);
                installMsg.setText("Installing…");
                break;
            }
            case 25: {
                Activity a2 = ((Activity)target);
                // Case 25 builds the toast from the exception's message; a null message is shown
                // as "null".
                String msg1 = "Could not start the installer: " + ((Exception)payload).getMessage();
                Toast.makeText(a2, msg1, Toast.LENGTH_LONG).show();
                break;
            }
            case 26: {
                // Case 26 warms the cache for at most the first 30 ids and stops early when e_2.o
                // returns true.
                JSONArray ids = (JSONArray)target;
                Context a = (Context)payload;
                long t1 = System.currentTimeMillis(); int ok = 0;
                try {
                    for (int i = 0; i < Math.min(30, ids.length()) && !com.bumptech.glide.e_2.o(a); i++) {
                        String s = ids.optString(i);
                        // "m123" becomes movie 123 and "t45" becomes tv 45; anything else, such as
                        // "x1" or an id with ten digits, is skipped.
                        if (!s.matches("^[mt]\\d{1,9}$")) continue; // only our id shape
                        String t = s.charAt(0) == 't' ? "tv" : "movie";
                        DetailModel d = ApiClient.fetchDetails(Integer.parseInt(s.substring(1)), t);
                        if (d == null) continue;
                        // Titles without an image count as ready; titles with one count after the
                        // download attempt, even if it failed or timed out.
                        if (!d.item.posterPath.isEmpty()) {
                            // Download the image into the cache, waiting up to 20 s.
                            try {
                                com.bumptech.glide.RequestManager g = com.bumptech.glide.Glide.with(a);
                                com.bumptech.glide.RequestBuilder<java.io.File> f = g.downloadOnly()
                                        .load(ApiClient.buildImageUrl("w780", d.item.posterPath));
                                com.bumptech.glide.request.FutureTarget<java.io.File> fb = f.submit();
                                // Blocks this worker for up to 20 s per image, so 30 titles can
                                // spend up to 600 s waiting on images alone.
                                fb.get(20, TimeUnit.SECONDS);
                            } catch (Exception ignored) {}
                        }
                        ok++;
                    }
                } catch (Throwable ignored2) {}
                CacheCleaner.warming = false;
                // The count of ready titles is shown against the full array length, not against
                // the cap of 30.
                Log.i("CMWarm", "warm titles: " + ok + " of " + ids.length()
                        + " ready in " + (System.currentTimeMillis() - t1) / 1000 + " s");
                break;
            }
        }
    }
}
