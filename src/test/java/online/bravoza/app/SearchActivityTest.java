/*
 * Drives SearchActivity under Robolectric against canned API responses: live suggestions whose
 * rows open PersonActivity or DetailActivity, a submitted search that fills the results and status
 * line and is kept as a recent search, and a home view with recent chips and trending titles. Each
 * test seeds its responses before building the activity, since the trending test's home view loads
 * during setup.
 */
package online.bravoza.app;

import static online.bravoza.app.DetailActivityTest.tap;
import static online.bravoza.app.DetailActivityTest.texts;
import static online.bravoza.app.DetailActivityTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;

import app.core.ApiClient;
import app.core.ApiClientTest;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    /**
     * Canned responses for the term "up": the multi-search gives one movie and one person, and the
     * movie and tv searches give one result each, matching the 2 results the submit tests wait
     * for. The trailing strings are name/value pairs of query parameters.
     */
    static void seedUp() throws Exception {
        ApiClientTest.seed("/search/multi", "{results:["
                + "{media_type:'movie',id:1,title:'Up',poster_path:'/u.jpg',release_date:'2009-05-28',vote_count:900},"
                + "{media_type:'person',id:7,name:'Pat Up',profile_path:'/p.jpg',popularity:5,known_for_department:'Acting',"
                + "known_for:[{title:'Up'}]}]}", "query", "up", "include_adult", "false");
        ApiClientTest.seed("/search/movie", "{results:[{id:1,title:'Up',poster_path:'/u.jpg',vote_count:900,release_date:'2009-05-28'}]}",
                "query", "up", "page", "1", "include_adult", "false");
        ApiClientTest.seed("/search/tv", "{results:[{id:2,name:'Up Show',poster_path:'/s.jpg',first_air_date:'2001-01-01'}]}",
                "query", "up", "page", "1", "include_adult", "false");
    }

    @After
    public void clear() {
        ApiClient.trimCache(true);
    }

    @Test
    public void typingShowsSuggestionsAndAPersonRowOpensThePerson() throws Exception {
        seedUp();
        SearchActivity a = Robolectric.buildActivity(SearchActivity.class).setup().get();
        a.searchInput.setText("up");
        // Advances the main looper clock by 300 ms, so any task the text change posted with a
        // delay inside that span runs before the polling starts.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        // On timeout, rethrows with the search id, the suggestions scroll's visibility code (0
        // visible, 8 gone) and the texts shown.
        try { waitUntil(() -> texts(a.suggestionsContent).contains("Pat Up")); } catch (AssertionError e) { throw new AssertionError(a.searchId + " " + a.suggestionsScroll.getVisibility() + " [" + texts(a.suggestionsContent) + "]"); }
        String t = texts(a.suggestionsContent);
        // Both subtitles come from the seed: the movie's kind with the year of 2009-05-28, and the
        // person's known_for_department with its known_for title.
        assertTrue(t, t.contains("Movie · 2009") && t.contains("Acting · Up"));
        tap(a.suggestionsContent, "Pat Up");
        // getNextStartedActivity removes the intent it returns, so the check after the next tap
        // sees only that tap's intent.
        Intent person = shadowOf(a).getNextStartedActivity();
        assertEquals(PersonActivity.class.getName(), person.getComponent().getClassName());
        assertEquals(7, person.getIntExtra("id", 0));
        tap(a.suggestionsContent, "Up");
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
    }

    @Test
    public void submittingSearchesRemembersTheTermAndClearForgetsIt() throws Exception {
        seedUp();
        SearchActivity a = Robolectric.buildActivity(SearchActivity.class).setup().get();
        a.searchInput.setText("up");
        a.searchInput.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitUntil(() -> a.resultsAdapter.items.size() == 2 && a.statusText.getText().toString().startsWith("2 results"));
        assertEquals("2 results for “up”", a.statusText.getText().toString());

        a.searchInput.setText("");
        waitUntil(() -> texts(a.homeContent).contains("Recent searches"));
        tap(a.homeContent, "Clear");
        // Checked right after the tap with no wait, so Clear has to update the home view at once.
        assertFalse(texts(a.homeContent).contains("Recent searches"));
    }

    @Test
    public void recentChipSearchesAgainAndTrendingFillsTheHome() throws Exception {
        seedUp();
        ApiClientTest.seed("/trending/all/day", "{results:[{media_type:'tv',id:3,name:'Hot Show',poster_path:'/h.jpg',first_air_date:'2024-02-02'},"
                + "{media_type:'person',id:8,name:'Someone'}]}", "page", "1");
        storage.LibraryStore.addSearch("up");
        SearchActivity a = Robolectric.buildActivity(SearchActivity.class).setup().get();
        waitUntil(() -> texts(a.homeContent).contains("Hot Show"));
        // The trending seed also holds a person, and the home is expected to list only the show.
        assertFalse(texts(a.homeContent).contains("Someone"));
        tap(a.homeContent, "up");
        assertEquals("up", a.query);
        waitUntil(() -> a.resultsAdapter.items.size() == 2);
    }
}
