/*
 * Drives DetailActivity through taps on its real view tree, for a seeded TV show and for an
 * unseeded movie. The static helpers waitUntil, texts, tap and find are imported by the other
 * screen tests. find matches a text view exactly, tap clicks its nearest clickable ancestor, and
 * waitUntil pumps the main looper until a load finishes. Each test opens the activity with a
 * MediaItem serialized into the "item" extra.
 */
package online.bravoza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.core.ApiClient;
import app.core.ApiClientTest;
import app.core.MediaItem;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {

    /** Runs the main looper until the condition holds (background loads post their results there). */
    public static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of idling and a 10 ms sleep, about 5 s, before giving up.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // One last idle runs anything posted during the final sleep, then the condition is checked
        // and a false result fails with "timed out".
        ShadowLooper.idleMainLooper();
        assertTrue("timed out", done.getAsBoolean());
    }

    /** All texts under the view, one per line. */
    public static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        // Depth-first with the parent before its children, so the lines follow the order of the
        // layout.
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    /** Taps the nearest clickable view around the first text view showing exactly this text. */
    public static void tap(View root, String text) {
        View v = find(root, text);
        assertNotNull("no view with text " + text, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        // v has climbed from the text view to its first ancestor with a click listener, so tapping
        // a label reaches its row or button.
        v.performClick();
    }

    public static View find(View v, String text) {
        // contentEquals compares the whole CharSequence, so "Season 1" does not match "Season 10".
        // The first match in depth-first order wins.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    static DetailActivity open(int id, String type, String title) {
        MediaItem item = new MediaItem();
        item.id = id;
        item.mediaType = type;
        item.title = title;
        // The item is passed as its toJson string, and setup() runs create, start and resume
        // before the test reads views.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class).putExtra("item", item.toJson().toString());
        return Robolectric.buildActivity(DetailActivity.class, i).setup().get();
    }

    @After
    public void clear() {
        // Trims ApiClient's cache with the true flag after every test, keeping what one test
        // seeded out of the next.
        ApiClient.trimCache(true);
    }

    @Test
    public void showWithSeasonsAndEpisodes() throws Exception {
        ApiClientTest.seedTvShow();
        DetailActivity a = open(77, "tv", "Show");
        waitUntil(() -> a.details != null && texts(a.episodeList).contains("1. Pilot"));
        String body = texts(a.body);
        assertTrue(body, body.contains("Season 1") && body.contains("Season 2"));
        assertTrue(body, body.contains("Drama") && body.contains("U/A 16+") && body.contains("Actor") && body.contains("Hero"));
        // Episode 2 airs on a future date. Tapping it must only show a toast, while episode 1
        // starts PlayerActivity with season and episode extras.
        assertTrue(body, body.contains("2. Next") && body.contains("Airs 2099-01-01"));
        assertEquals(View.GONE, a.downloadSeasonButton.getVisibility());

        tap(a.episodeList, "2. Next");
        assertEquals("This episode comes out on 2099-01-01.", ShadowToast.getTextOfLatestToast());
        tap(a.episodeList, "1. Pilot");
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(1, play.getIntExtra("season", 0));
        assertEquals(1, play.getIntExtra("episode", 0));

        // The season label is a tap target that reloads the episode list. season becomes 2 once
        // that season's first episode shows.
        tap(a.body, "Season 2");
        waitUntil(() -> texts(a.episodeList).contains("1. Return"));
        assertEquals(2, a.season);
    }

    @Test
    public void failedLogoShowsTheTitle() throws Exception {
        ApiClientTest.seedTvShow();
        DetailActivity a = open(77, "tv", "Show");
        // indexOfChild(null) is -1, so this stays false until a "Show" text is a direct child of
        // body.
        waitUntil(() -> a.details != null && a.body.indexOfChild(find(a.body, "Show")) >= 0);
    }

    @Test
    public void myListTrailerAndCastButtons() throws Exception {
        ApiClientTest.seedTvShow();
        DetailActivity a = open(77, "tv", "Show");
        waitUntil(() -> a.details != null);
        // Each tap toggles the list entry, and the label switches between My List and In My List.
        tap(a.body, "My List");
        assertTrue(storage.LibraryStore.isInMyList(a.item));
        assertNotNull(find(a.body, "In My List"));
        tap(a.body, "In My List");
        assertTrue(!storage.LibraryStore.isInMyList(a.item));

        tap(a.body, "Trailer");
        Intent trailer = shadowOf(a).getNextStartedActivity();
        assertEquals("https://www.youtube.com/watch?v=trailer1", trailer.getDataString());

        tap(a.body, "Actor");
        Intent person = shadowOf(a).getNextStartedActivity();
        assertEquals(PersonActivity.class.getName(), person.getComponent().getClassName());
        assertEquals(5, person.getIntExtra("id", 0));
        assertEquals("Actor", person.getStringExtra("name"));
    }

    @Test
    public void failedLoadOffersRetry() throws Exception {
        // Id 424242 is not seeded, so the load fails and the page offers a retry.
        DetailActivity a = open(424242, "movie", "Gone");
        waitUntil(() -> texts(a.body).contains("Couldn't load this page"));
        assertNotNull(find(a.body, "Try again"));
    }
}
