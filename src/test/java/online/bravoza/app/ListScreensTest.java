/*
 * Opens ListActivity, TrendingActivity, GenresActivity and PersonActivity against responses seeded
 * through ApiClientTest. It checks what each screen shows and which list a tap opens. Lists are
 * named by short spec strings such as "t/genre/18" or "m/hits/8", and the tests pin how the
 * screens turn them into API paths and query parameters. The ApiClient cache is trimmed after
 * every test.
 */
package online.bravoza.app;

import static online.bravoza.app.DetailActivityTest.tap;
import static online.bravoza.app.DetailActivityTest.texts;
import static online.bravoza.app.DetailActivityTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.core.ApiClient;
import app.core.ApiClientTest;
import app.core.MediaItem;
import app.core.ResultsAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ListScreensTest {

    /**
     * Depth-first search that returns the first RecyclerView, or null if the tree has none.
     */
    static RecyclerView recycler(View v) {
        if (v instanceof RecyclerView) return (RecyclerView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            RecyclerView r = recycler(((ViewGroup) v).getChildAt(i));
            if (r != null) return r;
        }
        return null;
    }

    static ResultsAdapter results(Activity a) {
        // Assumes the first RecyclerView in the window uses a ResultsAdapter; any other adapter
        // fails the cast.
        return (ResultsAdapter) recycler(a.getWindow().getDecorView()).getAdapter();
    }

    static String page(String... titles) {
        // Builds lenient org.json text with unquoted keys and single quotes. For page("A", "B") it
        // gives
        // {results:[{id:1,title:'A',name:'A',poster_path:'/p0.jpg'},{id:2,title:'B',name:'B',poster_path:'/p1.jpg'}]}.
        // Ids start at 1 while poster numbers start at 0, and both title and name carry the text.
        // A title containing a single quote would break the string.
        StringBuilder sb = new StringBuilder("{results:[");
        for (int i = 0; i < titles.length; i++)
            sb.append(i > 0 ? "," : "").append("{id:").append(i + 1).append(",title:'").append(titles[i])
                    .append("',name:'").append(titles[i]).append("',poster_path:'/p").append(i).append(".jpg'}");
        return sb.append("]}").toString();
    }

    static Intent intent(Class<?> c) {
        return new Intent(RuntimeEnvironment.getApplication(), c);
    }

    @After
    public void clear() {
        ApiClient.trimCache(true);
    }

    @Test
    public void listScreenShowsTheSpecsTitles() throws Exception {
        // The spec t/indian/talk/hi must become this /discover/tv request with exactly these
        // parameters, or nothing seeded answers it.
        ApiClientTest.seed("/discover/tv", page("Talk A", "Talk B"), "with_genres", "10767", "with_original_language", "hi",
                "sort_by", "popularity.desc", "vote_count.gte", "1", "page", "1");
        ListActivity a = Robolectric.buildActivity(ListActivity.class,
                intent(ListActivity.class).putExtra("title", "Talk shows").putExtra("spec", "t/indian/talk/hi")).setup().get();
        waitUntil(() -> results(a).items.size() == 2);
        assertEquals("Talk A", ((MediaItem) results(a).items.get(0)).title);
        assertTrue(((MediaItem) results(a).items.get(0)).isTv());
        assertTrue(texts(a.getWindow().getDecorView()).toLowerCase().contains("series"));
        assertEquals(0f, a.titleView.getAlpha(), 0f);
    }

    @Test
    public void trendingChipsSwitchTheRouteAndNumberTheTopTen() throws Exception {
        ApiClientTest.seed("/trending/movie/day", page("M1", "M2"), "page", "1");
        ApiClientTest.seed("/trending/tv/week", page("S1", "S2", "S3"), "page", "1");
        TrendingActivity a = Robolectric.buildActivity(TrendingActivity.class, intent(TrendingActivity.class)).setup().get();
        // The first tab loads the day's movie trending. Tapping the series chip sets selectedTab
        // to t/trending/week and loads the weekly TV route.
        waitUntil(() -> a.adapter.items.size() == 2);
        tap(a.tabsContainer, "Series this week");
        assertEquals("t/trending/week", a.selectedTab);
        waitUntil(() -> a.adapter.items.size() == 3);
        // Positions count from 1 in list order, so the third item is 3.
        assertEquals(1, ((MediaItem) a.adapter.items.get(0)).position);
        assertEquals(3, ((MediaItem) a.adapter.items.get(2)).position);
    }

    @Test
    public void categoriesListGenresAndOpenTheirList() throws Exception {
        ApiClientTest.seed("/genre/movie/list", "{genres:[{id:28,name:'Action'},{id:35,name:'Comedy'}]}");
        ApiClientTest.seed("/genre/tv/list", "{genres:[{id:18,name:'Drama'}]}");
        GenresActivity a = Robolectric.buildActivity(GenresActivity.class, intent(GenresActivity.class)).setup().get();
        // Waits for the series genre Drama to appear before tapping.
        waitUntil(() -> texts(a.content2).contains("Drama"));
        tap(a.content2, "Action");
        Intent list = shadowOf(a).getNextStartedActivity();
        // Genre cards open ListActivity with a readable title and a spec made of m or t, genre,
        // and the genre id.
        assertEquals("Action movies", list.getStringExtra("title"));
        assertEquals("m/genre/28", list.getStringExtra("spec"));
        tap(a.content2, "Drama");
        assertEquals("t/genre/18", shadowOf(a).getNextStartedActivity().getStringExtra("spec"));
    }

    @Test
    public void failedCategoriesSayso() throws Exception {
        // Nothing is seeded, so the genre requests fail.
        GenresActivity a = Robolectric.buildActivity(GenresActivity.class, intent(GenresActivity.class)).setup().get();
        waitUntil(() -> texts(a.content2).contains("Couldn't load the categories"));
    }

    @Test
    public void platformOptionsOpenProviderLists() {
        // With the platforms extra the options show at once, without waiting on a load. Each opens
        // a provider spec or a hits spec for provider id 8.
        GenresActivity a = Robolectric.buildActivity(GenresActivity.class, intent(GenresActivity.class).putExtra("platforms", true)).setup().get();
        tap(a.content2, "Web series");
        Intent list = shadowOf(a).getNextStartedActivity();
        assertEquals("Netflix web series", list.getStringExtra("title"));
        assertEquals("t/provider/8", list.getStringExtra("spec"));
        tap(a.content2, "Biggest hits");
        assertEquals("m/hits/8", shadowOf(a).getNextStartedActivity().getStringExtra("spec"));
    }

    @Test
    public void personShowsProfileAndSwitchesCredits() throws Exception {
        ApiClientTest.seed("/person/9", "{id:9,name:'Pat',known_for_department:'Acting',birthday:'1970-01-02',place_of_birth:'Pune',"
                + "biography:'A long life.',combined_credits:{cast:["
                + "{id:1,media_type:'movie',title:'Old',release_date:'1999-01-01',poster_path:'/1.jpg'},"
                + "{id:2,media_type:'movie',title:'New',release_date:'2021-01-01',poster_path:'/2.jpg'},"
                + "{id:4,media_type:'tv',name:'Series',first_air_date:'2010-01-01',poster_path:'/4.jpg'}]}}",
                "append_to_response", "combined_credits");
        PersonActivity a = Robolectric.buildActivity(PersonActivity.class,
                intent(PersonActivity.class).putExtra("id", 9).putExtra("name", "Pat")).setup().get();
        // The first view lists only the two movie credits, not the series.
        waitUntil(() -> a.person != null && a.adapter.items.size() == 2);
        String t = texts(a.container);
        // "2 movies · 1 series" is counted from media_type across the cast credits.
        assertTrue(t, t.contains("Born 1970-01-02") && t.contains("Pune") && t.contains("2 movies · 1 series") && t.toLowerCase().contains("acting"));
        tap(a.container, "Series (1)");
        assertTrue(a.showSeries);
        waitUntil(() -> a.adapter.items.size() == 1);
        assertEquals("Series", ((MediaItem) a.adapter.items.get(0)).title);
        android.widget.TextView bio = (android.widget.TextView) DetailActivityTest.find(a.container, "A long life.");
        bio.performClick();
        // Tapping the biography lifts its line limit to Integer.MAX_VALUE.
        assertEquals(Integer.MAX_VALUE, bio.getMaxLines());
    }

    @Test
    public void unknownPersonOffersRetry() throws Exception {
        // Id 404 is not seeded, so the load fails. After Try again, the name from the intent extra
        // still shows.
        PersonActivity a = Robolectric.buildActivity(PersonActivity.class,
                intent(PersonActivity.class).putExtra("id", 404).putExtra("name", "Nobody")).setup().get();
        waitUntil(() -> texts(a.container).contains("Couldn't load this page"));
        tap(a.container, "Try again");
        assertTrue(texts(a.container).contains("Nobody"));
    }
}
