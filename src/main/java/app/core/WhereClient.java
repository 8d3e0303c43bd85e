/*
 * Finds and stores a "where" record naming the current site, mirrors, direct origin, lookup
 * endpoints and player URL. getLookups gives the endpoints to ask, fetchWhere downloads and checks
 * one answer, and saveWhere stores a record only when its "u" timestamp is newer than the one
 * already stored. applyCachedWhere works the other way and overwrites a fetched object with a
 * newer cached one. The class has only static members: a latch, a last-check time and a
 * four-thread executor are exposed for callers.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class WhereClient {
    public static volatile CountDownLatch whereLatch;
    public static volatile long lastCheckTime;
    public static final ExecutorService executor =
        Executors.newFixedThreadPool(4, new NamedThreadFactory(3));

    public static void addNormalizedUrl(String what, ArrayList<String> out) {
        if (what == null) return;
        what = what.trim().replaceAll("/+$", "");
        // HTTPS only, and no whitespace in the host
        if (!what.matches("^https://[^/\\s]+(/\\S*)?$") || out.contains(what)) return;
        out.add(what);
    }

    /** One lookup: returns the record JSON, or null if not found or not a valid record. */
    public static JSONObject fetchWhere(String where) throws IOException {
        // Connect waits up to 4 s and each read up to 5 s. Connection errors propagate as
        // IOException, and the finally block disconnects on every path, early returns included.
        HttpURLConnection c = (HttpURLConnection) new URL(where).openConnection();
        c.setConnectTimeout(4000);
        c.setReadTimeout(5000);
        c.setRequestProperty("User-Agent", "BravoZaApp/6.3");
        c.setRequestProperty("Accept", "application/json");
        try {
            if (c.getResponseCode() != 200) return null;
            JSONObject found;
            String body;
            try (InputStream in = c.getInputStream();
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0;) {
                    out.write(buf, 0, n);
                    // The size is checked after each write, so up to about 36 KiB can be buffered
                    // before the method gives up and returns null.
                    if (out.size() > 32 * 1024) return null; // cap the body size
                }
                body = out.toString("UTF-8");
            }
            // The body is parsed by e_2.x, and the result is accepted only if its kind is "where"
            // and its u is positive.
            found = com.bumptech.glide.e_2.x(body);
            if (found == null || !"where".equals(found.optString("kind")) || found.optLong("u") <= 0)
                return null;
            return found;
        } finally {
            c.disconnect();
        }
    }

    /** If the cached record is newer than `got`, its site, mirrors and player URL override `got`;
     *  otherwise `got`'s direct origin and lookups are persisted. */
    public static void applyCachedWhere(Context context, JSONObject got) {
        try {
            // An unreadable or unparsable cached value is ignored and handled as if there were no
            // cache.
            JSONObject cached = null;
            try {
                String raw = com.bumptech.glide.e_2.t(context).getString("where", "");
                if (!raw.isEmpty()) cached = new JSONObject(raw);
            } catch (Exception ignored) {}
            // The comparison is strict, so on equal timestamps got keeps its own values. site
            // falls back to got's own site when the cache has none, and playerUrl is replaced only
            // by an HTTPS value. The return skips the persisting below.
            if (cached != null && cached.optLong("u") > got.optLong("u")) {
                got.put("site", cached.optString("site", got.optString("site")));
                if (cached.has("mirrors")) got.put("mirrors", cached.getJSONArray("mirrors"));
                if (cached.optString("playerUrl").startsWith("https://"))
                    got.put("playerUrl", cached.optString("playerUrl"));
                return;
            }
            SharedPreferences.Editor ed = com.bumptech.glide.e_2.t(context).edit();
            String dir = got.optString("direct").replaceAll("/+$", "");
            if (dir.matches("^https?://[^/\\s]+$")) ed.putString("direct", dir);
            JSONArray lk = got.optJSONArray("lookups");
            if (lk != null && lk.length() > 0) ed.putString("lookups", lk.toString());
            ed.apply();
        } catch (Exception ignored) {}
    }

    /** Remember the newest record seen and cache its site, mirrors, direct origin,
     *  lookups and player URL. */
    public static synchronized void saveWhere(
        Context context, JSONObject position, String source
    ) {
        // Synchronized on the class, so concurrent saves are serialized and the newest-u check
        // cannot interleave with another write. A u that is not strictly greater than where_u,
        // which defaults to 0, is dropped.
        long updated = position.optLong("u");
        SharedPreferences prefs = com.bumptech.glide.e_2.t(context);
        if (updated <= prefs.getLong("where_u", 0)) return;
        // Reject a record claiming to be from the far future; it would win every
        // later freshness comparison.
        if (updated > System.currentTimeMillis() + 24L * 60 * 60 * 1000) return;
        // Keeps the raw record, its timestamp, where it came from and the wall-clock time of
        // saving, all written to the "cm" preferences.
        SharedPreferences.Editor ed = context.getSharedPreferences("cm", 0).edit()
            .putString("where", position.toString())
            .putLong("where_u", updated)
            .putString("where_from", source)
            .putLong("where_at", System.currentTimeMillis());
        // Each field is filtered on its own: site and player need HTTPS, direct must be a bare
        // origin, mirrors are stored when present and lookups when non-empty.
        String site = position.optString("site").replaceAll("/+$", "");
        if (site.startsWith("https://")) ed.putString("site", site);
        JSONArray mirrors = position.optJSONArray("mirrors");
        if (mirrors != null) ed.putString("mirrors", mirrors.toString());
        String dir = position.optString("direct").replaceAll("/+$", "");
        if (dir.matches("^https?://[^/\\s]+$")) ed.putString("direct", dir);
        JSONArray nextLookups = position.optJSONArray("lookups");
        if (nextLookups != null && nextLookups.length() > 0) ed.putString("lookups", nextLookups.toString());
        String player = position.optString("playerUrl").replaceAll("/+$", "");
        if (player.startsWith("https://")) ed.putString("player", player);

        // Merge the new player URL, site and mirrors into the cached config, if there is one.
        JSONObject cached = com.bumptech.glide.e_2.d(context);
        // The merge happens only when a config exists and the player URL is HTTPS. A failure here
        // skips the merge, while the other edits are still applied.
        if (cached != null && player.startsWith("https://")) {
            try { cached.put("playerUrl", player);
                if (site.startsWith("https://")) cached.put("site", site);
                if (mirrors != null) cached.put("mirrors", mirrors);
                ed.putString("cfg", cached.toString()); } catch (Exception ignored) {}
        }
        ed.apply();
        Log.i("CMWhere", "record " + updated + " from " + source + ": site " + site + ", server " + dir);
    }

    /** The lookup list: persisted ones first, then the compiled-in set. */
    public static List<String> getLookups(Context context) {
        ArrayList<String> lookups = new ArrayList<>();
        try {
            // Stored lookups go first, so each wins over an identical built-in one. If the stored
            // list cannot be parsed, only the built-ins are used.
            JSONArray cached = new JSONArray(com.bumptech.glide.e_2.t(context).getString("lookups", "[]"));
            for (int i = 0; i < cached.length(); i++) addNormalizedUrl(cached.optString(i), lookups);
        } catch (Exception ignored) {}
        for (String bake : "https://lookup1.example,https://lookup2.example,https://lookup3.example,https://lookup4.example,https://lookup5.example,https://lookup6.example".split(",")) addNormalizedUrl(bake, lookups);
        // Example: ten distinct stored plus six built-in gives 16, and only the first 12 are
        // returned, so just two built-ins remain. The subList is a view of the list.
        return lookups.size() > 12 ? lookups.subList(0, 12) : lookups; // at most 12
    }
}
