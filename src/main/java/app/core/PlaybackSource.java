/*
 * Mutable holder for playback segments, a subtitle, a title and the source config.
 */
package app.core;

import java.util.ArrayList;

public final class PlaybackSource {
    public final ArrayList segments = new ArrayList();
    public String subtitle;
    public SourceConfig source;
    public String title;
}
