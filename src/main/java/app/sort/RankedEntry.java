/*
 * Pairs an int rank with a payload; the payload plays no part in comparisons.
 */
package app.sort;

public final class RankedEntry implements Comparable {

    public final int rank;

    public final Object payload;

    public RankedEntry(int rank, Object payload) {
        this.rank = rank;
        this.payload = payload;
    }

    /** Orders entries by ascending rank. */
    @Override public int compareTo(Object o) {
        RankedEntry other = (RankedEntry) o;
        // Equal ranks compare as equal whatever their payloads.
        return Integer.compare(rank, other.rank);
    }
    
}
