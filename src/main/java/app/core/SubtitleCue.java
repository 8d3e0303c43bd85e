/*
 * One subtitle cue: shown from startMs until endMs (exclusive), text lines joined with '\n'.
 */
package app.core;

public final class SubtitleCue {
    public long startMs;
    public long endMs;
    public String text;
}
