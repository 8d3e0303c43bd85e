/*
 * The detail record of one title that ApiClient.fetchDetails fills and the detail screen shows.
 * fetchDetails sets every string to a non-null value and every list to a list, empty if unknown.
 */
package app.core;

import java.util.ArrayList;

public final class DetailModel {
    public MediaItem item;
    public String tagline;
    public String certification;
    public String director;
    public String trailerKey;
    public String logoPath;
    public int runtime;
    public ArrayList<String> genres;
    public ArrayList<String> languages;
    public ArrayList<String> creators;
    public ArrayList<String> networks;
    public ArrayList<ServerInfo> cast;
    public ArrayList<MediaItem> similar;
    public ArrayList<CountedLabel> seasons;
}
