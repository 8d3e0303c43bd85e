/*
 * Background work whose kind picks the job. Kind 3 loads one TMDB person with their credits for
 * the person screen; the result (null on failure) goes to ProgressView kind 5.
 */
package task;

import app.core.ApiClient;
import app.core.ThrowingCallable;

public final class CacheCleaner implements ThrowingCallable {
    public final int id;
    public final int kind;

    public CacheCleaner(int id, int kind) {
        this.id = id;
        this.kind = kind;
    }

    @Override
    public final Object run() throws Exception {
        switch (this.kind) {
            case 3:
                return ApiClient.fetchPerson(this.id);
        }
        return null;
    }
}
