/*
 * Mutable holder for one search suggestion: its image URL, id, year, score and text fields; texts
 * start empty, not null.
 */
package app.core;

public final class StreamInfo3 {
    public String posterPath;
    public int id;
    public int year;
    public double score;
    public String title = "";
    public String type = "";
    public String subtitle = "";
}
