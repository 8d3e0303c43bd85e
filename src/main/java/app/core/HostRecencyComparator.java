/*
 * Sorts HostRecord objects by how recently they were active, measured against a single timestamp
 * captured at construction, so every comparison in one sort uses the same clock.
 */
package app.core;

import java.util.Comparator;

public final class HostRecencyComparator implements Comparator {
    public final long now;

    public HostRecencyComparator(long now) {
        this.now = now;
    }

    // Ranks hosts: 2 if seen within two minutes, 1 if first seen within ten minutes, else 0; higher ranks sort first.
    @Override // java.util.Comparator
    public final int compare(Object o, Object o2) {
        HostRecord record = (HostRecord) o;
        HostRecord record2 = (HostRecord) o2;
        long now = this.now;
        int otherRank = now - record2.lastSeen < 120000 ? 2 : now - record2.firstSeen < 600000 ? 1 : 0;
        int rank = now - record.lastSeen < 120000 ? 2 : now - record.firstSeen < 600000 ? 1 : 0;
        // The arguments are swapped so that a higher rank sorts first. For example, a host last
        // seen 30 s ago (rank 2) precedes one first seen 5 min ago but not seen since (rank 1).
        return Integer.compare(otherRank, rank);
    }
}
