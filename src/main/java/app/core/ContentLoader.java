/*
 * Runs one of several loads, chosen by kind. As a page source, kinds 0 and 2 return a list page
 * for the path in input; any other kind does the same and also numbers the first page's top ten
 * rows. As a callable, kind 1 loads hits and kind 3 derives a key from a password and checks it
 * against a master public key. Kind 4 reads parsed text from a file or a URL. Any other kind runs
 * a quick search that merges a local index with a remote multi search.
 */
package app.core;

import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import app.net.HttpClient;
import core.SubtitleCues;

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;

import org.json.JSONArray;
import org.json.JSONObject;

/** Page source for list screens, and background task for hits, master key checks, text loads and quick search. */
public final class ContentLoader implements PageSource, ThrowingCallable {
    public final int kind;
    public final String input;

    public ContentLoader(int kind, String input) {
        this.kind = kind;
        this.input = input;
    }

    @Override
    public List fetchPage(int page) {
        switch (kind) {
            case 0: {
                return ApiClient.fetchList(page, input);
            }
            case 2: {
                return ApiClient.fetchList(page, input);
            }
            default: {
                ArrayList<MediaItem> rows = ApiClient.fetchList(page, input);
                // Number the first ten rows of the first page for the Top-10 badges.
                if (page == 1) {
                    // For example, a first page of 15 rows gets positions 1 to 10, and one of 6
                    // rows gets 1 to 6. Later pages are not numbered.
                    for (int i = 0, n = Math.min(10, rows.size()); i < n; i++) rows.get(i).position = i + 1;
                }
                return rows;
            }
        }
    }

    @Override
    public Object run() throws Exception {
        switch (this.kind) {
            case 1: {
                // This always requests the first page of the hits list named by input.
                return ApiClient.fetchList(1, "m/hits/" + this.input);
            }
            case 3: {
                // PBKDF2 with HMAC-SHA256 (100000 rounds) over the trimmed password; the derived
                // key is returned only when the public key computed from it matches MeshCore's.
                // The password is trimmed, so leading or trailing spaces do not change the key.
                byte[] salt = "bravoza-master-1".getBytes(StandardCharsets.UTF_8);
                byte[] seed = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(
                        new PBEKeySpec(this.input.trim().toCharArray(), salt, 100000, 256)).getEncoded();
                // The seed is an Ed25519 private key; its public key is compared.
                byte[] publicKey = new Ed25519PrivateKeyParameters(seed, 0).generatePublicKey().getEncoded();
                // A wrong password yields null rather than an exception.
                return Arrays.equals(publicKey, MeshCore.masterPublicKey()) ? seed : null;
            }
            case 4: {
                String source = this.input;
                SubtitleCues parsed;
                // A source starting with file: is read from its URI path; anything else is fetched
                // over HTTP.
                if (source.startsWith("file:")) {
                    File file = new File(Uri.parse(source).getPath());
                    // Read at most 8 MiB.
                    int limit = (int) Math.min(file.length(), 8388608L);
                    byte[] buffer = new byte[limit];
                    try (FileInputStream stream = new FileInputStream(file)) {
                        int total = 0;
                        int read;
                        // Reading stops at the limit or when the stream ends early. Only the bytes
                        // actually read are decoded, so a longer file is cut at 8 MiB.
                        for (; total < limit; total += read) {
                            read = stream.read(buffer, total, limit - total);
                            if (read < 0) {
                                break;
                            }
                        }
                        parsed = SubtitleCues.parse(new String(buffer, 0, total, StandardCharsets.UTF_8));
                    }
                } else {
                    HttpResult response = HttpClient.get(source, null, 10000, 20000, 0);
                    // Any unsuccessful response raises an exception carrying its status code, for
                    // example "HTTP 404".
                    if (!response.isSuccess()) {
                        throw new Exception("HTTP " + response.statusCode);
                    }
                    parsed = SubtitleCues.parse(response.message);
                }
                return parsed;
            }
            default: {
                String query;
                ArrayList<StreamInfo3> matches = new ArrayList<>();
                // Runs of whitespace collapse to one space, so "  the   dark " becomes "the dark".
                // The query is then cut to 60 characters, and a query shorter than 2 characters
                // returns an empty list without any request.
                query = this.input.trim().replaceAll("\\s+", " ");
                if (query.length() > 60) query = query.substring(0, 60);
                if (query.length() < 2) return matches;
                JSONObject multi = ApiClient.getCachedJson("/search/multi",
                        ApiClient.params("query", query, "include_adult", "false"), 300);
                // A null cached response counts as no remote results.
                JSONArray multiResults = multi == null ? null : multi.optJSONArray("results");
                // Local index matches first, then the /search/multi results; people are included.
                LinkedHashMap<String, StreamInfo3> merged = new LinkedHashMap<>();
                // The local index is skipped when the query has fewer than two letters or digits;
                // its titles count only with a containment score of at least 1.5.
                if (core.TextUtil.normalize(query).replaceAll("[^\\p{L}\\p{N}]+", " ").trim().length() >= 2) {
                    for (Object result : SearchIndex.loadIndex()) {
                        JSONObject entry = (JSONObject) result;
                        // Each index entry uses its title, falling back to its name. An entry
                        // whose kind is t gets the same flag that remote tv results get.
                        String title = entry.has("title") ? entry.optString("title") : entry.optString("name");
                        if (core.TextUtil.containmentScore(title, query) >= 1.5) {
                            ApiClient.addSummary(merged, entry, "t".equals(entry.optString("kind")), query);
                        }
                    }
                }
                // Movies and shows are merged as titles; notable people become person entries.
                for (int i = 0, n = multiResults == null ? 0 : multiResults.length(); i < n; i++) {
                    JSONObject multiResult = multiResults.optJSONObject(i);
                    String mediaType = multiResult.optString("media_type");
                    if ("movie".equals(mediaType) || "tv".equals(mediaType)) {
                        ApiClient.addSummary(merged, multiResult, "tv".equals(mediaType), query);
                    } else if ("person".equals(mediaType) && !multiResult.isNull("profile_path")
                            && !multiResult.optBoolean("adult")) {
                        // A notable person has a photo, is not adult and is popular enough.
                        if (multiResult.optDouble("popularity", 0.0) >= 2) {
                            StreamInfo3 suggestion = new StreamInfo3();
                            suggestion.type = "person";
                            suggestion.id = multiResult.optInt("id");
                            suggestion.title = multiResult.optString("name");
                            suggestion.posterPath = ApiClient.buildImageUrl("w92",
                                    multiResult.optString("profile_path"));
                            ArrayList<String> names = new ArrayList<>();
                            JSONArray formatTitle = multiResult.optJSONArray("known_for");
                            if (formatTitle != null) {
                                // At most two non-empty titles are collected, each taken from
                                // title or else from name.
                                for (int i1 = 0; i1 < formatTitle.length() && names.size() < 2; i1++) {
                                    JSONObject titleObj = formatTitle.optJSONObject(i1);
                                    String title = titleObj.has("title") ? titleObj.optString("title")
                                            : titleObj.optString("name");
                                    if (!title.isEmpty()) names.add(title);
                                }
                            }
                            // Subtitle: department and up to two known-for titles.
                            String dept = multiResult.optString("known_for_department");
                            // For example, department Acting with titles A and B gives "Acting ·
                            // A, B". With no department the subtitle is just "A, B", and with
                            // neither it is empty.
                            suggestion.subtitle = (dept.isEmpty() ? "" : dept)
                                    + (names.isEmpty() ? "" : ((dept.isEmpty() ? "" : " · ") + String.join(", ", names)));
                            // Score blends name relevance with popularity.
                            double score = core.TextUtil.containmentScore(suggestion.title, query) * 2
                                    + Math.log10(multiResult.optDouble("popularity", 0.0) * 100 + 1);
                            suggestion.score = score;
                            // The key combines person: with the id, so a repeated person replaces
                            // the earlier entry but keeps its first position.
                            merged.put("person:" + suggestion.id, suggestion);
                        }
                    }
                }
                // Rank the merged entries.
                matches.addAll(merged.values());
                Collections.sort(matches, new SortComparator(5));
                // Fallback: with no matches, use the plain title search results.
                if (matches.isEmpty() && query.replace(" ", "").length() >= 4) {
                    for (MediaItem item : ApiClient.search(1, query).items) {
                        StreamInfo3 result = new StreamInfo3();
                        result.type = item.mediaType;
                        result.id = item.id;
                        result.title = item.title;
                        result.year = item.year;
                        result.posterPath = ApiClient.buildImageUrl("w92", item.posterPath);
                        matches.add(result);
                    }
                }
                // At most two people and eight entries overall.
                ArrayList<StreamInfo3> quickResults = new ArrayList<>();
                int quickPersons = 0;
                for (StreamInfo3 result : matches) {
                    // People past the second are skipped without filling a slot. For example, if
                    // three people rank first, two are kept and up to six other entries follow.
                    if ("person".equals(result.type) && ++quickPersons > 2) continue;
                    quickResults.add(result);
                    if (quickResults.size() >= 8) break;
                }
                return quickResults;

            }
        }
    }
}
