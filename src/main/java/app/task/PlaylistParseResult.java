/*
 * An HLS playlist as DownloadUtils.parseMasterPlaylist reads it: isMedia is true for a media
 * playlist (no variants), and items holds a master playlist's variants as CachedLinks.
 */
package app.task;

import java.util.ArrayList;

public final class PlaylistParseResult {
    public boolean isMedia;
    public final ArrayList items = new ArrayList<>();
}
