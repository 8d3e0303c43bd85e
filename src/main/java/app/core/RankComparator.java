/*
 * Raw Comparator whose kind picks one of three orders, each reading values from counts keyed by
 * the compared elements. Kind 0 sorts category names, kind 1 sorts language names and any other
 * kind sorts StreamInfo5 entries by score.
 */
package app.core;

import java.util.Comparator;
import java.util.HashMap;

/**
 * Orders categories, languages and scored entries.
 */
public final class RankComparator implements Comparator {
    public final int kind; // 0..2 selects the ordering
    /**
     * Keyed by the elements being compared; every compared element needs an entry, since the
     * values are unboxed.
     */
    public final HashMap counts;

    public RankComparator(HashMap counts, int kind) {
        this.kind = kind;
        this.counts = counts;
    }

    @Override
    public final int compare(Object o1, Object o2) {
        HashMap m = counts;
        switch (kind) {
            case 0: { // category order first, then higher count first
                String a = (String) o1;
                String b = (String) o2;
                // Example: with counts News 5, Sports 9, Comedy 3 and Travel 7, News (rank 0)
                // precedes Sports (rank 6), and the unlisted Comedy and Travel tie at rank 13, so
                // Travel comes before Comedy.
                int rank = LiveChannels.categoryRank(a) - LiveChannels.categoryRank(b);
                if (rank == 0) rank = ((Integer) m.get(b)) - ((Integer) m.get(a));
                return rank;
            }
            case 1: { // a before b when higher count
                String a = (String) o1;
                String b = (String) o2;
                // Hindi goes first on either side, and the rest follow by count descending; for
                // example, English with 9 precedes Tamil with 4.
                if (a.equals("Hindi")) return -1;       // Hindi is always first
                if (b.equals("Hindi")) return 1;
                return ((Integer) m.get(b)) - ((Integer) m.get(a));
            }
            default: { // score descending
                StreamInfo5 a = (StreamInfo5) o1;
                StreamInfo5 b = (StreamInfo5) o2;
                // Here counts maps StreamInfo5 entries to Double scores; passing b first sorts the
                // highest score first.
                return Double.compare((Double) m.get(b), (Double) m.get(a));
            }
        }
    }
}
