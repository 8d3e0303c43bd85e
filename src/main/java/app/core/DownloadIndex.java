/*
 * Static registry of all downloads, kept in items and saved as a JSON array in dl/index.json under
 * the app files directory. Every reader calls loadIndex first, which reads the file only once, and
 * methods that change items call saveIndex and then scheduleNotify. Most methods are static
 * synchronized and share the class lock that guards items; getItems hands out a copy so callers
 * can iterate without holding it.
 */
package app.core;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import online.bravoza.app.App;

import org.json.JSONArray;

import app.task.TaskRunner;
import app.player.ui.UiTask;
import storage.LibraryStore;

public abstract class DownloadIndex {
    /** Loaded once from the index file. Guarded by the class lock. */
    public static final ArrayList<DownloadItem> items = new ArrayList<>();
    /**
     * Set before the file is read, so a missing or unreadable index is never read again, and items
     * parsed before an error are kept.
     */
    public static boolean loaded;

    public static final CopyOnWriteArrayList<SegmentCallback> listeners = new CopyOnWriteArrayList<>();
    /**
     * Only ever set to true in this class; while it is true, scheduleNotify posts nothing.
     */
    public static volatile boolean scheduled;

    public static synchronized ArrayList<DownloadItem> getItems(Context ctx) {
        loadIndex(ctx);
        // A copy, so callers can iterate or sort it while saveIndex, remove or loadIndex change
        // the real list.
        return new ArrayList<>(items);
    }

    /** Post a notification 400 ms later unless one is already scheduled. */
    public static void scheduleNotify() {
        if (scheduled) return;
        scheduled = true;
        // The UiTask with mode 1 runs after the delay; any calls made while scheduled is true post
        // nothing more.
        App.mainHandler.postDelayed(new UiTask(1), 400);
    }

    public static File itemFile(Context ctx, DownloadItem d) {
        // Every run of characters outside a-z and 0-9 becomes a single underscore, so "tv:550:1:3"
        // maps to the folder "tv_550_1_3" and "movie:42" to "movie_42".
        return new File(getDownloadDir(ctx), d.itemId.replaceAll("[^a-z0-9]+", "_"));
    }

    /** Readable time left for a number of seconds. */
    public static String formatRemaining(long seconds) {
        // Examples: 45 gives "45 s left", 125 gives "2 min left", 3725 gives "1 h 2 min left";
        // zero or a negative value gives an empty string.
        if (seconds <= 0) return "";
        if (seconds < 60) return seconds + " s left";
        if (seconds < 3600) return (seconds / 60) + " min left";
        return (seconds / 3600) + " h " + ((seconds % 3600) / 60) + " min left";
    }

    public static synchronized DownloadItem findById(Context ctx, String id) {
        loadIndex(ctx);
        // Linear scan for an exact itemId; it returns the live object, so changes made to it are
        // written by the next saveIndex.
        for (DownloadItem d : items) if (d.itemId.equals(id)) return d;
        return null;
    }

    /** Stable identifier for one download request. */
    public static String itemKey(String kind, int tmdbId, int season, int episode) {
        // Movies ignore season and episode, so every request for one movie shares the key "movie:"
        // followed by its tmdbId.
        return "tv".equals(kind) ? "tv:" + tmdbId + ":" + season + ":" + episode : "movie:" + tmdbId;
    }

    public static synchronized void loadIndex(Context ctx) {
        if (loaded) return;
        loaded = true;
        File idx = new File(getDownloadDir(ctx), "index.json");
        // With no index file the list just stays empty.
        if (!idx.isFile()) return;
        try (FileInputStream in = new FileInputStream(idx)) {
            // Read until the whole file is in or the stream ends.
            byte[] buf = new byte[(int) idx.length()];
            int off = 0, n;
            while (off < buf.length && (n = in.read(buf, off, buf.length - off)) >= 0) off += n;
            JSONArray arr = new JSONArray(new String(buf, 0, off, StandardCharsets.UTF_8));
            for (int i = 0; i < arr.length(); i++) {
                DownloadItem d = DownloadItem.fromJson(arr.getJSONObject(i));
                // Records without an id are skipped here and so disappear at the next saveIndex.
                if (d.itemId.isEmpty()) continue;
                // A download left running comes back as pending.
                if (d.state == 1) d.state = 0;
                // A finished entry whose file is missing is marked as failed.
                if (d.state == 4 && !new File(itemFile(ctx, d), d.sourceUrl).isFile()) {
                    // The entry stays in items with state 3 and an error text instead of being
                    // dropped.
                    d.state = 3;
                    d.error = "The downloaded files are missing. Download again.";
                }
                items.add(d);
            }
        } catch (Exception e) {
            // On any read or parse error, items added before it stay, and loaded stays true.
            Log.w("CMDl", "index unreadable", e);
        }
    }

    /** Pick the next download to run: running ones first, then queued ones. */
    public static synchronized DownloadItem nextPending(Context ctx) {
        loadIndex(ctx);
        // Walks items in list order, so the earliest entry with a given state is picked.
        for (DownloadItem d : items) if (d.state == 1) return d;
        for (DownloadItem d : items) if (d.state == 0) return d;
        return null;
    }

    /** Find the download for a title and episode. */
    public static DownloadItem findForRequest(Context ctx, MediaItem item, int season, int episode) {
        if (item == null) return null;
        // Season and episode only affect the key when item.mediaType is "tv".
        String id = itemKey(item.mediaType, item.id, season, episode);
        return findById(ctx, id);
    }

    /** Stop an unfinished download and set its state to 2. */
    public static void requeue(Context ctx, String id) {
        DownloadItem d = findById(ctx, id);
        // Finished downloads and unknown ids are left as they are.
        if (d == null || d.state == 4) return;
        // cancelled is the in-memory flag, while state 2 is the value that saveIndex persists.
        d.cancelled = true;
        d.state = 2;
        d.statusText = "";
        saveIndex(ctx);
        scheduleNotify();
    }

    /** Return the finished download only when its file exists. */
    public static DownloadItem findReady(Context ctx, MediaItem item, int season, int episode) {
        // For anything that is not TV, season and episode are forced to 0 before the lookup.
        DownloadItem d = findForRequest(ctx, item, item == null || !item.isTv() ? 0 : season,
                item == null || !item.isTv() ? 0 : episode);
        if (d == null || d.state != 4) return null;
        // The file is checked on every call, so an entry whose file vanished after startup reads
        // as not ready while its state is still 4.
        return new File(itemFile(ctx, d), d.sourceUrl).isFile() ? d : null;
    }

    /** Stop a download, drop it from the index and clean it up in the background. */
    public static void remove(Context ctx, String id) {
        DownloadItem d;
        // Lookup, removal and save run under one hold of the class lock, so other synchronized
        // methods never see the item half removed; findById and saveIndex re-enter the same lock.
        synchronized (DownloadIndex.class) {
            d = findById(ctx, id);
            if (d == null) return;
            d.cancelled = true;
            items.remove(d);
            saveIndex(ctx);
        }
        // TaskRunner mode 11 gets the removed item and runs on App.slowExecutor, outside the lock.
        App.slowExecutor.execute(new TaskRunner(d, ctx, 11));
        scheduleNotify();
    }

    /** Deletes the .part files of downloads that are not finished and not running. */
    public static void clearInProgressPartials(Context ctx) {
        for (DownloadItem d : new ArrayList<>(getItems(ctx))) {
            if (d.state != 4 && !DownloadUtils.activeTitles.contains(d.itemId)) {
                CacheCleaner.deleteParts(itemFile(ctx, d));
            }
        }
    }

    public static File getDownloadDir(Context ctx) {
        // index.json and every item folder live in a "dl" folder under the app's files directory.
        return new File(ctx.getFilesDir(), "dl");
    }

    /** Write the index to a temp file and rename it into place. */
    public static synchronized void saveIndex(Context ctx) {
        JSONArray arr = new JSONArray();
        for (DownloadItem d : items) arr.put(d.toJson());
        File dir = getDownloadDir(ctx);
        // The result of mkdirs is not checked; if the folder is missing, opening the temp file
        // throws and the method returns.
        dir.mkdirs();
        File tmp = new File(dir, "index.json.tmp"), idx = new File(dir, "index.json");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(arr.toString().getBytes(StandardCharsets.UTF_8));
            // Synced before the rename so the data is on disk before it replaces the old index.
            out.getFD().sync();
        } catch (Exception e) {
            // On a write error the existing index.json stays as it was.
            return;
        }
        // If renaming over the existing file fails, the old index is deleted and the rename is
        // tried once more.
        if (!tmp.renameTo(idx)) {
            idx.delete();
            tmp.renameTo(idx);
        }
    }

    public static String formatSize(long bytes) {
        // Binary units, with 1 GB being 2^30 bytes; for example 3,500,000,000 bytes gives "3.3
        // GB".
        if (bytes >= 1L << 30) return String.format(Locale.US, "%.1f GB", bytes / 1073741824.0);
        // Below 10 MB one decimal is kept, so 5,242,880 bytes gives "5.0 MB"; from 10 MB up the
        // value is rounded to whole MB.
        if (bytes >= 1L << 20) return bytes < 10L << 20
                ? String.format(Locale.US, "%.1f MB", bytes / 1048576.0)
                : Math.round(bytes / 1048576.0) + " MB";
        // Below 1 MB whole KB are shown with a floor of 1, so 0 or 300 bytes both show "1 KB".
        return Math.max(1, bytes / 1024) + " KB";
    }

    /** True when the user has asked to download on Wi-Fi only. */
    public static boolean isWifiOnly() { return "1".equals(LibraryStore.prefs.getString("dl_wifi", "0")); }
}
