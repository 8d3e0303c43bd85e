/*
 * Checks that a missing search index is rebuilt on a background thread from the discover seeds.
 * seedDiscover fills ApiClient's response cache through ApiClientTest.seed, with one title on page
 * 1 of each seed and an empty page 2, so no network is needed. clear trims that cache after each
 * test. The test resets SearchIndex's static state, then polls the refreshing flag until the
 * rebuild ends.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchIndexTest {

    @After
    public void clear() {
        ApiClient.trimCache(true);
    }

    /** Page 1 of every discover seed holds one title (the first two seeds share one); page 2 is empty. */
    static void seedDiscover() throws Exception {
        for (int s = 0; s < SearchIndex.searchSeeds.length; s++) {
            Object[] seed = SearchIndex.searchSeeds[s];
            // seed[0] is the discover path and seed[1] its query string; parsing the query behind
            // a dummy host lets Uri split out the parameters.
            Uri q = Uri.parse("x://x/?" + seed[1]);
            for (int page = 1; page <= 2; page++) {
                List<String> params = new ArrayList<>();
                for (String n : q.getQueryParameterNames()) { params.add(n); params.add(q.getQueryParameter(n)); }
                params.add("page"); params.add(String.valueOf(page));
                // The seeded parameters must match the request exactly, page and include_adult
                // included, or the cache lookup misses.
                params.add("include_adult"); params.add("false");
                // Seeds 0 and 1 both return id 100, so the rebuilt index holds one entry fewer
                // than there are seeds.
                int id = s == 1 ? 100 : 100 + s;
                // org.json accepts this lenient JSON with bare keys and single quotes.
                String body = page == 2 ? "{results:[]}" : "{results:[{id:" + id + ",title:'T" + id + "',name:'T" + id
                        + "',poster_path:'/x.jpg',overview:'dropped',vote_count:10}]}";
                ApiClientTest.seed("/discover/" + seed[0], body, params.toArray(new String[0]));
            }
        }
    }

    @Test
    public void missingIndexIsRebuiltInTheBackgroundFromTheDiscoverSeeds() throws Exception {
        seedDiscover();
        SearchIndex.indexFile().delete();
        SearchIndex.loaded = false;
        SearchIndex.refreshing = false;
        SearchIndex.lastRefreshMillis = 0;
        SearchIndex.cachedIndex = new ArrayList();
        // The first load returns empty at once and only starts the rebuild.
        assertTrue(SearchIndex.loadIndex().isEmpty());
        assertTrue(SearchIndex.refreshing);
        // Waits up to 500 × 10 ms, five seconds, for the rebuild to finish.
        for (int i = 0; i < 500 && SearchIndex.refreshing; i++) Thread.sleep(10);
        assertFalse(SearchIndex.refreshing);
        List index = SearchIndex.loadIndex();
        assertEquals(SearchIndex.searchSeeds.length - 1, index.size());
        JSONObject first = (JSONObject) index.get(0);
        assertEquals("m", first.getString("kind"));
        // The stored entries have their overview text stripped.
        assertFalse(first.has("overview"));
        assertTrue(SearchIndex.indexFile().isFile());
        int tv = 0;
        for (Object o : index) if ("t".equals(((JSONObject) o).getString("kind"))) tv++;
        assertEquals(4, tv);
    }
}
