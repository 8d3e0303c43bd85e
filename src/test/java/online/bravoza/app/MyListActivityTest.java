/*
 * Seeds the saved list through LibraryStore and checks that MyListActivity shows it. Its chips and
 * the history extra switch between My List and watch history.
 */
package online.bravoza.app;

import static online.bravoza.app.DetailActivityTest.tap;
import static online.bravoza.app.DetailActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import app.core.MediaItem;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyListActivityTest {

    static MediaItem item(int id, String type, String title) {
        MediaItem m = new MediaItem();
        m.id = id;
        m.mediaType = type;
        m.title = title;
        return m;
    }

    @Test
    public void savedListAndHistoryChips() {
        // Writes two entries under the "list" key before the activity is built, so it reads them
        // when created, in this order.
        storage.LibraryStore.writeArray("list", new JSONArray().put(item(1, "movie", "Saved One").toJson()).put(item(2, "tv", "Saved Two").toJson()));
        MyListActivity a = Robolectric.buildActivity(MyListActivity.class).setup().get();
        assertEquals(2, a.items.size());
        assertEquals("Saved One", ((MediaItem) a.items.get(0)).title);
        assertTrue(texts(a.container).contains("Long-press a title to remove it."));
        tap(a.container, "Continue watching");
        assertTrue(a.showHistory);
        assertTrue(texts(a.container).contains("Watch history"));
        // In history mode, items holds the history entries.
        assertEquals(a.historyItems.size(), a.items.size());
    }

    @Test
    public void historyExtraOpensTheHistory() {
        // The "history" extra set to true opens on watch history instead of the saved list.
        MyListActivity a = Robolectric.buildActivity(MyListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MyListActivity.class).putExtra("history", true)).setup().get();
        assertTrue(a.showHistory);
        assertTrue(texts(a.container).contains("Watch history"));
        tap(a.container, "My List");
        assertTrue(!a.showHistory);
    }
}
