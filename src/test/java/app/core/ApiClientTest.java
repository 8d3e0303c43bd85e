/*
 * Tests ApiClient without a network by seeding its in-memory cache directly: seed rebuilds the
 * same key getCachedJson derives from an endpoint and its parameters and stores a response under
 * it. The tests then call fetchDetails, fetchEpisodes, fetchPerson and search and check how the
 * raw JSON is mapped onto the app's model objects. Ids that were never seeded show the failure
 * results. clear runs after every test, so the seeded entries in the shared static cache do not
 * leak from one test into the next. Two further tests cover the LRU map behind the cache and
 * MediaItem.isUpcoming.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import app.util.LruLinkedMap;
import core.PersonDetails;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric is needed because seed builds its key with android.net.Uri, which does not work on a
 * plain JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    /** Puts a fresh response into ApiClient's memory cache under the key getCachedJson derives. */
    public static void seed(String endpoint, String json, String... params) throws Exception {
        // A TreeMap orders the parameters by name, so the key is the same whatever order they are
        // passed in.
        TreeMap<String, String> sorted = new TreeMap<>(ApiClient.params(params));
        // For example, "/tv/77" becomes the API base plus "/tv/77", followed by the sorted query
        // parameters.
        Uri.Builder b = Uri.parse("https://api.tmdb.org/3" + endpoint).buildUpon();
        for (Map.Entry<String, String> e : sorted.entrySet()) b.appendQueryParameter(e.getKey(), e.getValue());
        StringBuilder hex = new StringBuilder();
        // The key is the SHA-1 of the full URL string as lowercase hex; %02x writes two digits per
        // byte, so leading zeros survive and the key is always 40 characters.
        for (byte x : MessageDigest.getInstance("SHA-1").digest(b.build().toString().getBytes(StandardCharsets.UTF_8)))
            hex.append(String.format("%02x", x));
        ApiClient.L1_CACHE.put(hex.toString(), new TimedJson(System.currentTimeMillis(), new JSONObject(json)));
    }

    public static void seedTvShow() throws Exception {
        // These parameters must match the ones fetchDetails sends exactly, or the entry lands
        // under a different key and the fetch misses it. The JSON uses unquoted names and single
        // quotes, which the lenient org.json parser accepts.
        seed("/tv/77", "{id:77,name:'Show',first_air_date:'2019-03-01',overview:'O',runtime:0,episode_run_time:[42],"
                + "genres:[{name:'Drama'}],created_by:[{name:'Ann'}],networks:[{name:'Net'}],"
                + "content_ratings:{results:[{iso_3166_1:'US',rating:'TV-14'},{iso_3166_1:'IN',rating:'U/A 16+'}]},"
                + "aggregate_credits:{cast:[{id:5,name:'Actor',profile_path:'/a.jpg',roles:[{character:'Hero'}]}]},"
                + "videos:{results:[{site:'YouTube',type:'Teaser',key:'teaser00'},{site:'YouTube',type:'Trailer',official:false,key:'trailer1'}]},"
                + "images:{logos:[{iso_639_1:'fr',file_path:'/fr.png'},{iso_639_1:'en',file_path:'/en.png'}]},"
                + "seasons:[{season_number:0,episode_count:3,name:'Specials'},{season_number:1,episode_count:2,name:'Season 1'},"
                + "{season_number:2,episode_count:1,name:'SEASON 02'}],similar:{results:[]}}",
                "append_to_response", "aggregate_credits,videos,content_ratings,similar,images", "include_image_language", "en,null");
        // Season 1 has an episode dated 2099, so it holds both a past and a future episode. Season
        // 0 ("Specials") gets no seeded episode list.
        seed("/tv/77/season/1", "{episodes:[{episode_number:1,name:'Pilot',overview:'First',air_date:'2019-03-01',runtime:40,still_path:'/s1.jpg'},"
                + "{episode_number:2,name:'Next',air_date:'2099-01-01'}]}");
        seed("/tv/77/season/2", "{episodes:[{episode_number:1,name:'Return',air_date:'2020-05-01'}]}");
    }

    @After
    public void clear() {
        // Runs after every test, because the cache is static and shared across tests.
        ApiClient.trimCache(true);
    }

    @Test
    public void detailsOfAShowKeepRealSeasonsAndPickTheTrailerLogoAndRating() throws Exception {
        seedTvShow();
        DetailModel d = ApiClient.fetchDetails(77, "tv");
        assertEquals("Show", d.item.title);
        // The show's own runtime is 0, so the expected 42 can only come from episode_run_time.
        assertEquals(42, d.runtime);
        // Three seasons are listed, but only two are expected; Specials (season 0) is not among
        // them.
        assertEquals(2, d.seasons.size());
        assertEquals(1, d.seasons.get(0).count);
        // Season 1 lists two episodes, one of them in 2099, which lines up with the expected count
        // of 1 against a total of 2.
        assertEquals(2, d.seasons.get(0).total);
        assertEquals("SEASON 02", d.seasons.get(1).text);
        // The Trailer is expected even though it is marked official:false and the Teaser comes
        // first.
        assertEquals("trailer1", d.trailerKey);
        // The English logo is expected although the French one is listed first.
        assertEquals("/en.png", d.logoPath);
        // The IN rating is expected, not the US "TV-14" that comes before it.
        assertEquals("U/A 16+", d.certification);
        assertEquals("Hero", d.cast.get(0).character);
        assertEquals(5, d.cast.get(0).id);
        assertEquals("Ann", d.creators.get(0));
    }

    @Test
    public void episodesCarryNumberNameDateRuntimeAndStill() throws Exception {
        seedTvShow();
        ArrayList<TrackInfo> eps = ApiClient.fetchEpisodes(77, 1);
        assertEquals(2, eps.size());
        // The episode is mapped onto TrackInfo fields: width holds the episode number, label the
        // name, mimeType the air date, height the runtime, codec the still path and url the
        // overview.
        assertEquals(1, eps.get(0).width);
        assertEquals("Pilot", eps.get(0).label);
        assertEquals("2019-03-01", eps.get(0).mimeType);
        assertEquals(40, eps.get(0).height);
        assertEquals("/s1.jpg", eps.get(0).codec);
        assertEquals("First", eps.get(0).url);
        // Episode 2 has no still_path, so the field is expected to be "" rather than null.
        assertEquals("", eps.get(1).codec);
    }

    @Test
    public void personSplitsCreditsNewestFirstOncePerTitle() throws Exception {
        // The data holds four cast credits plus one crew credit for id 2, which is already in the
        // cast. Id 3 has a null poster, and the deathday is null.
        seed("/person/9", "{id:9,name:'Pat',known_for_department:'Acting',birthday:'1970-01-02',deathday:null,place_of_birth:'Pune',"
                + "biography:'Bio',combined_credits:{cast:["
                + "{id:1,media_type:'movie',title:'Old',release_date:'1999-01-01',poster_path:'/1.jpg'},"
                + "{id:2,media_type:'movie',title:'New',release_date:'2021-01-01',poster_path:'/2.jpg'},"
                + "{id:3,media_type:'movie',title:'NoPoster',release_date:'2022-01-01',poster_path:null},"
                + "{id:4,media_type:'tv',name:'Series',first_air_date:'2010-01-01',poster_path:'/4.jpg'}],"
                + "crew:[{id:2,media_type:'movie',title:'New',release_date:'2021-01-01',poster_path:'/2.jpg',job:'Producer'}]}}",
                "append_to_response", "combined_credits");
        PersonDetails p = ApiClient.fetchPerson(9);
        assertEquals("Pat", p.name);
        // A null deathday is expected to come back as "", not null.
        assertEquals("", p.deathday);
        assertEquals("Pune", p.birthplace);
        // Only Old and New are expected: the credit without a poster is left out, and id 2 counts
        // once even though it appears in both cast and crew.
        assertEquals(2, p.movies.size());
        // 2021 comes before 1999, so the order is newest first, not the order of the input.
        assertEquals("New", p.movies.get(0).title);
        assertEquals("Old", p.movies.get(1).title);
        assertEquals(1, p.series.size());
        assertTrue(p.series.get(0).isTv());
    }

    @Test
    public void failedFetchGivesNullDetailsAndEmptyEpisodes() {
        // None of these ids were seeded, so each call shows its failure result: null details, an
        // empty episode list and a null person.
        assertNull(ApiClient.fetchDetails(123456, "movie"));
        assertTrue(ApiClient.fetchEpisodes(123456, 1).isEmpty());
        assertNull(ApiClient.fetchPerson(123456));
    }

    @Test
    public void shortSearchMergesMovieAndTvResults() throws Exception {
        // Both endpoints are seeded under the query "up", so the padded query "  up " must be
        // trimmed to find them.
        seed("/search/movie", "{results:[{id:1,title:'Up',poster_path:'/u.jpg',vote_count:900,release_date:'2009-05-28'}]}",
                "query", "up", "page", "1", "include_adult", "false");
        seed("/search/tv", "{results:[{id:2,name:'Up Show',poster_path:'/s.jpg',first_air_date:'2001-01-01'}]}",
                "query", "up", "page", "1", "include_adult", "false");
        PendingState r = ApiClient.search(1, "  up ");
        assertFalse(r.failed);
        assertEquals(2, r.items.size());
        // Movie results are expected before TV results in the merged list.
        assertEquals("movie", r.items.get(0).mediaType);
        assertEquals("tv", r.items.get(1).mediaType);
    }

    @Test
    public void memoryCacheDropsTheLeastRecentlyUsedEntry() {
        LruLinkedMap<String, Integer> m = new LruLinkedMap<>(2, 0.75f, true, 1);
        m.put("a", 1);
        m.put("b", 2);
        // Reading "a" makes it the most recently used entry, so putting "c" into a map of capacity
        // 2 evicts "b" instead.
        m.get("a");
        m.put("c", 3);
        assertTrue(m.containsKey("a"));
        assertFalse(m.containsKey("b"));
    }

    @Test
    public void skippedMovieIdsAndFutureDatesAreUpcoming() {
        MediaItem m = new MediaItem();
        m.id = 42;
        m.releaseDate = "2000-01-01";
        assertFalse(m.isUpcoming());
        // skipMovieIds is a static set, so the finally block removes the id again and other tests
        // keep a clean set.
        ApiClient2.skipMovieIds.add(42);
        try {
            assertTrue(m.isUpcoming());
        } finally {
            ApiClient2.skipMovieIds.remove(42);
        }
        // A far-future release date makes the item upcoming on its own, without the skip list.
        m.releaseDate = "2999-01-01";
        assertTrue(m.isUpcoming());
    }
}
