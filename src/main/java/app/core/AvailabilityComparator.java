/*
 * Sorts TaggedValue items by whether the speed record stored for the server and each item's label
 * counts as fast. Each compare call reads both records afresh.
 */
package app.core;

import java.util.Comparator;

import online.bravoza.app.PlayerActivity;

// Entries whose stored record passes isFastRecord sort first.
public final class AvailabilityComparator implements Comparator {
    public final PlayerActivity activity;
    public final String serverName;

    public AvailabilityComparator(PlayerActivity activity, String serverName) {
        this.activity = activity;
        this.serverName = serverName;
    }

    public final int compare(Object o1, Object o2) {
        TaggedValue card_a = (TaggedValue) o1;
        boolean toBool = SpeedProber.isFastRecord(SpeedProber.readRecord(this.activity, this.serverName, ((TaggedValue) o2).label));
        PlayerActivity playerActivity = this.activity;
        // The arguments are reversed in Boolean.compare, so a fast o1 against a slow o2 yields -1.
        // Equal status returns 0.
        return Boolean.compare(toBool, SpeedProber.isFastRecord(SpeedProber.readRecord(playerActivity, this.serverName, card_a.label)));
    }
}
