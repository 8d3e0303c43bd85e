/*
 * A saved watch position from the history: the season and episode it belongs to (0 for movies),
 * the position and the duration in milliseconds.
 */
package core;

public final class WatchState {
    public int season;
    public int episode;
    public long position;
    public long duration;
}
