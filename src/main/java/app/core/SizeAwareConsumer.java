/*
 * Passed a clicked MediaItem, it looks up the saved DownloadProgress by the item's key and passes
 * the row's activity, the item and two numbers to b_2.r.
 */
package app.core;

import java.util.HashMap;
import java.util.function.Consumer;

import online.bravoza.app.MainActivity;

public final class SizeAwareConsumer implements Consumer {
    public final CategoryRowView host;
    public final HashMap infoMap;

    public SizeAwareConsumer(CategoryRowView categoryRowView, HashMap hashMap) {
        this.host = categoryRowView;
        this.infoMap = hashMap;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        MediaItem mediaItem = (MediaItem) obj;
        String key = mediaItem.key();
        DownloadProgress downloadProgress = (DownloadProgress) this.infoMap.get(key);
        MainActivity mainActivity = this.host.state.activity;
        // A missing entry or a non-positive value defaults to 1. For example, no entry gives (1,
        // 1), and tmdbId 3 with episodeNumber 0 gives (3, 1).
        android.support.v4.media.session.b_2.r(mainActivity, mediaItem, (downloadProgress == null || downloadProgress.tmdbId <= 0) ? 1 : downloadProgress.tmdbId, (downloadProgress == null || downloadProgress.episodeNumber <= 0) ? 1 : downloadProgress.episodeNumber);
    }
}
