/*
 * Keeps a local search index as a JSON array file in app storage and serves it from memory. The
 * first call to loadIndex reads and parses the file once under a class lock and caches its
 * objects. Every call then checks the file's age and may start one background rebuild on a thread
 * named "cm-index". The cached list is returned right away, so callers may get an empty or older
 * list while a rebuild runs.
 */
package app.core;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.player.ui.BackgroundTask;
import online.bravoza.app.App;

import org.json.JSONArray;

public abstract class SearchIndex {
    /**
     * JSON keys kept for each indexed entry.
     */
    public static final String[] indexedFields = {"id", "title", "name", "original_title", "original_name", "poster_path", "backdrop_path", "release_date", "first_air_date", "original_language", "vote_average", "vote_count", "popularity"};
    /**
     * Each row holds a media type ("movie" or "tv"), a query string of filter and sort parameters,
     * and an integer.
     */
    public static final Object[][] searchSeeds = {new Object[]{"movie", "with_original_language=hi&sort_by=vote_count.desc", 15}, new Object[]{"movie", "with_original_language=hi&sort_by=popularity.desc", 3}, new Object[]{"movie", "with_original_language=te&sort_by=vote_count.desc", 5}, new Object[]{"movie", "with_original_language=ta&sort_by=vote_count.desc", 5}, new Object[]{"movie", "with_original_language=ml&sort_by=vote_count.desc", 3}, new Object[]{"movie", "with_original_language=kn&sort_by=vote_count.desc", 2}, new Object[]{"movie", "sort_by=vote_count.desc", 20}, new Object[]{"movie", "sort_by=popularity.desc", 3}, new Object[]{"tv", "with_original_language=hi&sort_by=vote_count.desc", 8}, new Object[]{"tv", "with_original_language=hi&sort_by=popularity.desc", 2}, new Object[]{"tv", "sort_by=vote_count.desc", 10}, new Object[]{"tv", "with_original_language=ko&sort_by=vote_count.desc", 2}};
    /**
     * Replaced as a whole rather than changed in place, and volatile, so readers on other threads
     * see either the old list or the new one.
     */
    public static volatile List cachedIndex = Collections.emptyList();
    public static volatile long lastRefreshMillis = 0;
    public static volatile boolean loaded = false;
    public static volatile boolean refreshing = false;

    public static File indexFile() {
        return new File(App.instance.getFilesDir(), "search-index.json");
    }

    /**
     * The first check outside the lock keeps later calls lock-free; the second inside the lock
     * stops two first calls from both reading the file.
     */
    public static List loadIndex() {
        if (!loaded) {
            synchronized (SearchIndex.class) {
                if (!loaded) {
                    // Set before reading, so a missing, unreadable or malformed file is never
                    // retried here and the index stays empty in memory.
                    loaded = true;
                    File file = indexFile();
                    if (file.isFile()) {
                        try {
                            FileInputStream fis = new FileInputStream(file);
                            try {
                                try {
                                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                                    // Reads in 64 KiB chunks until read returns no bytes, then
                                    // decodes the whole buffer as UTF-8.
                                    byte[] chunk = new byte[65536];
                                    while (true) {
                                        int r = fis.read(chunk);
                                        if (r <= 0) {
                                            break;
                                        }
                                        buffer.write(chunk, 0, r);
                                    }
                                    JSONArray results = new JSONArray(buffer.toString("UTF-8"));
                                    List list = new ArrayList(results.length());
                                    for (int i = 0; i < results.length(); i++) {
                                        list.add(results.getJSONObject(i));
                                    }
                                    // Published only after every element parsed, so a parse error
                                    // leaves the previous list in place.
                                    cachedIndex = list;
                                } finally {
                                    fis.close();
                                }
                            } catch (Exception e) {
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        }
        // Runs on every call, not only the first, so a long-lived process still notices when the
        // file ages past the limit.
        File file = indexFile();
        // Rebuild in the background when the index is missing or older than a week, at most every 30 minutes.
        boolean stale = !file.isFile() || System.currentTimeMillis() - file.lastModified() > 604800000;
        if (stale && !refreshing && System.currentTimeMillis() - lastRefreshMillis > 1800000) {
            // Stamping the time here starts the 30-minute wait before another rebuild is allowed.
            refreshing = true;
            lastRefreshMillis = System.currentTimeMillis();
            new Thread(new BackgroundTask(4), "cm-index").start();
        }
        return cachedIndex;
    }
}
