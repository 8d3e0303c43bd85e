/*
 * Holds one track's URL, label, codec, pixel size and MIME type.
 */
package app.core;

public final class TrackInfo {
    public String url;
    public String label;
    public String codec;
    public int height;
    public int width;
    public String mimeType;
}
