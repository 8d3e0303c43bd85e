/*
 * Fetches one page of movie search results for the query from /search/movie, with adult titles
 * excluded, through the cached JSON helper with lifetime argument 300.
 */
package app.core;

import java.util.concurrent.Callable;

public final class MovieSearchCall implements Callable {
    public final String query;
    public final int page;

    public MovieSearchCall(int page, String query) {
        this.query = query;
        this.page = page;
    }

    public final Object call() {
        String str = this.query;
        String str2 = String.valueOf(this.page);
        return ApiClient.getCachedJson("/search/movie", ApiClient.params("query", str, "page", str2, "include_adult", "false"), 300);
    }
}
