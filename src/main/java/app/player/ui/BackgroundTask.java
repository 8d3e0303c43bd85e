/*
 * Background job whose kind picks the work. Kind 4 rebuilds the local search index: it pages
 * through the TMDB /discover seeds in SearchIndex.searchSeeds (type, filter query, page count),
 * keeps SearchIndex.indexedFields of each result plus "kind" ("t" for tv, "m" for movies), drops
 * repeats, writes filesDir/search-index.json and swaps the list into SearchIndex.cachedIndex.
 * A run that gets no results at all keeps the old file and list.
 */
package app.player.ui;

import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import app.core.ApiClient;
import app.core.SearchIndex;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BackgroundTask implements Runnable {
    public final int kind;

    public BackgroundTask(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 4:
                try {
                    rebuildIndex();
                } catch (Exception ignored) {
                } finally {
                    SearchIndex.refreshing = false;
                }
                return;
        }
    }

    public static void rebuildIndex() throws Exception {
        List<JSONObject> list = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        for (Object[] seed : SearchIndex.searchSeeds) {
            String type = (String) seed[0];
            Uri filters = Uri.parse("x://x/?" + seed[1]);
            int pages = (Integer) seed[2];
            for (int page = 1; page <= pages; page++) {
                HashMap<String, String> params = ApiClient.params("page", String.valueOf(page), "include_adult", "false");
                for (String name : filters.getQueryParameterNames()) params.put(name, filters.getQueryParameter(name));
                JSONObject json = ApiClient.getCachedJson("/discover/" + type, params, 86400);
                JSONArray results = json == null ? null : json.optJSONArray("results");
                if (results == null || results.length() == 0) break;
                for (int i = 0; i < results.length(); i++) {
                    JSONObject r = results.optJSONObject(i);
                    if (r == null || r.optInt("id") == 0 || r.optBoolean("adult")) continue;
                    String kind = "tv".equals(type) ? "t" : "m";
                    if (!seen.add(kind + r.optInt("id"))) continue;
                    JSONObject entry = new JSONObject();
                    for (String field : SearchIndex.indexedFields) {
                        if (r.has(field) && !r.isNull(field)) entry.put(field, r.get(field));
                    }
                    entry.put("kind", kind);
                    list.add(entry);
                }
            }
        }
        if (list.isEmpty()) return;
        File file = SearchIndex.indexFile();
        File tmp = new File(file.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(new JSONArray(list).toString().getBytes(StandardCharsets.UTF_8));
        }
        if (!tmp.renameTo(file)) throw new Exception("rename failed");
        SearchIndex.cachedIndex = list;
    }
}
