/*
 * A mutable holder with no behaviour: title, URL, logo, resolver, two flags and three lists, where
 * items is typed Object.
 */
package app.core;

import java.util.ArrayList;

public final class StreamInfo4 {
    public Object items = new ArrayList<>();
    public final ArrayList pending = new ArrayList<>();
    public final ArrayList queue = new ArrayList<>();
    public String title;
    public String url;
    public app.media.AppConstants resolver;
    public String logo;
    public boolean selected;
    public boolean enabled;
}
