/*
 * A mutable holder with no behaviour: title, URL, logo, resolver, two flags and three lists, where
 * items is typed Object.
 */
package app.core;

import java.util.ArrayList;

public final class StreamInfo4 {
    public Object subtitles = new ArrayList<>();
    public final ArrayList audio = new ArrayList<>();
    public final ArrayList heights = new ArrayList<>();
    public String name;
    public String url;
    public sources.FoundSource source;
    public String type;
    public boolean metaLoaded;
    public boolean found;
}
