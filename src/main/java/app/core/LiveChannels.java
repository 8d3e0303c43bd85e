/*
 * Builds and caches the list of live TV channels parsed from public M3U playlists. fetchChannels
 * downloads each source in turn and turns every #EXTINF entry plus its following URL line into a
 * JSON channel with a unique slug id. A stream that appears in several feeds is merged by URL, and
 * each feed's language code is added to it. A non-empty result replaces the in-memory cache and is
 * written to a file. An empty result falls back to the old cache or to that file. The rank helpers
 * feed sorting such as RankComparator's category order.
 */
package app.core;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.net.HttpClient;

import online.bravoza.app.App;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class LiveChannels {

    // Public iptv-org playlists: the channels of India and the Hindi-language channels.
    public static final String[] SOURCE = {
            "https://iptv-org.github.io/iptv/countries/in.m3u",
            "https://iptv-org.github.io/iptv/languages/hin.m3u"};

    /**
     * Last non-empty channel list, handed to every caller as the same JSONArray instance; null
     * until the first successful fetch or disk read.
     */
    public static JSONArray cache;
    /**
     * Time of the last successful network fetch in epoch milliseconds; it is not set when the list
     * comes from disk, so it stays 0 after a disk-only load.
     */
    public static long cacheAt;

    // Three-letter language code -> display name.
    public static final HashMap<String, String> LANGUAGES = new HashMap<>();
    static {
        // Both ori and ory map to Odia, so a display-name lookup covers either code.
        for (String[] entry : new String[][]{
                {"hin", "Hindi"}, {"eng", "English"}, {"tam", "Tamil"}, {"tel", "Telugu"},
                {"mal", "Malayalam"}, {"ben", "Bengali"}, {"kan", "Kannada"}, {"pan", "Punjabi"},
                {"mar", "Marathi"}, {"guj", "Gujarati"}, {"ori", "Odia"}, {"ory", "Odia"},
                {"bho", "Bhojpuri"}, {"asm", "Assamese"}, {"urd", "Urdu"}, {"kok", "Konkani"},
                {"nep", "Nepali"}}) LANGUAGES.put(entry[0], entry[1]);
    }

    /**
     * Display order of categories; categoryRank uses the position in this list, and anything not
     * listed ranks after General.
     */
    public static final List<String> CATEGORY_ORDER = Arrays.asList("News", "Entertainment", "Movies", "Music", "Kids",
            "Animation", "Sports", "Documentary", "Religious", "Business", "Lifestyle", "Education", "General");

    /**
     * Synchronized on the class, so concurrent callers wait for one fetch and then share its list;
     * a cached list younger than 1_800_000 ms (30 minutes) is returned with no network access.
     */
    public static synchronized JSONArray fetchChannels() {
        if (cache != null && System.currentTimeMillis() - cacheAt < 1_800_000L) return cache;
        File disk = new File(App.instance.getFilesDir(), "live-direct.json");
        JSONArray channels = new JSONArray();
        HashSet<String> usedIds = new HashSet<>();
        HashMap<String, JSONObject> byUrl = new HashMap<>();
        for (String source : SOURCE) {
            // Only language-feed URLs yield a code: one ending in /languages/hin.m3u gives hin,
            // while the country feed gives an empty string and its channels start with no
            // languages.
            String languageCode = source.contains("/languages/") ? source.replaceAll(".*/languages/([a-z]{3})\\.m3u$", "$1") : "";
            String content;
            try {
                HttpResult fetched = HttpClient.get(source, null, 8_000, 20_000, 0);
                // A failed request or an exception skips only that source; the other feed is still
                // parsed.
                if (!fetched.isSuccess()) continue;
                content = fetched.message;
            } catch (Exception e) {
                continue;
            }
            // The #EXTINF entry waiting for its stream URL line.
            JSONObject pending = null;
            // Splitting on LF or CRLF and trimming each line makes playlists with either line
            // ending parse the same.
            for (String rawLine : content.split("\r?\n")) {
                String line = rawLine.trim();
                try {
                    if (line.startsWith("#EXTINF")) {
                        String displayName = line.substring(line.lastIndexOf(',') + 1).trim();
                        String attributes = getAttribute(line, "group-title");
                        String group = (attributes.isEmpty() ? "General" : attributes).split(";")[0].trim();
                        Matcher qualityMatch = Pattern.compile("\\((\\d{3,4})p\\)", Pattern.CASE_INSENSITIVE).matcher(displayName);
                        String logo = getAttribute(line, "tvg-logo");
                        pending = new JSONObject()
                                .put("name", displayName.replaceAll("(?i)\\s*\\(\\d{3,4}p\\)", "").replaceAll("\\s*\\[[^\\]]*\\]", "").trim())
                                .put("quality", qualityMatch.find() ? qualityMatch.group(1) : "")
                                .put("logo", logo.startsWith("https://") ? logo : "")
                                .put("group", "Undefined".equals(group) ? "General" : group)
                                .put("tvgId", getAttribute(line, "tvg-id"))
                                .put("referer", getAttribute(line, "http-referrer"));
                    } else if (line.startsWith("#EXTVLCOPT") && pending != null) {
                        // Offset 14 is the length of "http-referrer=", so the rest of the line
                        // becomes the referer, replacing any value taken from the #EXTINF
                        // attributes.
                        int marker = line.indexOf("http-referrer=");
                        if (marker >= 0) pending.put("referer", line.substring(marker + 14));
                    } else if (!line.isEmpty() && !line.startsWith("#") && pending != null) {
                        // Any non-comment line after an #EXTINF is taken as its stream line;
                        // pending is cleared below whether or not a channel is made, so one entry
                        // never claims two URLs.
                        JSONObject channel = byUrl.get(line);
                        // Same stream under another feed — note its language too.
                        if (channel != null && !languageCode.isEmpty()
                                && !channel.optJSONArray("langs").toString().contains("\"" + languageCode + "\""))
                            channel.optJSONArray("langs").put(languageCode);
                        // A new channel is created only for an http or https URL not seen before;
                        // a repeated URL only merges its language above, and lines with other
                        // schemes are dropped.
                        if (line.matches("^https?://.*") && channel == null) {
                            // The id base is tvg-id up to any @, minus a trailing .in, or the
                            // display name when tvg-id is empty.
                            String idBase = pending.optString("tvgId").split("@")[0];
                            if (idBase.isEmpty()) idBase = pending.optString("name");
                            String slug = toSlug(idBase.replaceAll("(?i)\\.in$", ""));
                            int suffix = 2;
                            while (usedIds.contains(slug)) slug = slug.replaceAll("-\\d+$", "") + "-" + suffix++;
                            usedIds.add(slug);
                            // channels and byUrl hold the same object, so languages merged in
                            // later show up in the returned list.
                            pending.put("id", slug)
                                    .put("url", line)
                                    .put("langs", languageCode.isEmpty() ? new JSONArray() : new JSONArray().put(languageCode));
                            channels.put(pending);
                            byUrl.put(line, pending);
                        }
                        pending = null;
                    }
                } catch (Exception ignored) {
                    // Skip lines that don't parse — a malformed entry must not abort the whole source list.
                }
            }
        }
        // Only a non-empty parse counts as success; when every source failed, the previous cache
        // and cacheAt stay as they were.
        if (channels.length() > 0) {
            cache = channels;
            cacheAt = System.currentTimeMillis();
            // The file is rewritten in full with the JSON text in UTF-8.
            try (FileOutputStream out = new FileOutputStream(disk)) {
                out.write(channels.toString().getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {
                // A failed disk write still leaves the fresh list in memory.
            }
            return channels;
        } else if (cache == null && disk.isFile()) {
            // The disk copy is read only when nothing is in memory, for example on the first call
            // while offline.
            try (FileInputStream in = new FileInputStream(disk)) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[65536];
                int read;
                while ((read = in.read(chunk)) > 0) buffer.write(chunk, 0, read);
                cache = new JSONArray(buffer.toString("UTF-8"));
            } catch (Exception ignored) {
                // An unreadable file leaves the result empty.
            }
        }
        // Never returns null: with no cache at all the caller gets a new empty array.
        return cache == null ? new JSONArray() : cache;
    }

    /**
     * Reads from StreamApi.loadLiveChannels under StreamApi.sessionLock rather than from
     * fetchChannels. Only object entries are copied, into a fresh list the caller may reorder.
     */
    public static ArrayList<JSONObject> listChannels() {
        JSONArray source;
        synchronized (StreamApi.sessionLock) {
            source = StreamApi.loadLiveChannels();
        }
        ArrayList<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < source.length(); i++) {
            if (source.optJSONObject(i) != null) list.add(source.optJSONObject(i));
        }
        return list;
    }

    /**
     * Example: News ranks 0 and Sports 6, while an unlisted or null category ranks 13, after
     * General at 12.
     */
    public static int categoryRank(String category) {
        int index = CATEGORY_ORDER.indexOf(category);
        return index < 0 ? CATEGORY_ORDER.size() : index;
    }

    /**
     * Hindi-tagged channels rank 0, channels with only other languages rank 1, and a missing or
     * empty langs array ranks 2, so ascending order puts Hindi first.
     */
    public static int languageRank(JSONObject channel) {
        JSONArray languages = channel.optJSONArray("langs");
        if ((languages == null || languages.length() == 0)) return 2;
        for (int i = 0; i < languages.length(); i++) if ("hin".equals(languages.optString(i))) return 0;
        return 1;
    }

    /**
     * Matches name="value" and returns the first value found, or an empty string when the
     * attribute is absent; name is placed into the pattern as is.
     */
    public static String getAttribute(String line, String name) {
        java.util.regex.Matcher match = java.util.regex.Pattern.compile(name + "=\"([^\"]*)\"").matcher(line);
        return match.find() ? match.group(1) : "";
    }

    /**
     * NFKD splits accents off letters, so "Café" becomes cafe once the leftover mark turns into a
     * trimmed hyphen. A name written only in non-Latin script leaves nothing and becomes channel.
     * The 60-character cut comes after trimming, so a long slug may end in a hyphen.
     */
    public static String toSlug(String value) {
        String slug = Normalizer.normalize(value.toLowerCase(java.util.Locale.ROOT), Normalizer.Form.NFKD)
                .replaceAll("[^a-z0-9]+", "-").replaceAll("^-+|-+$", "");
        if (slug.length() > 60) slug = slug.substring(0, 60);
        return slug.isEmpty() ? "channel" : slug;
    }

}
