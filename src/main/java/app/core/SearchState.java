/*
 * Mutable bookkeeping for one search: two flags, collected items, an insertion-ordered map, a
 * pending list, and query and label that start empty instead of null.
 */
package app.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/** State of one search. */
public final class SearchState {
    public boolean done;
    public boolean loading;
    public final ArrayList items = new ArrayList<>();
    public final LinkedHashMap byKey = new LinkedHashMap<>();
    public final ArrayList pending = new ArrayList<>();
    public String query = "";
    public String label = "";
    /** The address SegmentDownloader fetches; done then means the server honours Range. */
    public String url = "";
}
