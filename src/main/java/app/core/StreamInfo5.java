/*
 * One embed source of the on-phone search, from the config's "servers" list: url holds the
 * source's name (the key of its stats and the name of what it finds), name the Referer its pages
 * are opened with, and the templates the page URL for a movie (embedTemplate) or an episode
 * (altEmbedTemplate). urlPattern, when set, is what an HLS URL must contain to count.
 */
package app.core;

public final class StreamInfo5 {
    public String url;
    public String name;
    public String embedTemplate;
    public String altEmbedTemplate;
    public String urlPattern;
}
