/*
 * Stand-in for the web servers the app talks to, which can't be had here: the TMDB API and image
 * host, the live TV playlists, and the media the app plays and downloads. One HTTPS server on
 * 127.0.0.1:443 answers for every host in stubs/hosts; every answer is computed from the catalogue
 * in stubs/data and the media made by ffmpeg under target/stubs/media.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers the TMDB API, the TMDB image host and the iptv-org playlists from the loaded catalogue
 * instead of the live services, and never checks an API key or Authorization header, where TMDB
 * refuses requests without a valid key. Data found nowhere in the catalogue, such as trailer keys,
 * IMDb ids, character names and images, is made up from ids, paths or fixed text.
 */
public final class WebStandIn {

    /** Extra routes (the app's own servers), tried before the built-in ones; null passes on. */
    public interface Route {
        byte[] answer(String host, String path, Map<String, String> query, HttpExchange exchange) throws Exception;
    }

    final JSONObject catalog;
    final File media;
    final List<Route> routes = new ArrayList<>();
    private HttpsServer server;

    WebStandIn(File catalogFile, File media) throws IOException, JSONException {
        this.catalog = new JSONObject(new String(Files.readAllBytes(catalogFile.toPath()), StandardCharsets.UTF_8));
        this.media = media;
    }

    void start(File keyStore, int port) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore)) { ks.load(in, "changeit".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newFixedThreadPool(8, r -> { Thread t = new Thread(r, "web-stand-in"); t.setDaemon(true); return t; }));
        server.createContext("/", this::handle);
        server.start();
    }

    void stop() { if (server != null) server.stop(0); }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            if (ex.getRequestMethod().equals("POST") && !q.containsKey("body")) {
                q.put("body", new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            }
            for (Route r : routes) {
                byte[] b = r.answer(host, path, q, ex);
                if (b != null) { send(ex, 200, contentType(path), b); return; }
            }
            if (host.equals("api.tmdb.org") || host.equals("api.themoviedb.org")) {
                JSONObject o = path.startsWith("/3/") ? tmdb(path.substring(2), q) : null;
                if (o == null) send(ex, 404, "application/json", "{\"status_code\":34,\"success\":false}".getBytes());
                else send(ex, 200, "application/json", o.toString().getBytes(StandardCharsets.UTF_8));
            } else if (host.equals("image.tmdb.org") && path.startsWith("/t/p/")) {
                String[] p = path.split("/");
                // Unlike the real image host, which returns the stored picture scaled to the size
                // named in the path, any file name gives a solid PNG. Its width is the requested
                // "wN" capped at 300 (200 for other sizes such as "original") and its height is
                // 1.5 times that, so "w500" gives 300 by 450.
                int w = p[3].startsWith("w") ? Math.min(Integer.parseInt(p[3].substring(1)), 300) : 200;
                send(ex, 200, "image/png", png(w, w * 3 / 2, p[p.length - 1].hashCode()));
            } else if (host.equals("iptv-org.github.io") && path.endsWith(".m3u")) {
                send(ex, 200, "audio/x-mpegurl", playlist(path.contains("/countries/")).getBytes(StandardCharsets.UTF_8));
            } else if (host.matches("lookup\\d\\.example") && (path.isEmpty() || path.equals("/"))) {
                send(ex, 200, "application/json", where().toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/api/s/")) {
                String[] p = path.split("/", 5);
                if (!segments.containsValue(p[3])) send(ex, 403, "text/plain", "expired".getBytes());
                else serveFile(ex, new File(media, p[4].replace("..", "")));
            } else if (path.startsWith("/api/")) {
                JSONObject o = playerApi(path.substring(5), q);
                send(ex, o.has("error") ? o.optInt("status", 400) : 200, "application/json",
                        o.toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/media/")) {
                serveFile(ex, new File(media, path.substring(7).replace("..", "")));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes());
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes());
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    static String contentType(String path) {
        return path.endsWith(".m3u8") ? "application/vnd.apple.mpegurl" : path.endsWith(".ts") ? "video/mp2t"
                : path.endsWith(".mp4") ? "video/mp4" : path.endsWith(".vtt") ? "text/vtt"
                : path.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/json";
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(body); }
    }

    /** Serves a file, honouring a single "bytes=a-b" range as the downloader and player ask. */
    static void serveFile(HttpExchange ex, File f) throws IOException {
        if (!f.isFile()) { send(ex, 404, "text/plain", "no such file".getBytes()); return; }
        long len = f.length(), from = 0, to = len - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        int code = 200;
        if (range != null && range.startsWith("bytes=")) {
            String[] r = range.substring(6).split("-", -1);
            from = r[0].isEmpty() ? len - Long.parseLong(r[1]) : Long.parseLong(r[0]);
            to = r[0].isEmpty() || r[1].isEmpty() ? len - 1 : Math.min(Long.parseLong(r[1]), len - 1);
            if (from >= len) { ex.getResponseHeaders().set("Content-Range", "bytes */" + len); send(ex, 416, "text/plain", new byte[0]); return; }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
        }
        byte[] b = new byte[(int) (to - from + 1)];
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) { raf.seek(from); raf.readFully(b); }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Type", contentType(f.getName()));
            ex.getResponseHeaders().set("Content-Length", String.valueOf(b.length));
            ex.sendResponseHeaders(code, -1);
            ex.close();
            return;
        }
        send(ex, code, contentType(f.getName()), b);
    }

    // ---- TMDB ------------------------------------------------------------------------------

    JSONObject tmdb(String path, Map<String, String> q) throws JSONException {
        String[] p = path.substring(1).split("/");
        int page = Math.max(1, Integer.parseInt(q.getOrDefault("page", "1")));
        switch (p[0]) {
            case "genre":
                return new JSONObject().put("genres", catalog.getJSONObject("genres").getJSONArray(p[1]));
            case "trending": {
                // TMDB's trending lists differ by the "day" or "week" window in the path, but here
                // the window segment is ignored. Both windows give the whole catalogue sorted by
                // popularity, with "all" mixing movies and shows.
                List<JSONObject> all = new ArrayList<>();
                if (!p[1].equals("tv")) all.addAll(items(true));
                if (!p[1].equals("movie")) all.addAll(items(false));
                all.sort(byNumber("popularity"));
                return page(all, page);
            }
            case "discover":
                return page(discover(p[1].equals("tv"), q), page);
            case "search":
                return search(p[1], q.getOrDefault("query", ""), page);
            case "person":
                return person(Integer.parseInt(p[1]), q.getOrDefault("append_to_response", ""));
            case "movie":
            case "tv": {
                boolean tv = p[0].equals("tv");
                if (!p[1].matches("\\d+")) return page(list(tv, p[1]), page);
                JSONObject rec = find(tv, Integer.parseInt(p[1]));
                if (rec == null) return null;
                if (p.length >= 4 && p[2].equals("season")) return season(rec, Integer.parseInt(p[3]));
                if (p.length >= 3) return appended(rec, tv, p[2]);
                JSONObject d = details(rec, tv);
                for (String part : q.getOrDefault("append_to_response", "").split(",")) {
                    if (!part.isEmpty()) d.put(part, appended(rec, tv, part));
                }
                return d;
            }
            default:
                return null;
        }
    }

    List<JSONObject> items(boolean movies) throws JSONException {
        JSONArray a = catalog.getJSONArray(movies ? "movies" : "shows");
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) out.add(a.getJSONObject(i));
        return out;
    }

    JSONObject find(boolean tv, int id) throws JSONException {
        for (JSONObject o : items(!tv)) if (o.getInt("id") == id) return o;
        return null;
    }

    static Comparator<JSONObject> byNumber(String key) {
        return Comparator.comparingDouble((JSONObject o) -> o.optDouble(key, 0)).reversed();
    }

    /** The list record of a title, as TMDB's result lists carry it. */
    JSONObject summary(JSONObject rec) throws JSONException {
        boolean tv = rec.has("name");
        JSONObject s = new JSONObject();
        for (String k : new String[]{"id", "title", "name", "original_language", "genre_ids", "release_date",
                "first_air_date", "vote_average", "vote_count", "popularity", "overview", "poster_path", "backdrop_path"}) {
            if (rec.has(k)) s.put(k, rec.get(k));
        }
        s.put(tv ? "original_name" : "original_title", rec.getString(tv ? "name" : "title"));
        s.put("media_type", tv ? "tv" : "movie");
        s.put("adult", false);
        return s;
    }

    JSONObject page(List<JSONObject> all, int page) throws JSONException {
        JSONArray results = new JSONArray();
        for (int i = (page - 1) * 20; i < Math.min(all.size(), page * 20); i++) results.put(summary(all.get(i)));
        return new JSONObject().put("page", page).put("results", results)
                .put("total_results", all.size()).put("total_pages", Math.max(1, (all.size() + 19) / 20));
    }

    List<JSONObject> list(boolean tv, String name) throws JSONException {
        List<JSONObject> all = items(!tv);
        String date = tv ? "first_air_date" : "release_date";
        switch (name) {
            case "top_rated": all.sort(byNumber("vote_average")); break;
            case "now_playing": case "on_the_air": case "airing_today": case "upcoming":
                all.sort(Comparator.comparing((JSONObject o) -> o.optString(date)).reversed()); break;
            default: all.sort(byNumber("popularity"));
        }
        return all;
    }

    /** TMDB's discover filters as the app sends them: "|" means any of, "," all of. */
    List<JSONObject> discover(boolean tv, Map<String, String> q) throws JSONException {
        String date = tv ? "first_air_date" : "release_date";
        List<Predicate<JSONObject>> rules = new ArrayList<>();
        for (Map.Entry<String, String> e : q.entrySet()) {
            String k = e.getKey(), v = e.getValue();
            switch (k) {
                case "with_genres": rules.add(o -> matchIds(o.optJSONArray("genre_ids"), v)); break;
                case "without_genres": rules.add(o -> !matchIds(o.optJSONArray("genre_ids"), v.replace(',', '|'))); break;
                case "with_watch_providers": rules.add(o -> matchIds(o.optJSONArray("providers"), v)); break;
                case "with_original_language": rules.add(o -> v.contains(o.optString("original_language"))); break;
                case "vote_average.gte": rules.add(o -> o.optDouble("vote_average") >= Double.parseDouble(v)); break;
                case "vote_count.gte": rules.add(o -> o.optInt("vote_count") >= Integer.parseInt(v)); break;
                case "primary_release_date.gte": case "first_air_date.gte": case "air_date.gte":
                    rules.add(o -> o.optString(date).compareTo(v) >= 0); break;
                case "primary_release_date.lte": case "first_air_date.lte": case "air_date.lte":
                    rules.add(o -> o.optString(date).compareTo(v) <= 0); break;
                // Any discover filter not handled above is silently ignored, so it narrows
                // nothing, whereas TMDB applies its other filters such as runtime or
                // certification.
                default:
            }
        }
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : items(!tv)) if (rules.stream().allMatch(r -> r.test(o))) out.add(o);
        String sort = q.getOrDefault("sort_by", "popularity.desc");
        String key = sort.substring(0, sort.lastIndexOf('.'));
        Comparator<JSONObject> c = key.endsWith("date")
                ? Comparator.comparing((JSONObject o) -> o.optString(date)) : Comparator.comparingDouble((JSONObject o) -> o.optDouble(key, 0));
        out.sort(sort.endsWith(".desc") ? c.reversed() : c);
        return out;
    }

    static boolean matchIds(JSONArray have, String want) {
        if (have == null) return false;
        boolean any = want.contains("|");
        for (String id : want.split("[|,]")) {
            boolean found = false;
            for (int i = 0; i < have.length(); i++) if (String.valueOf(have.optInt(i)).equals(id.trim())) found = true;
            if (any && found) return true;
            if (!any && !found) return false;
        }
        return !any;
    }

    JSONObject search(String kind, String query, int page) throws JSONException {
        String needle = query.toLowerCase(Locale.ROOT).trim();
        List<JSONObject> found = new ArrayList<>();
        if (kind.equals("person") || kind.equals("multi")) {
            JSONArray people = catalog.getJSONArray("people");
            for (int i = 0; i < people.length(); i++) {
                JSONObject p = people.getJSONObject(i);
                if (p.getString("name").toLowerCase(Locale.ROOT).contains(needle)) found.add(p);
            }
        }
        for (int m = 0; m < 2; m++) {
            boolean movies = m == 0;
            if (kind.equals(movies ? "tv" : "movie") || kind.equals("person")) continue;
            for (JSONObject o : items(movies)) {
                if (o.optString(movies ? "title" : "name").toLowerCase(Locale.ROOT).contains(needle)) found.add(o);
            }
        }
        found.sort(byNumber("popularity"));
        JSONObject res = page(new ArrayList<>(), page);
        JSONArray results = new JSONArray();
        for (int i = (page - 1) * 20; i < Math.min(found.size(), page * 20); i++) {
            JSONObject o = found.get(i);
            results.put(o.has("known_for_department") ? personSummary(o) : summary(o));
        }
        return res.put("results", results).put("total_results", found.size())
                .put("total_pages", Math.max(1, (found.size() + 19) / 20));
    }

    JSONObject personSummary(JSONObject p) throws JSONException {
        return new JSONObject().put("id", p.getInt("id")).put("name", p.getString("name")).put("media_type", "person")
                .put("profile_path", p.getString("profile_path")).put("known_for_department", p.getString("known_for_department"))
                .put("popularity", p.getDouble("popularity"));
    }

    JSONObject personRecord(int id) throws JSONException {
        JSONArray people = catalog.getJSONArray("people");
        for (int i = 0; i < people.length(); i++) if (people.getJSONObject(i).getInt("id") == id) return people.getJSONObject(i);
        return null;
    }

    JSONObject details(JSONObject rec, boolean tv) throws JSONException {
        JSONObject d = summary(rec);
        d.remove("media_type");
        d.remove("genre_ids");
        JSONArray genres = new JSONArray();
        JSONArray all = catalog.getJSONObject("genres").getJSONArray(tv ? "tv" : "movie");
        JSONArray ids = rec.getJSONArray("genre_ids");
        for (int i = 0; i < ids.length(); i++) {
            for (int j = 0; j < all.length(); j++) if (all.getJSONObject(j).getInt("id") == ids.getInt(i)) genres.put(all.getJSONObject(j));
        }
        // TMDB gives each title's real status, tagline and spoken languages. Here every title is
        // "Released", the tagline is empty, and only the original language is listed as spoken.
        d.put("genres", genres).put("status", "Released").put("tagline", "")
                .put("spoken_languages", new JSONArray().put(new JSONObject().put("iso_639_1", rec.getString("original_language"))
                        .put("english_name", new Locale(rec.getString("original_language")).getDisplayLanguage(Locale.ENGLISH))));
        if (tv) {
            JSONArray seasons = new JSONArray();
            JSONArray ss = rec.getJSONArray("seasons");
            int episodes = 0;
            for (int i = 0; i < ss.length(); i++) {
                JSONObject s = ss.getJSONObject(i);
                int n = s.getJSONArray("episodes").length();
                episodes += n;
                seasons.put(new JSONObject().put("season_number", s.getInt("season_number")).put("name", s.getString("name"))
                        .put("episode_count", n).put("air_date", s.getString("air_date")).put("poster_path", rec.getString("poster_path")));
            }
            JSONObject creator = personRecord(rec.getInt("creator"));
            d.put("seasons", seasons).put("number_of_seasons", ss.length()).put("number_of_episodes", episodes)
                    .put("episode_run_time", new JSONArray().put(ss.getJSONObject(0).getJSONArray("episodes").getJSONObject(0).getInt("runtime")))
                    .put("networks", new JSONArray().put(new JSONObject().put("id", 1).put("name", rec.getString("network"))))
                    .put("created_by", new JSONArray().put(new JSONObject().put("id", creator.getInt("id")).put("name", creator.getString("name"))));
        } else {
            d.put("runtime", rec.getInt("runtime"));
        }
        return d;
    }

    JSONObject appended(JSONObject rec, boolean tv, String part) throws JSONException {
        int id = rec.getInt("id");
        switch (part) {
            case "credits": {
                JSONArray cast = new JSONArray();
                JSONArray ids = rec.getJSONArray("cast");
                for (int i = 0; i < ids.length(); i++) {
                    JSONObject p = personRecord(ids.getInt(i));
                    // Character names are made up from the cast position, so the first billed
                    // person plays "Role 1", unlike TMDB's real character names.
                    cast.put(new JSONObject().put("id", p.getInt("id")).put("name", p.getString("name"))
                            .put("character", "Role " + (i + 1)).put("profile_path", p.getString("profile_path")).put("order", i));
                }
                JSONObject dir = personRecord(rec.optInt(tv ? "creator" : "director"));
                JSONArray crew = new JSONArray().put(new JSONObject().put("id", dir.getInt("id")).put("name", dir.getString("name"))
                        .put("job", tv ? "Executive Producer" : "Director").put("profile_path", dir.getString("profile_path")));
                return new JSONObject().put("cast", cast).put("crew", crew);
            }
            case "videos":
                // TMDB lists every video a title has, keyed by its real YouTube id. Here there is
                // always exactly one "Official Trailer", whose key is the show's poster path or
                // the movie's "trailer" field with its slashes removed.
                return new JSONObject().put("results", new JSONArray().put(new JSONObject().put("key", rec.getString(tv ? "poster_path" : "trailer").replace("/", ""))
                        .put("site", "YouTube").put("type", "Trailer").put("official", true).put("name", "Official Trailer")));
            case "images":
                // Each title gets one made-up English logo path built from its id, and no
                // backdrops or posters, where TMDB lists the title's uploaded images.
                return new JSONObject().put("logos", new JSONArray().put(new JSONObject().put("file_path", "/logo" + id + ".png")
                        .put("iso_639_1", "en").put("aspect_ratio", 3.0)))
                        .put("backdrops", new JSONArray()).put("posters", new JSONArray());
            case "release_dates":
                // TMDB returns release dates for many countries and release types. Here there is
                // always a single India entry of type 3, theatrical, dated at midnight UTC on the
                // catalogue release date.
                return new JSONObject().put("results", new JSONArray().put(new JSONObject().put("iso_3166_1", "IN")
                        .put("release_dates", new JSONArray().put(new JSONObject().put("certification", rec.getString("certification"))
                                .put("type", 3).put("release_date", rec.getString("release_date") + "T00:00:00.000Z")))));
            case "content_ratings":
                return new JSONObject().put("results", new JSONArray().put(new JSONObject().put("iso_3166_1", "IN")
                        .put("rating", rec.getString("certification"))));
            case "external_ids":
                // The IMDb id is not looked up but formatted from the TMDB id, so id 550 gives
                // "tt0000550"; other external ids that TMDB returns are absent.
                return new JSONObject().put("id", id).put("imdb_id", String.format("tt%07d", id));
            case "similar":
            case "recommendations": {
                List<JSONObject> same = new ArrayList<>();
                for (JSONObject o : items(!tv)) {
                    if (o.getInt("id") != id && matchIds(o.getJSONArray("genre_ids"), join(rec.getJSONArray("genre_ids")))) same.add(o);
                }
                same.sort(byNumber("popularity"));
                return page(same, 1);
            }
            case "watch":
            case "watch/providers":
                // Watch providers always come back as an empty per-country map, unlike TMDB, which
                // lists streaming, rent and buy options by country.
                return new JSONObject().put("results", new JSONObject());
            default:
                return new JSONObject();
        }
    }

    static String join(JSONArray ids) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ids.length(); i++) sb.append(i == 0 ? "" : "|").append(ids.optInt(i));
        return sb.toString();
    }

    JSONObject season(JSONObject show, int number) throws JSONException {
        JSONArray ss = show.getJSONArray("seasons");
        for (int i = 0; i < ss.length(); i++) {
            JSONObject s = ss.getJSONObject(i);
            if (s.getInt("season_number") != number) continue;
            JSONArray eps = new JSONArray();
            JSONArray src = s.getJSONArray("episodes");
            for (int e = 0; e < src.length(); e++) {
                eps.put(new JSONObject(src.getJSONObject(e).toString()).put("season_number", number).put("id", show.getInt("id") * 1000 + number * 100 + e));
            }
            return new JSONObject().put("id", show.getInt("id") * 100 + number).put("season_number", number)
                    .put("name", s.getString("name")).put("air_date", s.getString("air_date")).put("episodes", eps);
        }
        return null;
    }

    JSONObject person(int id, String append) throws JSONException {
        JSONObject p = personRecord(id);
        if (p == null) return null;
        JSONObject d = new JSONObject(p.toString());
        JSONArray cast = new JSONArray(), crew = new JSONArray();
        for (int m = 0; m < 2; m++) {
            for (JSONObject o : items(m == 0)) {
                JSONArray ids = o.getJSONArray("cast");
                for (int i = 0; i < ids.length(); i++) {
                    if (ids.getInt(i) == id) cast.put(summary(o).put("character", "Role " + (i + 1)));
                }
                if (o.optInt(m == 0 ? "director" : "creator") == id) {
                    crew.put(summary(o).put("job", m == 0 ? "Director" : "Executive Producer"));
                }
            }
        }
        JSONObject credits = new JSONObject().put("cast", cast).put("crew", crew);
        // Every requested part whose name ends in "credits" gets the same object holding both
        // movie and TV roles. In TMDB, movie_credits holds only movies and tv_credits only shows.
        for (String part : append.split(",")) if (part.endsWith("credits")) d.put(part, credits);
        return d;
    }

    // ---- the app's own servers: where record and player API -------------------------------

    /** Tokens handed out, with their stream path segment. */
    final Map<String, String> segments = new java.util.concurrent.ConcurrentHashMap<>();
    /** How far the search for each title has got, in stream requests answered. */
    final Map<String, Integer> searches = new java.util.concurrent.ConcurrentHashMap<>();
    final List<String> telemetry = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** The where record every lookup answers with, from the catalogue's "where" entry. */
    JSONObject where() throws JSONException {
        return new JSONObject(catalog.getJSONObject("where").toString()).put("kind", "where");
    }

    JSONObject playerApi(String call, Map<String, String> q) throws JSONException {
        String token = q.getOrDefault("token", "");
        switch (call) {
            case "token": {
                String t = Long.toHexString(Double.doubleToLongBits(Math.random()));
                segments.put(t, "s" + Integer.toHexString(t.hashCode()));
                return new JSONObject().put("token", t).put("s", segments.get(t));
            }
            case "prewarm":
                return new JSONObject().put("ok", true);
            case "telemetry":
                telemetry.add(q.getOrDefault("body", ""));
                return new JSONObject().put("ok", true);
            case "stream":
            case "live":
                break;
            default:
                return new JSONObject().put("error", "not_found").put("status", 404);
        }
        if (!segments.containsKey(token)) {
            return new JSONObject().put("error", "token").put("message", "The session expired.").put("status", 401);
        }
        String base = "/api/s/" + segments.get(token) + "/";
        if (call.equals("live")) {
            JSONArray ch = catalog.getJSONArray("channels");
            for (int i = 0; i < ch.length(); i++) {
                if (ch.getJSONObject(i).getString("id").equals(q.get("id"))) {
                    return new JSONObject().put("src", base + "hls/master.m3u8").put("type", "hls");
                }
            }
            return new JSONObject().put("error", "not_found").put("message", "This channel is off the air.").put("status", 404);
        }
        boolean tv = "tv".equals(q.get("type"));
        JSONObject rec = find(tv, Integer.parseInt(q.getOrDefault("tmdb_id", "0")));
        if (rec == null || (tv && season(rec, Integer.parseInt(q.getOrDefault("season", "0"))) == null)) {
            return new JSONObject().put("error", "not_found").put("message", "No streams for this title.").put("status", 404);
        }
        if (rec.optString(tv ? "first_air_date" : "release_date").compareTo(java.time.LocalDate.now().toString()) > 0) {
            return new JSONObject().put("error", "not_found").put("soon", true).put("message", "Not released yet.").put("status", 404);
        }
        // the search for a title's sources takes three requests; peek only reports how far it is
        String key = q.get("type") + ":" + rec.getInt("id") + ":" + q.get("season") + ":" + q.get("episode");
        int total = 3;
        int checked = "1".equals(q.get("peek")) ? searches.getOrDefault(key, 0) : searches.merge(key, 1, Integer::sum);
        JSONObject out = new JSONObject().put("origLang", rec.getString("original_language"));
        if (checked < total) {
            out.put("pending", true).put("progress", new JSONObject().put("checked", checked).put("total", total));
        }
        JSONArray servers = new JSONArray();
        JSONArray subs = new JSONArray().put(new JSONObject().put("label", "English").put("lang", "en").put("url", base + "en.vtt"));
        if (checked >= 1) {
            servers.put(new JSONObject().put("name", "Alpha").put("src", base + "hls/master.m3u8").put("type", "hls")
                    .put("meta", new JSONObject().put("audio", new JSONArray().put(new JSONObject().put("name", "Hindi").put("lang", "hi")))
                            .put("heights", new JSONArray().put(360).put(180)))
                    .put("subtitles", subs));
        }
        if (checked >= 2) {
            servers.put(new JSONObject().put("name", "Beta").put("src", base + "clip.mp4").put("type", "mp4")
                    .put("meta", new JSONObject().put("heights", new JSONArray().put(360))).put("subtitles", subs));
        }
        if (checked < total) out.put("partial", servers.length() > 0);
        return out.put("servers", servers);
    }

    // ---- live TV playlists ----------------------------------------------------------------

    /** The two iptv-org lists: the country list holds the Indian channels, the language list the Hindi ones. */
    String playlist(boolean country) throws JSONException {
        StringBuilder sb = new StringBuilder("#EXTM3U\n");
        JSONArray ch = catalog.getJSONArray("channels");
        for (int i = 0; i < ch.length(); i++) {
            JSONObject c = ch.getJSONObject(i);
            if (country ? c.getString("country").isEmpty() : !c.getBoolean("hin")) continue;
            // The real iptv-org lists point each channel at its broadcaster's stream. Here every
            // entry uses the same local master.m3u8, told apart only by its "ch" index, and its
            // logo is a generated image-host path.
            sb.append("#EXTINF:-1 tvg-id=\"").append(c.getString("id")).append("\" tvg-logo=\"https://image.tmdb.org/t/p/w92/ch")
                    .append(i).append(".png\" group-title=\"").append(c.getString("group")).append("\",").append(c.getString("name")).append('\n')
                    .append("https://iptv-org.github.io/media/hls/master.m3u8?ch=").append(i).append('\n');
        }
        return sb.toString();
    }

    // ---- images ----------------------------------------------------------------------------

    /** A solid PNG of one colour, chosen from the image's name so that posters tell apart. */
    static byte[] png(int w, int h, int seed) throws IOException {
        // The colour hue comes from the low eight bits of the file name's hash, with fixed
        // saturation and brightness, so one name always gets the same colour.
        int rgb = java.awt.Color.HSBtoRGB((seed & 0xff) / 255f, 0.55f, 0.75f);
        byte[] row = new byte[1 + w * 3];
        for (int x = 0; x < w; x++) { row[1 + x * 3] = (byte) (rgb >> 16); row[2 + x * 3] = (byte) (rgb >> 8); row[3 + x * 3] = (byte) rgb; }
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) raw.write(row);
        Deflater d = new Deflater();
        d.setInput(raw.toByteArray());
        d.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!d.finished()) z.write(buf, 0, d.deflate(buf));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", new byte[]{(byte) (w >> 24), (byte) (w >> 16), (byte) (w >> 8), (byte) w,
                (byte) (h >> 24), (byte) (h >> 16), (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        int n = data.length;
        out.write(new byte[]{(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n});
        out.write(type.getBytes(StandardCharsets.US_ASCII));
        out.write(data);
        long c = crc.getValue();
        out.write(new byte[]{(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c});
    }
}
