/*
 * Orders PeerPacket objects by comparing their payloads against keyBytes through
 * DhtClient.compareDistance. Both switch branches make the same call, so order never changes the
 * result, and non-PeerPacket arguments fail the casts.
 */
package app.core;

import java.util.Comparator;

public final class KeyComparator implements Comparator {

    public final int order;
    public final byte[] keyBytes;

    public KeyComparator(byte[] keyBytes, int taskId) {
        order = taskId;
        this.keyBytes = keyBytes;
    }

    @Override
    public int compare(Object obj, Object obj1) {
        switch (order) {
            case 0:
                return DhtClient.compareDistance(((PeerPacket) obj).payload,
                        ((PeerPacket) obj1).payload, keyBytes);
            default:
                return DhtClient.compareDistance(((PeerPacket) obj).payload,
                        ((PeerPacket) obj1).payload, keyBytes);
        }
    }
}
