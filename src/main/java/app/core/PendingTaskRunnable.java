/*
 * A Runnable whose kind chooses what it does to a StreamSearch. Every kind except 0 simply calls
 * finish(null). Kind 0 acts only if the search has not finished yet. If neither a pending nor a
 * fallback result exists, it abandons the search as a failure. Otherwise it hands off to
 * finish(null).
 */
package app.core;

import android.content.Context;

import java.util.ArrayList;

public final class PendingTaskRunnable implements Runnable {
    public final int kind;
    public final StreamSearch target;

    public PendingTaskRunnable(StreamSearch streamSearch, int kind) {
        this.kind = kind;
        this.target = streamSearch;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                StreamSearch streamSearch = this.target;
                if (!streamSearch.finished) {
                    // With no result at all, it records a failed attempt (duration 0) for the
                    // source URL, stops the search, and removes it from the owner's activeSources.
                    if (streamSearch.pendingResult == null && streamSearch.fallbackResult == null) {
                        // Marking the search finished first makes any later kind-0 run on it a
                        // no-op.
                        streamSearch.finished = true;
                        Context applicationContext = streamSearch.owner.activity.getApplicationContext();
                        String url = streamSearch.source.url;
                        RankUtils.recordAttempt(applicationContext, url, false, 0L);
                        streamSearch.stop();
                        StreamSearcher streamSearcher = streamSearch.owner;
                        ArrayList activeSources = streamSearcher.activeSources;
                        activeSources.remove(streamSearch);
                        // A cancelled owner gets no next source and no finishSearch call.
                        if (!streamSearcher.cancelled) {
                            streamSearcher.startNextSource();
                            // The check comes after startNextSource, so if a new source was added
                            // the list is not empty and the overall search continues.
                            if (activeSources.isEmpty()) {
                                streamSearcher.finishSearch();
                            }
                        }
                        break;
                    } else {
                        // If a pending or fallback result exists, finish(null) is left to settle
                        // the outcome.
                        streamSearch.finish(null);
                        break;
                    }
                }
                break;
            case 1:
                this.target.finish(null);
                return;
            default:
                this.target.finish(null);
                return;
        }
    }
}
