/*
 * Drives the download sheet inside a live DownloadsActivity, against the local HTTP server that
 * DownloadEngineTest.Server provides. Each test opens the dialog with showDownloadDialog, then
 * waits for text to appear in the dialog's view tree, since the lookups finish off the main
 * thread. texts, find and await search the views by text prefix. tearDown stops the server that
 * each test stores in the server field.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import online.bravoza.app.DlService;
import online.bravoza.app.DownloadsActivity;

/** The download sheet: copies found, servers tested, quality sized, download queued. */
@RunWith(RobolectricTestRunner.class)
public class DownloadSheetTest {
    /**
     * Set by each test so tearDown can stop it; it stays null if a test fails before starting one.
     */
    DownloadEngineTest.Server server;

    @After
    public void tearDown() {
        if (server != null) server.http.stop(0);
    }

    /**
     * Collects every TextView under v depth-first, v included; buttons count too, since they
     * extend TextView.
     */
    static void texts(View v, ArrayList<TextView> out) {
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }

    /**
     * Returns the first TextView in tree order whose text starts with prefix, or null when none
     * does.
     */
    static TextView find(View root, String prefix) {
        ArrayList<TextView> all = new ArrayList<>();
        texts(root, all);
        for (TextView t : all) if (t.getText().toString().startsWith(prefix)) return t;
        return null;
    }

    /**
     * Polls up to 300 times, running queued main-looper work and sleeping 30 ms between tries,
     * which gives background work about 9 seconds; a null on timeout makes the caller's
     * assertNotNull fail.
     */
    static TextView await(View root, String prefix) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            TextView t = find(root, prefix);
            if (t != null) return t;
            Thread.sleep(30);
        }
        return null;
    }

    @Test
    public void sheetQueuesTheChosenLanguageAndQualityAndStartsTheService() throws Exception {
        // Resets the static download index so findById sees only what this click queues.
        DownloadIndex.items.clear();
        DownloadIndex.loaded = false;
        DownloadIndex.scheduled = false;
        DownloadsActivity activity = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
        server = new DownloadEngineTest.Server();
        server.use(activity);
        MediaItem item = MediaItem.fromCache(new JSONObject("{\"id\":21,\"k\":\"movie\",\"t\":\"Film\"}"));
        // A single EpisodeRef of zeros is passed with 10, the runtime in minutes that the size
        // estimate uses: 2,000,000 bits/s × 600 s ÷ 8 = 150,000,000 bytes, about 143 after
        // dividing by 1024 × 1024.
        DownloadSheet.showDownloadDialog(activity, item, Collections.singletonList(new EpisodeRef(0, 0, "")), 10, null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog.getWindow().getDecorView();
        assertNotNull(await(root, "Server speed on your connection"));
        assertNotNull(find(root, "Hindi"));
        assertNotNull(find(root, "Subtitles"));
        // The sizes come from the master playlist: 2,000,000 bits/s for ten minutes.
        TextView button = await(root, "Download \u00b7 143 MB");
        assertNotNull(button);
        assertNotNull(find(root, "720p"));
        button.performClick();
        // The queued id joins the kind and the numeric id, so movie and 21 give movie:21.
        DownloadItem d = DownloadIndex.findById(activity, "movie:21");
        assertNotNull(d);
        assertEquals(0, d.state);
        assertEquals("hi", d.language);
        assertEquals(720, d.height);
        assertEquals("Alpha", d.server);
        assertTrue(d.hasSubs);
        // Queuing also starts DlService to run the download.
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(DlService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void lookupFailureShowsTheErrorAndRetry() throws Exception {
        DownloadsActivity activity = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
        server = new DownloadEngineTest.Server();
        server.use(activity);
        // A title the server has no copy in a known language of: the lookup answers 404.
        server.http.removeContext("/");
        // The token endpoint still answers 200, so the failure comes from the lookup itself, which
        // gets a 503 with an error body.
        server.http.createContext("/", x -> DownloadEngineTest.Server.send(x, x.getRequestURI().getPath().equals("/api/token") ? 200 : 503,
                "application/json", x.getRequestURI().getPath().equals("/api/token") ? "{\"token\":\"t\"}" : "{\"error\":\"server\"}"));
        MediaItem item = MediaItem.fromCache(new JSONObject("{\"id\":22,\"k\":\"movie\",\"t\":\"Film\"}"));
        DownloadSheet.showDownloadDialog(activity, item, Collections.singletonList(new EpisodeRef(0, 0, "")), 90, null);
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The sheet shows the connection error with a retry button in place of the choices.
        assertNotNull(await(root, "Can't reach our server"));
        assertNotNull(find(root, "Try again"));
    }
}
