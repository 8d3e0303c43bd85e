/*
 * Holds a fixed type code plus a mutable label, URL and track list.
 */
package app.core;

import java.util.List;

public final class MediaInfo {
    public final int type;
    public String label = "";
    public String url = "";
    public List tracks;
    public MediaInfo(int type) { this.type = type; }
}
