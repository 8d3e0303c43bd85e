/*
 * Background loads for several screens; the kind picks the load. 5: the movie and the TV genre
 * lists for the categories screen. 6: the home carousel (trending this week). 7: the home "Trending
 * today" grid, its top ten numbered. 8: the home "On air now" row, the first twelve channels by
 * category and then language. 9: all live channels for the Live TV tab. 12: today's trending movies and series for the search screen,
 * as rows for SearchActivity.resultRow (at most 10). 11: a fresh player token for the player after
 * the server denied the old one (a SourceInfo, as StreamApi.playerToken gives it).
 */
package app.player;

import java.util.ArrayList;
import java.util.Collections;

import app.core.ApiClient;
import app.core.ContentLoader;
import app.core.LiveChannels;
import app.core.MediaItem;
import app.core.StreamApi;
import app.core.StreamInfo3;
import app.core.ThrowingCallable;
import app.sort.MultiTypeComparator;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GenericHandler implements ThrowingCallable {
    public final int kind;

    public GenericHandler(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object run() throws Exception {
        switch (this.kind) {
            case 5:
                return new ArrayList[]{ApiClient.fetchGenres(false), ApiClient.fetchGenres(true)};
            case 6:
                return ApiClient.fetchList(1, "m/trending/week");
            case 7:
                return new ContentLoader(6, "m/trending/day").fetchPage(1);
            case 8: {
                ArrayList<JSONObject> channels = LiveChannels.listChannels();
                Collections.sort(channels, new MultiTypeComparator(22));
                return new ArrayList<>(channels.subList(0, Math.min(12, channels.size())));
            }
            case 9:
                return LiveChannels.listChannels();
            case 11:
                return StreamApi.playerToken(true);
            case 12: {
                ArrayList<StreamInfo3> rows = new ArrayList<>();
                JSONObject json = ApiClient.getCachedJson("/trending/all/day", ApiClient.params("page", "1"), 1800);
                JSONArray results = json == null ? null : json.optJSONArray("results");
                if (results == null) throw new Exception("offline");
                for (int i = 0; i < results.length() && rows.size() < 10; i++) {
                    JSONObject r = results.optJSONObject(i);
                    String type = r == null ? "" : r.optString("media_type");
                    if (!"movie".equals(type) && !"tv".equals(type)) continue;
                    if (r.isNull("poster_path") || r.optString("poster_path").isEmpty() || r.optBoolean("adult")) continue;
                    MediaItem item = MediaItem.fromTmdb(type, r);
                    if (item.id <= 0 || item.title.isEmpty()) continue;
                    StreamInfo3 row = new StreamInfo3();
                    row.type = item.mediaType;
                    row.id = item.id;
                    row.title = item.title;
                    row.year = item.year;
                    row.posterPath = ApiClient.buildImageUrl("w92", item.posterPath);
                    rows.add(row);
                }
                return rows;
            }
        }
        throw new IllegalStateException("unknown kind " + this.kind);
    }
}
