/*
 * The app's local store over the "lib" preferences that App opens: My List ("list", MediaItem
 * JSON, newest first), the watch history "hist" (newest first; each entry a MediaItem's JSON plus
 * s, e, pos and dur in ms, as the player writes it), recent searches ("searches") and settings
 * such as dl_wifi, dl_q, dl_lang and the player's p_* choices. version rises on every write, so
 * screens rebuild only when it has changed since they last looked.
 */
package storage;

import android.content.SharedPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.DownloadProgress;
import app.core.MediaItem;
import core.WatchState;

public final class LibraryStore {
    public static SharedPreferences prefs;
    public static volatile int version;

    public static void putPref(String key, String value) {
        prefs.edit().putString(key, value).apply();
        version++;
    }

    /** The array stored under key; a missing or unreadable value gives an empty one. */
    public static JSONArray readArray(String key) {
        try {
            return new JSONArray(prefs.getString(key, "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    public static void writeArray(String key, JSONArray array) {
        putPref(key, array.toString());
    }

    /** Puts the term first among the recent searches, without duplicates, keeping 12. */
    public static void addSearch(String term) {
        JSONArray old = readArray("searches");
        JSONArray out = new JSONArray().put(term);
        for (int i = 0; i < old.length() && out.length() < 12; i++) {
            if (!term.equalsIgnoreCase(old.optString(i))) out.put(old.optString(i));
        }
        writeArray("searches", out);
    }

    static boolean same(JSONObject o, MediaItem item) {
        return o != null && o.optInt("id") == item.id && o.optString("k").equals(item.mediaType);
    }

    public static boolean isInMyList(MediaItem item) {
        JSONArray list = readArray("list");
        for (int i = 0; i < list.length(); i++) {
            if (same(list.optJSONObject(i), item)) return true;
        }
        return false;
    }

    /** Drops the item (same id and kind) from My List. */
    public static void removeItem(MediaItem item) {
        JSONArray list = readArray("list");
        JSONArray out = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            if (!same(list.optJSONObject(i), item)) out.put(list.opt(i));
        }
        writeArray("list", out);
    }

    static DownloadProgress progressOf(JSONObject h, MediaItem item) {
        DownloadProgress p = new DownloadProgress();
        p.server = item;
        p.bytesDone = h.optLong("pos");
        p.totalBytes = h.optLong("dur");
        p.tmdbId = h.optInt("s");
        p.episodeNumber = h.optInt("e");
        return p;
    }

    /** The watch progress of a title (for a series, of its last watched episode), or null. */
    public static DownloadProgress findProgress(MediaItem item) {
        JSONArray hist = readArray("hist");
        for (int i = 0; i < hist.length(); i++) {
            JSONObject h = hist.optJSONObject(i);
            if (same(h, item)) return progressOf(h, item);
        }
        return null;
    }

    /** The same history entry as the player reads it back, or null. */
    public static WatchState resumeFor(MediaItem item) {
        DownloadProgress p = findProgress(item);
        if (p == null) return null;
        WatchState state = new WatchState();
        state.season = p.tmdbId;
        state.episode = p.episodeNumber;
        state.position = p.bytesDone;
        state.duration = p.totalBytes;
        return state;
    }

    /** The whole watch history, newest first. */
    public static ArrayList<DownloadProgress> all() {
        ArrayList<DownloadProgress> out = new ArrayList<>();
        JSONArray hist = readArray("hist");
        for (int i = 0; i < hist.length(); i++) {
            JSONObject h = hist.optJSONObject(i);
            if (h != null) out.add(progressOf(h, MediaItem.fromCache(h)));
        }
        return out;
    }

    /** Continue watching: the history entries not yet watched to 95 %, newest first. */
    public static ArrayList<DownloadProgress> recentItems() {
        ArrayList<DownloadProgress> out = new ArrayList<>();
        for (DownloadProgress p : all()) {
            if (p.getProgress() < 0.95f) out.add(p);
        }
        return out;
    }
}
