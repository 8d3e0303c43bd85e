/*
 * Mutable holder for one stream's URL, size and text fields; texts start empty, not null.
 */
package app.core;

public final class StreamInfo3 {
    public String url;
    public int width;
    public int height;
    public double aspectRatio;
    public String label = "";
    public String codec = "";
    public String language = "";
}
