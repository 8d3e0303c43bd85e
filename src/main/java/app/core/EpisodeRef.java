/*
 * An immutable season, episode and label; a null label is stored as empty.
 */
package app.core;

/** One episode to download. */
public final class EpisodeRef {
    public final int season, episode; public final String label;
    public EpisodeRef(int s, int e, String l) { season = s; episode = e; label = l == null ? "" : l; }
}
