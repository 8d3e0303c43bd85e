/*
 * Exercises the home screen's click listeners in a set-up MainActivity and reads the Intents that
 * Robolectric records rather than starting screens. Cards go through ClickHandler, and chips go
 * through ActionClickListener and ActionClickListener2. Each check takes the next started activity
 * in order, so every tap is checked before the next one. The last test calls ContentLoader's
 * password check directly.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import online.bravoza.app.DetailActivity;
import online.bravoza.app.GenresActivity;
import online.bravoza.app.ListActivity;
import online.bravoza.app.MainActivity;
import online.bravoza.app.PlayerActivity;

/** Taps on home cards and chips, and the operator console's password gate. */
@RunWith(RobolectricTestRunner.class)
public class HomeCardsTest {

    /**
     * Builds a bare item titled T plus its id, which is enough for the click paths under test.
     */
    static MediaItem item(int id, String type) {
        MediaItem m = new MediaItem();
        m.id = id;
        m.mediaType = type;
        m.title = "T" + id;
        return m;
    }

    @Test
    public void rowCardOpensDetailOrResumesInContinueWatching() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ResultsAdapter2 row = new ResultsAdapter2(a);
        View card = new View(a);
        // With no selection listener on the row, a card tap opens DetailActivity.
        new ClickHandler(row, item(5, "movie"), null, 11).onClick(card);
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        // the continue-watching row resumes at the saved episode instead
        CategoryRowView continueRow = new CategoryRowView(a.homeFeed);
        DownloadProgress saved = new DownloadProgress();
        saved.tmdbId = 2;
        saved.episodeNumber = 3;
        MediaItem show = item(9, "tv");
        HashMap<String, DownloadProgress> byKey = new HashMap<>();
        byKey.put(show.key(), saved);
        // Giving the row a SizeAwareConsumer with saved progress keyed by show.key() switches the
        // tap to resuming playback.
        row.selectionListener = new SizeAwareConsumer(continueRow, byKey);
        new ClickHandler(row, show, null, 11).onClick(card);
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        // The saved values 2 and 3 arrive as the season and episode extras.
        assertEquals(2, play.getIntExtra("season", 0));
        assertEquals(3, play.getIntExtra("episode", 0));
    }

    @Test
    public void quickFilterChipsOpenListsOrCategories() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        View v = new View(a);
        new app.player.ui.ActionClickListener(a.homeFeed, HomeFeed.providerFilters[0], 0).onClick(v);
        Intent list = shadowOf(a).getNextStartedActivity();
        assertEquals(ListActivity.class.getName(), list.getComponent().getClassName());
        // The first provider filter opens a list whose spec is m/provider/8.
        assertEquals("m/provider/8", list.getStringExtra("spec"));
        new app.player.ui.ActionClickListener(a.homeFeed, HomeFeed.providerFilters[9], 0).onClick(v);
        // Filter index 9 leads to the genre screen instead of a list.
        assertEquals(GenresActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void providerChipSelectsItsHits() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        BiggestHitsSection hits = new BiggestHitsSection(a.homeFeed);
        java.util.ArrayList<MediaItem> cached = new java.util.ArrayList<>();
        cached.add(item(1, "movie"));
        // Filling the cache under the provider id in advance lets bindChips show hits without a
        // network call.
        a.homeFeed.genreCache.put("119", cached);
        new ActionClickListener2(hits, HomeFeed.providers[1], 6).onClick(hits);
        // The chip stores its provider's id, here 119, as the selected provider.
        assertEquals("119", a.homeFeed.providerId);
        hits.bindChips();
        assertEquals(cached, hits.listAdapter.entries);
    }

    @Test
    public void masterPasswordGateRefusesAGuess() throws Exception {
        // A wrong guess, padded with spaces, makes run return null.
        assertNull(new ContentLoader(3, "  not the password ").run());
    }
}
