/*
 * One class for several small jobs; the kind picks the job. Kind 18 is the person screen's page
 * source: page 1 is the credit list it was given, and there are no later pages. Kind 19 counts the
 * bytes a SpeedProber probe writes to the media cache into its AtomicLong. Kind 16 reads the
 * download sheet's quality sizes. Kind 17 loads the first page of a home category row's list.
 */
package app.task;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import androidx.media3.datasource.cache.CacheWriter;

import app.core.ApiClient;
import app.core.CachedLink;
import app.core.DownloadUtils;
import app.core.MediaInfo;
import app.core.PageSource;
import app.core.SourceConfig;
import app.core.ThrowingCallable;
import java.util.LinkedHashMap;

public final class ProgressReporter implements PageSource, CacheWriter.ProgressListener, ThrowingCallable {
    public final Object value;
    public final int kind;

    public ProgressReporter(Object value, int kind) {
        this.value = value;
        this.kind = kind;
    }

    /**
     * 16: the copy's master playlist read into height (as the player labels it) to bandwidth in
     * bits/s, the highest bandwidth per height.
     */
    @Override
    public final Object run() throws Exception {
        if (this.kind == 17) return ApiClient.fetchList(1, ((MediaInfo) this.value).url);
        SourceConfig src = (SourceConfig) this.value;
        String text = DownloadUtils.fetchText(src.url);
        LinkedHashMap<Integer, Long> sizes = new LinkedHashMap<>();
        for (CachedLink v : (ArrayList<CachedLink>) DownloadUtils.parseMasterPlaylist(text, src.url).items) {
            int height = DownloadUtils.snapResolution(v.quality, v.retries);
            Long known = sizes.get(height);
            if (height > 0 && (known == null || v.savedAt > known)) sizes.put(height, v.savedAt);
        }
        return sizes;
    }

    @Override
    public final List fetchPage(int page) throws Exception {
        switch (this.kind) {
            case 18:
                return page == 1 ? (List) this.value : new ArrayList<>();
        }
        throw new IllegalStateException("no pages for kind " + this.kind);
    }

    @Override
    public final void onProgress(long requestLength, long bytesCached, long newBytesCached) {
        if (this.kind == 19) ((AtomicLong) this.value).addAndGet(newBytesCached);
    }
}
