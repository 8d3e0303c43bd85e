/*
 * Wraps the TMDB v3 REST API for search, browsing lists, genres, title details and season
 * episodes, and turns the JSON into MediaItem, DetailModel and TrackInfo objects. Every request
 * goes through getCachedJson, which first checks an in-memory map, then a file per URL under the
 * app cache dir, and only then calls fetchRemote. Entries that are past their TTL but still within
 * a wider grace window are returned at once while a single FetchTask refreshes them in the
 * background. search fans out movie, TV and multi-search requests on a shared thread pool and
 * merges them into one scored, deduplicated list.
 */
package app.core;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import online.bravoza.app.App;

import app.net.HttpClient;
import app.task.FetchTask;
import app.util.LruLinkedMap;
import core.PersonDetails;
import core.TextUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only static members are declared, and the class is abstract, so it is used through its statics
 * rather than as an instance.
 */
public abstract class ApiClient {

    private static final String        TMDB_READ_TOKEN = "YOUR_TMDB_READ_TOKEN";
    private static final String        BASE_URL        = "https://api.tmdb.org/3";
    private static final String        IMG_BASE        = "https://image.tmdb.org/t/p/";
    /**
     * Freshness window in seconds for detail and episode responses, so 21600 means six hours
     * before a response counts as stale.
     */
    static final int                   DETAIL_TTL      = 21600;

    /**
     * Capacity passed to the LruLinkedMap behind L1_CACHE.
     */
    private static final int CACHE_MAX = 64;
    /**
     * Keys are SHA-1 hex strings of the full request URL. The synchronized wrapper locks single
     * calls only, so any code that iterates must hold the map's lock, as trimCache does.
     */
    public static final Map<String, TimedJson> L1_CACHE =
            Collections.synchronizedMap(new LruLinkedMap<>(CACHE_MAX, 0.75f, true, 1));
    /**
     * A cached pool creates threads on demand with no upper bound, so every parallel search
     * request and background refresh can run at once.
     */
    public static final ExecutorService                   EXECUTOR     = Executors.newCachedThreadPool();
    /**
     * Holds cache keys that already have a background refresh queued, so a burst of stale reads
     * starts only one FetchTask per URL.
     */
    public static final ConcurrentHashMap.KeySetView<String, Boolean> PENDING_REFRESHES =
            ConcurrentHashMap.newKeySet();

    // ── search ────────────────────────────────────────────────────

    public static PendingState search(int page, String query) {
        // Collapses runs of whitespace and caps the query at 100 characters before anything else,
        // so it also becomes the same cache key. For example "  the   matrix " becomes "the
        // matrix".
        query = query.trim().replaceAll("\\s+", " ");
        if (query.length() > 100) query = query.substring(0, 100);

        // The list is created before the empty check, so callers always get a non-null list, and
        // an empty query is not marked as failed.
        PendingState fr = new PendingState();
        fr.items = new ArrayList<>();
        if (query.isEmpty()) return fr;

        // The movie search runs on the pool while the TV search runs on this thread, so the two
        // requests overlap.
        Future fMovie = EXECUTOR.submit(new MovieSearchCall(page, query));
        JSONObject tvResult = getCachedJson("/search/tv",
                params("query", query, "page", String.valueOf(page), "include_adult", "false"), 300);
        JSONObject movieResult = null;
        // Any failure or interruption of the movie task leaves movieResult null, which is then
        // treated the same as an empty response.
        try { movieResult = (JSONObject) fMovie.get(); } catch (Exception ignored) {}
        // Marked failed only when both requests produced nothing; a single missing side still
        // gives partial results.
        if (movieResult == null && tvResult == null) fr.failed = true;

        // Keyed by "movie:id" or "tv:id" with insertion order kept. Movie results go in first, so
        // on equal sort keys they come before TV results.
        LinkedHashMap<String, ChannelEntry> merged = new LinkedHashMap<>();
        addResults(merged, movieResult, "movie", query);
        addResults(merged, tvResult, "tv", query);

        // The extra local and expanded passes run only on page 1 and only when the query has at
        // least 3 non-space characters. For example "a b" counts as 2 and skips them.
        boolean strongest = page == 1 && query.replace(" ", "").length() >= 3;
        if (strongest) {
            ArrayList<ChannelEntry> privateCandidates = new ArrayList<>();
            // Local items need a similarity of at least 0.72 to be considered. An item whose kind
            // is "t" is treated as TV and everything else as a movie.
            for (JSONObject item : (List<JSONObject>) SearchIndex.loadIndex()) {
                double score = matchScore(query, item);
                if (score >= 0.72) {
                    ChannelEntry entry = new ChannelEntry();
                    entry.json = item;
                    entry.score = score;
                    entry.name = "t".equals(item.optString("kind")) ? "tv" : "movie";
                    privateCandidates.add(entry);
                }
            }
            // At most 24 of the sorted local candidates are merged. They are added as active, so
            // the 0.5 score floor applied below also covers them.
            Collections.sort(privateCandidates, new SortComparator(6));
            for (int i = 0; i < Math.min(24, privateCandidates.size()); i++) {
                addCandidate(merged, privateCandidates.get(i).json,
                        privateCandidates.get(i).name, query, true, 0);
            }
        }

        // The best score among direct and local matches decides whether the expansion step is
        // needed and how wide it is.
        double bestDirectScore = 0;
        for (ChannelEntry entry : merged.values())
            bestDirectScore = Math.max(bestDirectScore, entry.score);

        // Partial means a qualifying query found no match scoring 0.9 or more. In that case
        // low-scoring entries are also dropped from the final list.
        fr.loading = strongest && bestDirectScore < 0.9;
        // A weak best match (below 0.99) asks TextUtil for up to 8 variant terms and a near-exact
        // one for 2. Each term becomes its own multi-search.
        List<String> queryTerms = !strongest
                ? new ArrayList<>()
                : TextUtil.phoneticVariants(bestDirectScore < 0.99 ? 8 : 2, query);
        if (!queryTerms.isEmpty()) {
            ArrayList<Future> futures = new ArrayList<>();
            for (String term : queryTerms)
                futures.add(EXECUTOR.submit(new MultiSearchCall(term)));
            for (int i = 0; i < futures.size(); i++) {
                JSONObject json;
                try { json = (JSONObject) futures.get(i).get(); }
                catch (Exception ignored) { continue; }
                // Results for a variant term inherit 90% of that term's similarity to the query.
                // For example a similarity of 0.9 gives 0.81, while 0.8 gives 0.72.
                double expandedTitleScore = TextUtil.nameSimilarity(TextUtil.normalize(query), TextUtil.normalize(queryTerms.get(i))) * 0.9;
                JSONArray results = json == null ? null : json.optJSONArray("results");
                if (results == null) continue;
                int expandedSearches = 0;
                for (int j = 0; j < results.length(); j++) {
                    JSONObject result = results.optJSONObject(j);
                    String mediaType = result.optString("media_type");
                    if (!"movie".equals(mediaType) && !"tv".equals(mediaType)) continue;
                    // Only the first three movie or TV hits of a term get the inherited score, and
                    // only when it reaches 0.75. So 0.81 is used as a score floor, while 0.72
                    // gives no boost and the hit is scored on its own title.
                    double expandedScore = expandedSearches < 3 && expandedTitleScore >= 0.75 ? expandedTitleScore : 0;
                    addCandidate(merged, result, mediaType, query, true, expandedScore);
                    expandedSearches++;
                }
            }
        }

        ArrayList<ChannelEntry> ordered = new ArrayList<>();
        // An entry is kept if it scores at least 0.5. Lower scores are kept only when the search
        // is not partial and the entry came from the direct movie/TV results. Active local and
        // expanded entries always need 0.5.
        for (ChannelEntry entry : merged.values())
            if (entry.score >= 0.5 || !(fr.loading || entry.active)) ordered.add(entry);
        // After sorting, at most 60 entries are converted.
        Collections.sort(ordered, new SortComparator(7));
        for (int i = 0; i < Math.min(60, ordered.size()); i++) {
            ChannelEntry entry = ordered.get(i);
            JSONObject json = entry.json;
            // Local items carry a "kind" field instead of media_type. They are copied through
            // toString before media_type is added, so the loaded object itself is never changed.
            if (json.has("kind")) {
                try {
                    json = new JSONObject(json.toString());
                    json.put("media_type", entry.name);
                } catch (Exception ignored) {}
            }
            MediaItem item = MediaItem.fromTmdb(entry.name, json);
            item.mediaType = entry.name;
            // The score becomes a 0–100 rank, for example 0.834 rounds to 83.
            item.rank = (int) Math.round(entry.score * 100);
            // Items with no id or an empty title are dropped here, so fewer than 60 items may be
            // returned.
            if (item.id > 0 && !item.title.isEmpty()) fr.items.add(item);
        }
        return fr;
    }

    // ── MediaItem list ─────────────────────────────────────────────

    public static ArrayList<MediaItem> fetchList(int page, String indexPath) {
        // indexPath starts with a two-character type prefix; "t/" selects TV and anything else
        // selects movies. The rest is split on "/". For example "t/indian/talk/ta" gives sub
        // "indian", payload "talk" and parts[2] "ta".
        String mt = indexPath.startsWith("t/") ? "tv" : "movie";
        String rest = indexPath.substring(2);
        String p = String.valueOf(page);
        String[] parts = rest.split("/");
        String sub = parts[0];
        String payload = parts.length > 1 ? parts[1] : "";

        // A "discover" path carries its filters as a query string. It is parsed with a placeholder
        // scheme and host only so that Uri can read the lang, genre and sort parameters.
        if (rest.startsWith("discover")) {
            Uri uri = Uri.parse("x://x/" + rest);
            HashMap<String, String> q = params("sort_by", "popularity.desc", "page", p);
            String lang = uri.getQueryParameter("lang");
            String genre = uri.getQueryParameter("genre");
            String sort = uri.getQueryParameter("sort");
            if (lang != null && !lang.isEmpty()) q.put("with_original_language", lang);
            if (genre != null && !genre.isEmpty()) q.put("with_genres", genre);
            if (sort != null && !sort.isEmpty()) q.put("sort_by", sort);
            // The minimum vote count depends on the filters. Movies need 50 votes when a genre is
            // set without a language, and 20 otherwise. TV needs 10.
            q.put("vote_count.gte", "movie".equals(mt)
                    ? ((genre != null && !genre.isEmpty()) && (lang == null || lang.isEmpty()) ? "50" : "20") : "10");
            // Sorting by average rating raises the vote floor to 300, which overrides the value
            // set just above.
            if ("vote_average.desc".equals(q.get("sort_by"))) q.put("vote_count.gte", "300");
            // For newest-first sorts the release or air date is capped at today, so titles dated
            // in the future are left out.
            if ("primary_release_date.desc".equals(q.get("sort_by"))) q.put("primary_release_date.lte",
                    formatDate(0));
            if ("first_air_date.desc".equals(q.get("sort_by"))) q.put("first_air_date.lte",
                    formatDate(0));
            return parseResults(getCachedJson("/discover/" + mt, q, 1200), mt, 20);
        }
        // Each case builds one endpoint and parameter set and returns at most 20 items. An unknown
        // sub value falls through to the empty list at the end.
        if (mt.equals("movie")) {
            switch (sub) {
                case "trending":
                    return parseResults(getCachedJson("/trending/movie/" + ("day".equals(payload) ? "day" : "week"),
                            params("page", p), "day".equals(payload) ? 1800 : 3600), mt, 20);
                case "genre":
                    return parseResults(getCachedJson("/discover/movie",
                            params("with_genres", payload, "sort_by", "popularity.desc", "vote_count.gte", "50", "page", p), 1200), mt, 20);
                case "hits":
                    return parseResults(getCachedJson("/discover/movie",
                            params("with_watch_providers", payload, "watch_region", "IN",
                                    "with_watch_monetization_types", "flatrate|free|ads",
                                    "sort_by", "vote_count.desc", "vote_average.gte", "6.5", "page", p), 21600), mt, 20);
                // The release-date floor is January 1 of the year six years before the current
                // calendar year, computed at call time.
                case "acclaimed":
                    return parseResults(getCachedJson("/discover/movie",
                            params("sort_by", "popularity.desc", "vote_average.gte", "7.5",
                                    "vote_count.gte", "1000",
                                    "primary_release_date.gte", Calendar.getInstance().get(Calendar.YEAR) - 6 + "-01-01",
                                    "page", p), 21600), mt, 20);
                case "anime":
                    return parseResults(getCachedJson("/discover/movie", discoverParams(page, payload, false), 1200), mt, 20);
                case "cat":
                    return parseResults(getCachedJson("/movie/" + payload, params("page", p, "region", "IN"), 1200), mt, 20);
                case "provider":
                    return parseResults(getCachedJson("/discover/movie",
                            params("with_watch_providers", payload, "watch_region", "IN",
                                    "with_watch_monetization_types", "flatrate|free|ads",
                                    "sort_by", "popularity.desc", "page", p), 1200), mt, 20);
                case "lang":
                    return parseResults(getCachedJson("/discover/movie",
                            params("with_original_language", payload, "sort_by", "popularity.desc", "vote_count.gte", "20", "page", p), 1200), mt, 20);
            }
        } else {
            switch (sub) {
                case "trending":
                    return parseResults(getCachedJson("/trending/tv/" + ("day".equals(payload) ? "day" : "week"),
                            params("page", p), 1200), mt, 20);
                case "genre":
                    return parseResults(getCachedJson("/discover/tv",
                            params("with_genres", payload, "sort_by", "popularity.desc", "vote_count.gte", "10", "page", p), 1200), mt, 20);
                case "anime":
                    return parseResults(getCachedJson("/discover/tv", discoverParams(page, payload, true), 1200), mt, 20);
                // The payload picks one genre id, or all three joined with "|" for any other
                // value. The original language comes from the third path segment and defaults to
                // "hi".
                case "indian":
                    return parseResults(getCachedJson("/discover/tv",
                            params("with_genres", "talk".equals(payload) ? "10767"
                                            : "reality".equals(payload) ? "10764"
                                            : "soap".equals(payload) ? "10766" : "10767|10764|10766",
                                    "with_original_language", parts.length > 2 ? parts[2] : "hi",
                                    "sort_by", "popularity.desc", "vote_count.gte", "1", "page", p), 1200), mt, 20);
                case "cat":
                    return parseResults(getCachedJson("/tv/" + payload, params("page", p), 1200), mt, 20);
                case "provider":
                    return parseResults(getCachedJson("/discover/tv",
                            params("with_watch_providers", payload, "watch_region", "IN",
                                    "with_watch_monetization_types", "flatrate|free|ads",
                                    "sort_by", "popularity.desc", "page", p), 1200), mt, 20);
                case "lang":
                    return parseResults(getCachedJson("/discover/tv",
                            params("with_original_language", payload, "sort_by", "popularity.desc", "vote_count.gte", "10", "page", p), 1200), mt, 20);
            }
        }
        // Reached when no case matched; an empty list lets callers tell "unknown path" apart from
        // a null response.
        return new ArrayList<>();
    }

    /**
     * Builds discover filters with a fixed genre, original language ja and a floor of 2005-01-01
     * on the type's own date field. kind is "hits", "new" or anything else.
     */
    public static HashMap<String, String> discoverParams(int page, String kind, boolean tv) {
        String dateField = tv ? "first_air_date" : "primary_release_date";
        HashMap<String, String> query = params("with_genres", "16", "with_original_language", "ja",
                "page", String.valueOf(page), dateField + ".gte", "2005-01-01");
        // "new" sorts movies by release date descending, but TV stays on popularity.
        query.put("sort_by", "hits".equals(kind) ? "vote_average.desc"
                : "new".equals(kind) && !tv ? dateField + ".desc" : "popularity.desc");
        // Vote floors are 500 for TV and 300 for movies on "hits", 10 on "new", and 50 otherwise.
        query.put("vote_count.gte", "hits".equals(kind) ? tv ? "500" : "300" : "new".equals(kind) ? "10" : "50");
        // For "new", TV keeps the 2005 floor and adds air_date.gte 45 days back. Movies overwrite
        // their date floor with 1095 days back, and both cap the date at today.
        if ("new".equals(kind)) {
            query.put(dateField + ".lte", formatDate(0));
            if (tv) query.put("air_date.gte", formatDate(-45));
            else query.put(dateField + ".gte", formatDate(-1095));
        }
        return query;
    }

    // ── TMDB cached fetch ──────────────────────────────────────────

    public static JSONObject getCachedJson(String endpoint, HashMap params, int ttl) {
        // Parameters are sorted before being appended, so the same set of parameters always gives
        // the same URL and therefore the same cache key, whatever order the HashMap iterates in.
        if (params == null) params = new HashMap();
        TreeMap<String, String> sortedParams = new TreeMap<>(params);
        Uri.Builder builder = Uri.parse(BASE_URL + endpoint).buildUpon();
        for (Map.Entry<String, String> entry : sortedParams.entrySet())
            builder.appendQueryParameter(entry.getKey(), entry.getValue());
        String url = builder.build().toString();

        String cacheKey;
        try {
            // The hex SHA-1 gives 40 filename-safe characters for the disk cache. If the digest is
            // unavailable, the URL's hashCode is used instead.
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] bytes = digest.digest(url.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : bytes) hex.append(String.format("%02x", b));
            cacheKey = hex.toString();
        } catch (Exception e) {
            cacheKey = String.valueOf(url.hashCode());
        }
        long now = System.currentTimeMillis();
        TimedJson cached = L1_CACHE.get(cacheKey);
        // ttl is in seconds and is multiplied as a long, so large TTLs cannot overflow int
        // milliseconds.
        if (cached != null && now - cached.at < ttl * 1000L) return cached.value;

        File dir = new File(App.instance.getCacheDir(), "tmdb");
        if (!dir.isDirectory()) dir.mkdirs();
        File file = new File(dir, cacheKey);
        // When a stale memory entry exists, its body is reused and the disk file is not read
        // again.
        JSONObject body = cached != null ? cached.value : null;
        long cachedAt = cached != null ? cached.at : 0;

        // On a memory miss, the disk copy is loaded and put in memory stamped with the file's
        // modification time. So memory and disk agree on the entry's age.
        if (body == null && file.isFile()) {
            try (FileInputStream in = new FileInputStream(file)) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] chunk = new byte[16384];
                int n;
                while ((n = in.read(chunk)) > 0) buf.write(chunk, 0, n);
                body = new JSONObject(new String(buf.toByteArray(), StandardCharsets.UTF_8));
                L1_CACHE.put(cacheKey, new TimedJson(file.lastModified(), body));
                // A disk copy younger than the TTL is returned without any network call.
                if (now - file.lastModified() < ttl * 1000L) return body;
                // The disk copy is stale, but its age is kept so the grace-window check below can
                // still serve it.
                cachedAt = file.lastModified();
            } catch (Exception ignored) {}
        }

        // Stale but recent enough: serve it and refresh in the background
        if (body != null && now - cachedAt < Math.min(259200_000L, ttl * 4000L)) {
            // The grace window is the smaller of three days and four times the TTL. For example a
            // TTL of 1200 gives 80 minutes, and 86400 is capped at three days. add returns false
            // if a refresh is already pending for this key.
            if (PENDING_REFRESHES.add(cacheKey)) {
                EXECUTOR.execute(new FetchTask(url, cacheKey, file, 7));
            }
            return body;
        }

        // Past the window, the caller waits for the network. If that fails, a too-old body is
        // still returned rather than null, if one was found.
        JSONObject fresh = fetchRemote(url, cacheKey, file);
        return fresh != null ? fresh : body;
    }

    /**
     * Makes at most two attempts. The second goes to the alternate host with longer timeouts after
     * a 400 ms pause. A successful body updates both the memory cache and the disk file.
     */
    public static JSONObject fetchRemote(String url, String cacheKey, File file) {
        HashMap headers = new HashMap();
        headers.put("Authorization", "Bearer " + TMDB_READ_TOKEN);
        for (int attempt = 0; attempt < 2; attempt++) {
            try {
                String requestUrl = attempt == 0 ? url : url.replace("://api.tmdb.org/", "://api.themoviedb.org/");
                HttpResult r = HttpClient.execute(requestUrl, headers,
                        attempt == 0 ? 7000 : 10000, attempt == 0 ? 9000 : 12000, 0);
                int code = r.statusCode;
                String body = r.message;
                // Client errors other than 429 return null at once. Server errors and 429 fall
                // through to the retry.
                if (!r.isSuccess()) { if (!(code >= 500 || code == 429)) return null; }
                else {
                    // A body that does not parse as JSON throws and is handled like a network
                    // error, so it is retried and never cached.
                    JSONObject json = new JSONObject(body);
                    L1_CACHE.put(cacheKey, new TimedJson(System.currentTimeMillis(), json));
                    // A failed disk write is ignored. The parsed JSON is still returned and held
                    // in memory.
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                    } catch (Exception ignored) {}
                    return json;
                }
            } catch (Exception ignored) {}
            if (attempt == 0) {
                // An interrupt during the pause abandons the retry and returns null.
                try { Thread.sleep(400); } catch (InterruptedException e) { return null; }
            }
        }
        return null;
    }

    // ── genres ────────────────────────────────────────────────────

    public static ArrayList<String[]> fetchGenres(boolean tv) {
        // Genre lists are cached for a day. Each entry becomes a two-element array of id string
        // and name, and the result is empty if the request failed.
        ArrayList<String[]> out = new ArrayList<>();
        JSONObject json = getCachedJson("/genre/" + (tv ? "tv" : "movie") + "/list", null, 86400);
        JSONArray genres = json == null ? null : json.optJSONArray("genres");
        if (genres == null) return out;
        for (int i = 0; i < genres.length(); i++) {
            JSONObject g = genres.optJSONObject(i);
            if (g != null) out.add(new String[]{String.valueOf(g.optInt("id")), g.optString("name")});
        }
        return out;
    }

    // ── detail fetch ──────────────────────────────────────────────

    public static DetailModel fetchDetails(int id, String mediaType) {
        // One request per title gets credits, videos, ratings, similar titles and images together
        // through append_to_response.
        boolean tv = "tv".equals(mediaType);
        JSONObject data = tv
                ? getCachedJson("/tv/" + id,
                        params("append_to_response",
                                "aggregate_credits,videos,content_ratings,similar,images",
                                "include_image_language", "en,null"), DETAIL_TTL)
                : getCachedJson("/movie/" + id,
                        params("append_to_response",
                                "credits,videos,release_dates,similar,images",
                                "include_image_language", "en,null"), DETAIL_TTL);
        // A missing response or one without an id returns null. Otherwise every string field and
        // list in the result is set to a non-null value.
        if (data == null || data.optInt("id") == 0) return null;

        DetailModel info = new DetailModel();
        info.tagline = "";
        info.certification = "";
        info.director = "";
        info.trailerKey = "";
        info.logoPath = "";
        info.genres = new ArrayList<>();
        info.languages = new ArrayList<>();
        info.creators = new ArrayList<>();
        info.networks = new ArrayList<>();
        info.cast = new ArrayList<>();
        info.similar = new ArrayList<>();
        info.seasons = new ArrayList<>();
        info.item = MediaItem.fromTmdb(mediaType, data);
        info.item.mediaType = mediaType;
        info.tagline = MediaItem.optText("tagline", data);
        MediaItem.optText("status", data);
        info.runtime = data.optInt("runtime");
        // TV responses may have no top-level runtime, so the first value of episode_run_time is
        // used instead.
        if (tv && info.runtime == 0) {
            JSONArray rt = data.optJSONArray("episode_run_time");
            if (rt != null && rt.length() > 0) info.runtime = rt.optInt(0);
        }
        JSONArray genres = data.optJSONArray("genres");
        if (genres != null) for (int i = 0; i < genres.length(); i++)
            info.genres.add(genres.optJSONObject(i).optString("name"));
        JSONArray langs = data.optJSONArray("spoken_languages");
        if (langs != null) for (int i = 0; i < langs.length(); i++) {
            String lang = langs.optJSONObject(i).optString("english_name");
            if (!lang.isEmpty()) info.languages.add(lang);
        }

        // TV uses aggregate_credits, where a character name sits inside a roles array, while
        // movies use credits with a direct character field.
        JSONObject credits = data.optJSONObject(tv ? "aggregate_credits" : "credits");
        JSONArray cast = credits == null ? null : credits.optJSONArray("cast");
        // Only the first 15 cast members are kept.
        if (cast != null) for (int i = 0; i < Math.min(15, cast.length()); i++) {
            JSONObject c = cast.optJSONObject(i);
            ServerInfo member = new ServerInfo();
            member.name = "";
            member.character = "";
            member.profilePath = "";
            member.id = c.optInt("id");
            member.name = c.optString("name");
            member.profilePath = MediaItem.optText("profile_path", c);
            if (tv) {
                JSONArray roles = c.optJSONArray("roles");
                member.character = roles != null && roles.length() > 0 ? roles.optJSONObject(0).optString("character") : "";
            } else member.character = c.optString("character");
            info.cast.add(member);
        }
        JSONArray crew = credits == null ? null : credits.optJSONArray("crew");
        if (crew != null) for (int i = 0; i < crew.length(); i++) {
            JSONObject p = crew.optJSONObject(i);
            // The first crew member whose job is Director wins; otherwise director stays empty.
            if ("Director".equals(p.optString("job"))) { info.director = p.optString("name"); break; }
        }
        JSONArray videos = data.optJSONObject("videos") == null ? null : data.optJSONObject("videos").optJSONArray("results");
        if (videos != null) {
            // Prefer an official trailer, then any trailer, then any YouTube video
            String key = "";
            // Each pass relaxes the filter and the loop stops once a key is found. For example a
            // YouTube Teaser followed by an unofficial Trailer finds nothing on pass 0 and picks
            // the Trailer on pass 1.
            for (int pass = 0; pass < 3 && key.isEmpty(); pass++) {
                for (int i = 0; i < videos.length(); i++) {
                    JSONObject v = videos.optJSONObject(i);
                    if (!"YouTube".equals(v.optString("site"))) continue;
                    boolean isTrailer = "Trailer".equals(v.optString("type"));
                    if (pass == 0 && isTrailer && v.optBoolean("official") || pass == 1 && isTrailer || pass == 2) {
                        key = v.optString("key");
                        break;
                    }
                }
            }
            // The chosen key is stored only if it is 6–20 word or hyphen characters; otherwise
            // trailerKey stays empty.
            if (key.matches("[\\w-]{6,20}")) info.trailerKey = key;
        }

        if (tv) {
            JSONArray ratings = data.optJSONObject("content_ratings") == null ? null
                    : data.optJSONObject("content_ratings").optJSONArray("results");
            info.certification = extractCertification(ratings, false);
            JSONArray creators = data.optJSONArray("created_by");
            if (creators != null) for (int i = 0; i < creators.length(); i++)
                info.creators.add(creators.optJSONObject(i).optString("name"));
            JSONArray networks = data.optJSONArray("networks");
            if (networks != null) for (int i = 0; i < networks.length(); i++)
                info.networks.add(networks.optJSONObject(i).optString("name"));
            JSONArray seasons = data.optJSONArray("seasons");
            if (seasons != null) for (int i = 0; i < seasons.length(); i++) {
                JSONObject s = seasons.optJSONObject(i);
                CountedLabel season = new CountedLabel();
                season.text = "";
                season.count = s.optInt("season_number");
                season.total = s.optInt("episode_count");
                season.text = MediaItem.optText("name", s);
                if (season.text.isEmpty()) season.text = "Season " + season.count;
                String airDate = MediaItem.optText("air_date", s);
                if (airDate.matches("^\\d{4}.*")) { Integer.parseInt(airDate.substring(0, 4)); }
                MediaItem.optText("poster_path", s);
                // Seasons numbered 0, or with no episodes, are left out of the list.
                if (season.count > 0 && season.total > 0) info.seasons.add(season);
            }
        } else {
            JSONArray releases = data.optJSONObject("release_dates") == null ? null
                    : data.optJSONObject("release_dates").optJSONArray("results");
            info.certification = extractCertification(releases, true);
        }
        // Similar titles go through the same poster and adult filter as list pages, with a limit
        // of 12.
        info.similar = parseResults(data.optJSONObject("similar"), mediaType, 12);
        JSONObject images = data.optJSONObject("images");
        JSONArray logos = images == null ? null : images.optJSONArray("logos");
        // An English logo is preferred; if there is none, the first logo is used.
        if (logos != null && logos.length() > 0) {
            JSONObject selected = null;
            for (int i = 0; i < logos.length(); i++) {
                if ("en".equals(logos.optJSONObject(i).optString("iso_639_1"))) { selected = logos.optJSONObject(i); break; }
            }
            info.logoPath = MediaItem.optText("file_path", selected == null ? logos.optJSONObject(0) : selected);
        }
        return info;
    }

    /**
     * Episodes share the detail TTL. If the request fails or has no episodes array, an empty list
     * is returned.
     */
    public static ArrayList<TrackInfo> fetchEpisodes(int tvId, int seasonNum) {
        ArrayList<TrackInfo> out = new ArrayList<>();
        JSONObject data = getCachedJson("/tv/" + tvId + "/season/" + seasonNum, null, DETAIL_TTL);
        JSONArray eps = data == null ? null : data.optJSONArray("episodes");
        if (eps == null) return out;
        for (int i = 0; i < eps.length(); i++) {
            JSONObject e = eps.optJSONObject(i);
            TrackInfo episode = new TrackInfo();
            episode.label = "";
            episode.url = "";
            episode.mimeType = "";
            episode.codec = "";
            episode.width = e.optInt("episode_number");
            episode.label = MediaItem.optText("name", e);
            episode.url = MediaItem.optText("overview", e);
            episode.mimeType = MediaItem.optText("air_date", e);
            episode.height = e.optInt("runtime");
            episode.codec = MediaItem.optText("still_path", e);
            e.optDouble("vote_average", 0);
            out.add(episode);
        }
        return out;
    }

    // ── person fetch ──────────────────────────────────────────────

    /**
     * One request gets the profile and its combined movie and TV credits. A missing response or
     * one without an id returns null. Credits (cast and crew) go through the same poster and adult
     * filter as list pages, each title once, newest first.
     */
    public static PersonDetails fetchPerson(int id) {
        JSONObject data = getCachedJson("/person/" + id, params("append_to_response", "combined_credits"), DETAIL_TTL);
        if (data == null || data.optInt("id") == 0) return null;
        PersonDetails person = new PersonDetails();
        person.name = MediaItem.optText("name", data);
        person.department = MediaItem.optText("known_for_department", data);
        person.profilePath = MediaItem.optText("profile_path", data);
        person.birthday = MediaItem.optText("birthday", data);
        person.deathday = MediaItem.optText("deathday", data);
        person.birthplace = MediaItem.optText("place_of_birth", data);
        person.biography = MediaItem.optText("biography", data);
        person.movies = new ArrayList<>();
        person.series = new ArrayList<>();
        JSONObject credits = data.optJSONObject("combined_credits");
        HashSet<String> seen = new HashSet<>();
        for (String part : new String[]{"cast", "crew"}) {
            JSONArray list = credits == null ? null : credits.optJSONArray(part);
            if (list != null) for (int i = 0; i < list.length(); i++) {
                JSONObject r = list.optJSONObject(i);
                if (r == null || r.isNull("poster_path") || r.optString("poster_path").isEmpty()
                        || r.optBoolean("adult")) continue;
                String type = r.optString("media_type");
                if (!"movie".equals(type) && !"tv".equals(type)) continue;
                MediaItem item = MediaItem.fromTmdb(type, r);
                if (item.id > 0 && !item.title.isEmpty() && seen.add(item.key()))
                    (item.isTv() ? person.series : person.movies).add(item);
            }
        }
        Collections.sort(person.movies, new SortComparator(4));
        Collections.sort(person.series, new SortComparator(4));
        return person;
    }

    // ── image helpers ──────────────────────────────────────────────

    public static String buildImageUrl(String size, String path) {
        // Joins base, size and path; the path is expected to start with "/". For example ("w92",
        // "/a.jpg") gives the base followed by "w92/a.jpg", and a null or empty path gives "".
        return path != null && !path.isEmpty() ? IMG_BASE + size + path : "";
    }

    // ── internal helpers ────────────────────────────────────────────

    public static ArrayList<MediaItem> parseResults(JSONObject json, String mediaType, int limit) {
        // Skips entries without a usable poster and adult entries. The limit counts only kept
        // items, so later results can fill gaps left by skipped ones.
        ArrayList<MediaItem> out = new ArrayList<>();
        JSONArray results = json == null ? null : json.optJSONArray("results");
        if (results == null) return out;
        for (int i = 0; i < results.length() && out.size() < limit; i++) {
            JSONObject r = results.optJSONObject(i);
            // isNull catches a JSON null poster, which a check for an empty optString alone would
            // not reliably report as empty.
            if (r == null || r.isNull("poster_path") || r.optString("poster_path").isEmpty()
                    || r.optBoolean("adult")) continue;
            MediaItem item = MediaItem.fromTmdb(mediaType, r);
            if (item.id > 0 && !item.title.isEmpty()) out.add(item);
        }
        return out;
    }

    /**
     * Countries are checked in order, IN before US. For TV the first entry for a country returns
     * its rating directly, even if empty. For movies the first non-empty certification among that
     * country's release dates is used, otherwise the next country is tried.
     */
    public static String extractCertification(JSONArray ratings, boolean movie) {
        if (ratings == null) return "";
        String[] countries = {"IN", "US"};
        for (String country : countries) {
            for (int i = 0; i < ratings.length(); i++) {
                JSONObject entry = ratings.optJSONObject(i);
                if (!country.equals(entry.optString("iso_3166_1"))) continue;
                if (!movie) return entry.optString("rating");
                JSONArray dates = entry.optJSONArray("release_dates");
                if (dates != null) for (int j = 0; j < dates.length(); j++) {
                    String cert = dates.optJSONObject(j).optString("certification");
                    if (!cert.isEmpty()) return cert;
                }
            }
        }
        return "";
    }

    /**
     * Reads alternating key and value arguments. A trailing unpaired key is ignored, and a
     * repeated key keeps its last value.
     */
    public static HashMap<String, String> params(String... values) {
        HashMap<String, String> out = new HashMap<>();
        for (int i = 0; i + 1 < values.length; i += 2) out.put(values[i], values[i + 1]);
        return out;
    }

    /**
     * Calendar.add carries over month and year boundaries, so an offset of -45 or -1095 still
     * gives a valid date. Locale.ROOT keeps the digits ASCII for the API.
     */
    public static String formatDate(int dayOffset) {
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DAY_OF_YEAR, dayOffset);
        return String.format(Locale.ROOT, "%04d-%02d-%02d",
                date.get(Calendar.YEAR), date.get(Calendar.MONTH) + 1, date.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Direct search hits are added as not active with no inherited score, so they are only subject
     * to the 0.5 floor when the search is partial.
     */
    public static void addResults(LinkedHashMap<String, ChannelEntry> output, JSONObject json,
                                   String mediaType, String query) {
        JSONArray results = json == null ? null : json.optJSONArray("results");
        if (results == null) return;
        for (int i = 0; i < results.length(); i++) addCandidate(output, results.optJSONObject(i), mediaType, query, false, 0);
    }

    /**
     * Keys entries by "tv:id" or "movie:id", and the first entry for a key wins. The score is
     * twice the better match strength of the title and the original title, plus log10 of votes
     * plus one. For example a strength of 0.8 with 999 votes gives 1.6 + 3 = 4.6.
     */
    public static void addSummary(LinkedHashMap output, JSONObject result,
                                    boolean tv, String query) {
        if (result.isNull("poster_path") || result.optString("poster_path").isEmpty() || result.optBoolean("adult")) return;
        // Each type prefers its own title field and falls back to the other one's.
        String title = tv ? (result.has("name") ? result.optString("name") : result.optString("title"))
                : (result.has("title") ? result.optString("title") : result.optString("name"));
        String key = (tv ? "tv:" : "movie:") + result.optInt("id");
        if (title.isEmpty() || output.containsKey(key)) return;
        double score = Math.max(TextUtil.containmentScore(title, query),
                TextUtil.containmentScore(result.optString(tv ? "original_name" : "original_title"), query));
        StreamInfo3 item = new StreamInfo3();
        item.type = tv ? "tv" : "movie";
        item.id = result.optInt("id");
        item.title = title;
        String date = result.optString(tv ? "first_air_date" : "release_date");
        item.year = date.matches("^\\d{4}.*") ? Integer.parseInt(date.substring(0, 4)) : 0;
        item.posterPath = buildImageUrl("w92", result.optString("poster_path"));
        item.score = score * 2 + Math.log10(result.optInt("vote_count") + 1);
        output.put(key, item);
    }

    /**
     * Rejects entries that are null, have no id, have no poster or are adult.
     */
    public static void addCandidate(LinkedHashMap<String, ChannelEntry> output, JSONObject result,
                                      String mediaType, String query, boolean active, double expandedScore) {
        if (result == null || result.optInt("id") == 0 || result.isNull("poster_path")
                || result.optString("poster_path").isEmpty() || result.optBoolean("adult")) return;
        String key = mediaType + ":" + result.optInt("id");
        ChannelEntry previous = output.get(key);
        // A repeated key keeps its first JSON, type and active flag, and only raises its score.
        // For example a direct hit scored 0.6 that reappears with an inherited 0.81 becomes 0.81.
        if (previous != null) { previous.score = Math.max(previous.score, expandedScore); return; }
        ChannelEntry entry = new ChannelEntry();
        entry.json = result;
        entry.name = mediaType;
        // The inherited score acts as a floor, never a cap, on the item's own title match.
        entry.score = Math.max(matchScore(query, result), expandedScore);
        entry.active = active;
        output.put(key, entry);
    }

    /**
     * Reads title or original_title when present, otherwise name or original_name, so one method
     * covers movie and TV JSON. It returns the higher of the two similarities.
     */
    public static double matchScore(String query, JSONObject item) {
        String title = item.optString(item.has("title") ? "title" : "name");
        String originalTitle = item.optString(item.has("original_title") ? "original_title" : "original_name");
        return Math.max(TextUtil.nameSimilarity(TextUtil.normalize(query), TextUtil.normalize(title)), TextUtil.nameSimilarity(TextUtil.normalize(query), TextUtil.normalize(originalTitle)));
    }

    public static void trimCache(boolean all) {
        // Iteration needs the map's own lock because the synchronized wrapper does not lock across
        // iterator steps.
        synchronized (L1_CACHE) {
            if (all) { L1_CACHE.clear(); return; }
            Iterator<String> i = L1_CACHE.keySet().iterator();
            // Removes the first half of the keys in the map's iteration order, rounding down. So
            // 64 entries lose 32, and a single entry is kept.
            for (int n = L1_CACHE.size() / 2; n-- > 0 && i.hasNext();) { i.next(); i.remove(); }
        }
    }
}
