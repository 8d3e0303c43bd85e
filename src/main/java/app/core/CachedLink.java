/*
 * Holds a saved link's title, URL, quality, key, retry count and save time.
 */
package app.core;

public final class CachedLink {
    public long savedAt;
    public String title;
    public String url;
    public int quality;
    public String key;
    public int retries;
}
