/*
 * Background load of the genre list for a browse tab: type 1 (series) reads the TV genres, any
 * other type the movie genres. Kind 2 is the only kind the callers pass.
 */
package app.task;

import app.core.ApiClient;
import app.core.ThrowingCallable;

public final class GenreListTask implements ThrowingCallable {
    public final int type;
    public final int kind;

    public GenreListTask(int type, int kind) {
        this.type = type;
        this.kind = kind;
    }

    @Override
    public final Object run() throws Exception {
        return ApiClient.fetchGenres(this.type == 1);
    }
}
