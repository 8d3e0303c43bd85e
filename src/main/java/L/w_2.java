/*
 * Orders servers by where their names stand in the server list last received (kind 4); servers
 * not in that list go last, in their existing order.
 */
package L;

import java.util.Comparator;
import java.util.List;

import app.core.StreamInfo4;

public final class w_2 implements Comparator {
    public final List<String> order;
    public final int kind;

    public w_2(List<String> order, int kind) {
        this.order = order;
        this.kind = kind;
    }

    @Override
    public final int compare(Object a, Object b) {
        return Integer.compare(rank((StreamInfo4) a), rank((StreamInfo4) b));
    }

    public final int rank(StreamInfo4 server) {
        int index = order.indexOf(server.name);
        return index < 0 ? Integer.MAX_VALUE : index;
    }
}
