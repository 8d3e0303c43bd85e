/*
 * Plain mutable holder of one stream's descriptive fields and a validity flag.
 */
package app.core;

public final class StreamInfo2 {
    public String url;
    public String title;
    public String logo;
    public String referer;
    public String group;
    public boolean valid;
}
