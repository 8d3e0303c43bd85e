/*
 * Streams found for a title, kept on the phone as one JSON object keyed "movie:ID" or
 * "tv:ID:S:E". Each value is {c: source name, s: stream URL, y: type, r: referer, ts: first stored,
 * v: verified}. Callers that change the map load, edit and save it while holding the class lock.
 */
package app.core;

import android.content.Context;

import org.json.JSONObject;

public final class FindCache {
    public static synchronized JSONObject load(Context context) {
        try {
            return new JSONObject(context.getSharedPreferences("finds", 0).getString("all", "{}"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    public static synchronized void save(Context context, JSONObject all) {
        context.getSharedPreferences("finds", 0).edit().putString("all", all.toString()).apply();
    }

    /** The stored stream for one title, or null. */
    public static synchronized JSONObject lookup(Context context, String key) {
        return load(context).optJSONObject(key);
    }
}
