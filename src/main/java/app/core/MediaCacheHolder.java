/*
 * The player's shared media cache: one SimpleCache in the app's cache directory, opened on first
 * use, which the player's data sources and SpeedProber's probes and prefetches all read and write.
 * recentCache keys cached media by URL with the session token of /api/s/<token>/ paths left out,
 * so data cached before a token refresh is still found after it.
 */
package app.core;

import android.content.Context;

import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.cache.CacheKeyFactory;
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;

import java.io.File;

public final class MediaCacheHolder {
    public static SimpleCache cache;
    public static final CacheKeyFactory recentCache = dataSpec -> dataSpec.key != null ? dataSpec.key
            : dataSpec.uri.toString().replaceFirst("/api/s/[A-Za-z0-9_.-]+/", "/api/s/");

    public static synchronized SimpleCache getMediaCache(Context context) {
        if (cache == null) {
            Context app = context.getApplicationContext();
            cache = new SimpleCache(new File(app.getCacheDir(), "media"), new LeastRecentlyUsedCacheEvictor(268435456L),
                    new StandaloneDatabaseProvider(app));
        }
        return cache;
    }

    /** Closes the cache; the next getMediaCache opens it again. */
    public static synchronized void release() {
        if (cache != null) {
            cache.release();
            cache = null;
        }
    }
}
