/*
 * Checks LibraryStore's JSON-array storage directly: the capped, case-insensitive recent-search
 * list, "my list" matching by id and kind with a version counter bumped on each write, and watch
 * history giving progress, resume positions and a continue-watching list without finished items.
 */
package storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.core.DownloadProgress;
import app.core.MediaItem;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LibraryStoreTest {

    /**
     * Builds a bare MediaItem whose identity for these checks is its id and mediaType.
     */
    static MediaItem item(int id, String kind) {
        MediaItem m = new MediaItem();
        m.id = id;
        m.mediaType = kind;
        m.title = "T" + id;
        return m;
    }

    @Test
    public void recentSearchesAreNewestFirstWithoutDuplicatesAndCapped() {
        // Fourteen terms and then "Q3": the assertions allow only 12 entries, the newest first,
        // with the older lower-case "q3" gone rather than kept as a case-only duplicate.
        for (int i = 0; i < 14; i++) LibraryStore.addSearch("q" + i);
        LibraryStore.addSearch("Q3");
        JSONArray s = LibraryStore.readArray("searches");
        assertEquals(12, s.length());
        assertEquals("Q3", s.optString(0));
        assertEquals("q13", s.optString(1));
        for (int i = 1; i < s.length(); i++) assertFalse("q3".equalsIgnoreCase(s.optString(i)));
    }

    @Test
    public void myListMatchesByIdAndKindAndEveryWriteBumpsVersion() {
        // Snapshot taken first: writeArray and removeItem are the two writes, and the isInMyList
        // reads must not bump it, giving v + 2.
        int v = LibraryStore.version;
        LibraryStore.writeArray("list", new JSONArray().put(item(7, "tv").toJson()).put(item(8, "movie").toJson()));
        assertTrue(LibraryStore.isInMyList(item(7, "tv")));
        assertFalse(LibraryStore.isInMyList(item(7, "movie")));
        LibraryStore.removeItem(item(7, "tv"));
        assertFalse(LibraryStore.isInMyList(item(7, "tv")));
        assertTrue(LibraryStore.isInMyList(item(8, "movie")));
        assertEquals(v + 2, LibraryStore.version);
    }

    @Test
    public void historyGivesProgressAndContinueWatchingSkipsFinished() throws Exception {
        JSONArray hist = new JSONArray()
                .put(item(1, "tv").toJson().put("s", 2).put("e", 5).put("pos", 600000L).put("dur", 1200000L))
                .put(item(2, "movie").toJson().put("s", 0).put("e", 0).put("pos", 5900000L).put("dur", 6000000L));
        LibraryStore.writeArray("hist", hist);
        DownloadProgress p = LibraryStore.findProgress(item(1, "tv"));
        assertNotNull(p);
        assertEquals(2, p.tmdbId);
        assertEquals(5, p.episodeNumber);
        // 600000 of 1200000 ms is 0.5.
        assertEquals(0.5f, p.getProgress(), 0.001f);
        assertNull(LibraryStore.findProgress(item(1, "movie")));
        assertEquals(600000L, LibraryStore.resumeFor(item(1, "tv")).position);
        assertEquals(2, LibraryStore.all().size());
        // Only the tv item remains: the movie stands at 5900000 of 6000000 ms, about 98 percent,
        // and counts as finished.
        assertEquals(1, LibraryStore.recentItems().size());
        assertEquals(1, LibraryStore.recentItems().get(0).server.id);
    }
}
