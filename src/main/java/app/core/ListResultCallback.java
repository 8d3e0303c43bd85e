/*
 * Hands a home-feed list load to its row and redraws that row. Kind 0 fills the carousel row, 1
 * the "Trending today" row and 2 the live channels of the "On air now" row. A failed load counts
 * as an empty list.
 */
package app.core;

import java.util.ArrayList;
import java.util.List;

public final class ListResultCallback implements ErrorCallback {
    public final HomeFeed feed;
    public final int kind;

    public ListResultCallback(HomeFeed feed, int kind) {
        this.feed = feed;
        this.kind = kind;
    }

    @Override
    public final void onError(Object result, Exception error) {
        List list = result == null ? new ArrayList() : (List) result;
        HomeFeed feed = this.feed;
        switch (this.kind) {
            case 0:
                feed.headerRow.tracks = list;
                feed.refreshRow(feed.headerRow);
                return;
            case 1:
                feed.trendingRow.tracks = list;
                feed.refreshRow(feed.trendingRow);
                return;
            default:
                feed.recentItems = list;
                feed.refreshRow(feed.footerRow);
                return;
        }
    }
}
