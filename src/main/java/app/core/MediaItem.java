/*
 * Holds one movie or TV listing. It is built either from a TMDB JSON result by fromTmdb, or from
 * the compact cache form that toJson writes and fromCache reads back. The cache form uses
 * one-letter keys and keeps only type, id, title, images, year, date, rating and language, so
 * overview, original title and genre ids are lost on a round trip. fromTmdb always sets mediaType
 * to movie or tv, while fromCache takes whatever value was stored.
 */
package app.core;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MediaItem {
    public int id;
    public String title = "";
    public String originalTitle = "";
    public String overview = "";
    public String releaseDate = "";
    public int year;
    public String posterPath = "";
    public String backdropPath = "";
    public double rating;
    public String language = "";
    public int[] genreIds = new int[0];
    public String mediaType = "movie";
    public int rank = -1;
    public int position;

    /**
     * Returns an empty string for a null object, a missing key or a JSON null, so callers never
     * get null or the text of a JSON null.
     */
    public static String optText(String key, JSONObject json) {
        return (json == null || json.isNull(key)) ? "" : json.optString(key, "");
    }

    /**
     * fallbackType matters only when media_type is absent or empty; any media_type other than tv
     * gives movie.
     */
    public static MediaItem fromTmdb(String fallbackType, JSONObject json) {
        MediaItem item = new MediaItem();
        String type = json.optString("media_type", "");
        item.mediaType = ("tv".equals(type) || ("".equals(type) && "tv".equals(fallbackType))) ? "tv" : "movie";
        item.id = json.optInt("id");
        // The title falls back first to the other kind's title key, then to the original title.
        String titleKey = item.isTv() ? "name" : "title";
        item.title = optText(titleKey, json);
        if (item.title.isEmpty()) {
            item.title = optText(item.isTv() ? "title" : "name", json);
        }
        item.originalTitle = optText(item.isTv() ? "original_name" : "original_title", json);
        if (item.title.isEmpty()) {
            item.title = item.originalTitle;
        }
        item.overview = optText("overview", json);
        String date = optText(item.isTv() ? "first_air_date" : "release_date", json);
        // Only a full yyyy-MM-dd date is kept, but the year is read from any string that starts
        // with four digits. So a four-digit year followed only by a month gives an empty
        // releaseDate and a non-zero year.
        item.releaseDate = date.matches("\\d{4}-\\d{2}-\\d{2}") ? date : "";
        item.year = date.matches("^\\d{4}.*") ? Integer.parseInt(date.substring(0, 4)) : 0;
        item.posterPath = optText("poster_path", json);
        item.backdropPath = optText("backdrop_path", json);
        item.rating = json.optDouble("vote_average", 0.0d);
        if (Double.isNaN(item.rating)) {
            item.rating = 0.0d;
        }
        json.optInt("vote_count");
        json.optDouble("popularity", 0.0d);
        item.language = optText("original_language", json);
        JSONArray genres = json.optJSONArray("genre_ids");
        if (genres != null) {
            item.genreIds = new int[genres.length()];
            for (int i = 0; i < genres.length(); i++) {
                item.genreIds[i] = genres.optInt(i);
            }
        }
        return item;
    }

    public static MediaItem fromCache(JSONObject json) {
        MediaItem item = new MediaItem();
        item.mediaType = json.optString("k", "movie");
        item.id = json.optInt("id");
        item.title = json.optString("t");
        item.posterPath = json.optString("p");
        item.backdropPath = json.optString("b");
        item.year = json.optInt("y");
        item.releaseDate = json.optString("d");
        item.rating = json.optDouble("r", 0.0d);
        item.language = json.optString("l");
        return item;
    }

    /**
     * Uses the device's default time zone. Locale.ROOT keeps the digits ASCII so that text
     * comparison with stored dates works.
     */
    public static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date());
    }

    /**
     * Returns false for non-positive ids. Otherwise returns true for a non-TV id in
     * ApiClient2.skipMovieIds, for a release date after today, or for a movie with neither a date
     * nor a year. yyyy-MM-dd strings compare correctly as text because the fields are fixed-width
     * and ordered from largest to smallest.
     */
    public boolean isUpcoming() {
        if (id <= 0) {
            return false;
        }
        if (!isTv() && ApiClient2.skipMovieIds.contains(id)) {
            return true;
        }
        if (!releaseDate.isEmpty()) {
            return releaseDate.compareTo(today()) > 0;
        }
        return !isTv() && year == 0;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // An exception from any put is swallowed, leaving the keys after it unset.
            json.put("k", mediaType).put("id", id).put("t", title).put("p", posterPath).put("b", backdropPath).put("y", year).put("d", releaseDate).put("r", rating).put("l", language);
        } catch (Exception ignored) {
        }
        return json;
    }

    public boolean isTv() {
        return "tv".equals(mediaType);
    }

    /**
     * The media type is part of the key, so a movie and a show with the same id get different
     * keys.
     */
    public String key() {
        return mediaType + ":" + id;
    }
}
