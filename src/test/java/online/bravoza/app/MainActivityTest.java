/*
 * Builds MainActivity and checks the home feed rows, bottom navigation between tab panels, the
 * More sheet, and deep links handled at launch and through new intents. selectedTab indexes the
 * tabs array, with 0 for home. The tests read loaders, adapters and panels straight from the
 * activity's fields.
 */
package online.bravoza.app;

import static online.bravoza.app.DetailActivityTest.find;
import static online.bravoza.app.DetailActivityTest.tap;
import static online.bravoza.app.DetailActivityTest.texts;
import static online.bravoza.app.DetailActivityTest.waitUntil;
import static online.bravoza.app.ListScreensTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.core.ApiClient;
import app.core.ApiClientTest;
import app.core.ContentLoader;
import app.core.HomeFeed;
import app.core.MediaInfo;
import app.core.MediaItem;
import app.core.ResultsAdapter;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The main screen: home rows, tabs, the More sheet, back and deep links. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void clear() {
        ApiClient.trimCache(true);
    }

    @Test
    @Config(qualifiers = "w411dp-h2000dp")
    public void homeRowsFillFromTheirLists() throws Exception {
        ApiClientTest.seed("/trending/movie/week", page("W1", "W2", "W3"), "page", "1");
        ApiClientTest.seed("/trending/movie/day", page("D1", "D2", "D3", "D4", "D5", "D6", "D7"), "page", "1");
        ApiClientTest.seed("/movie/now_playing", page("N1", "N2", "N3"), "page", "1", "region", "IN");
        // The tall screen qualifier gives the window more height than the default, so rows lower
        // in the feed have room.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        HomeFeed feed = a.homeFeed;
        // 7 fixed rows, 11 movie and 7 series category rows, the intro block
        assertEquals(26, feed.rows.size());
        // Index 7 is the row fed by the now_playing seed, as its first title N1 shows.
        MediaInfo cinemas = (MediaInfo) feed.rows.get(7);
        waitUntil(() -> feed.headerRow.tracks != null && feed.trendingRow.tracks != null && cinemas.tracks != null);
        // The header row takes all three titles of the weekly trending list.
        assertEquals(3, feed.headerRow.tracks.size());
        // The trending row numbers its seven items 1 to 7 in order.
        assertEquals(1, ((MediaItem) feed.trendingRow.tracks.get(0)).position);
        assertEquals(7, ((MediaItem) feed.trendingRow.tracks.get(6)).position);
        assertEquals("N1", ((MediaItem) cinemas.tracks.get(0)).title);
        String shown = texts(a.getWindow().getDecorView());
        assertTrue(shown, shown.contains("W1"));
        assertTrue(shown, shown.contains("Trending today"));
    }

    @Test
    public void bottomNavSwitchesTabsAndBackReturnsHome() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(a.bottomNav, "Series");
        // Idles the main looper before the tab state is read.
        ShadowLooper.idleMainLooper();
        assertEquals(2, a.selectedTab);
        assertEquals(View.VISIBLE, a.tabs[2].getVisibility());
        assertEquals(View.GONE, a.tabs[0].getVisibility());
        ResultsAdapter series = (ResultsAdapter) ((RecyclerView) a.tabs[2]).getAdapter();
        // Each grid's ResultsAdapter holds a ContentLoader whose input is the spec string. The
        // language chip rewrites it into a discover query with lang=ko.
        assertEquals("t/trending", ((ContentLoader) series.loader).input);
        // a language chip filters the grid and retitles the tab
        tap(a.tabs[2], "Korean");
        assertEquals("t/discover?lang=ko&genre=&sort=popularity.desc", ((ContentLoader) series.loader).input);
        assertTrue(texts(a.tabs[2]).contains("Korean Web Series"));
        // Back on a tab other than home returns to tab 0 rather than leaving.
        a.onBackPressed();
        assertEquals(0, a.selectedTab);
    }

    @Test
    public void moreOpensTheSheetOfOtherScreens() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(a.bottomNav, "More");
        // The sheet is a dialog, so its views are searched in the latest dialog's decor view.
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        tap(sheet, "Trending");
        assertEquals(TrendingActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deepLinksOpenDetailsOrTabs() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://site.example/watch/series/77"));
        // setup() handles the launch intent, and the path /watch/series/77 opens DetailActivity
        // for tv item 77.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, link).setup();
        MainActivity a = c.get();
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        MediaItem item = MediaItem.fromCache(new JSONObject(detail.getStringExtra("item")));
        assertEquals(77, item.id);
        assertEquals("tv", item.mediaType);
        // newIntent delivers later links to the same activity: live-tv selects tab 4 and builds
        // its panel, and anime selects tab 3.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://site.example/live-tv")));
        assertEquals(4, a.selectedTab);
        assertNotNull(a.liveTvPanel);
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://site.example/anime")));
        assertEquals(3, a.selectedTab);
        ShadowLooper.idleMainLooper();
        // the logo on another tab goes home
        tap(a.topBar, "BRAVOZA");
        assertEquals(0, a.selectedTab);
        // The anime tab keeps its content after going home.
        assertNotNull(find(a.tabs[3], "Anime series"));
    }
}
