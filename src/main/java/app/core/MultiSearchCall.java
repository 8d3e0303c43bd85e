/*
 * Runs a multi-type search for the query through /search/multi, with adult titles excluded, cached
 * with lifetime argument 3600.
 */
package app.core;

import java.util.concurrent.Callable;

public final class MultiSearchCall implements Callable {
    public final String query;

    public MultiSearchCall(String query) {
        this.query = query;
    }

    public final Object call() {
        String q = this.query;
        return ApiClient.getCachedJson("/search/multi", ApiClient.params("query", q, "include_adult", "false"), 3600);
    }
}
