/*
 * Serves two roles, depending on what holder and container are. As a callback, it applies a
 * finished size check to a DownloadSheet and redraws the sheet. As a page source, it fetches
 * search results for the query in tag for a SearchActivity, sharing a one-element boolean array
 * with the UI.
 */
package app.core;

import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import online.bravoza.app.SearchActivity;

/** Callback for a download sheet's size check, and page source for SearchActivity's results. */
public final class ResultsBinder implements ErrorCallback, PageSource {
    public final Object holder;
    public final String tag;
    public final Object container;

    public ResultsBinder(Object holder, String tag, Object container) {
        this.holder = holder;
        this.tag = tag;
        this.container = container;
    }

    @Override
    public void onError(Object result, Exception error) {
        LinkedHashMap<Integer, Long> sizes = (LinkedHashMap<Integer, Long>) result;
        DownloadSheet sheet = (DownloadSheet) holder;
        // Only apply results that belong to the current key.
        if (sheet.checking || !tag.equals(sheet.qualitySourceName)) return;
        // A null or empty result keeps the previous sizes, but the sheet is still redrawn below.
        if (sizes != null && !sizes.isEmpty()) {
            sheet.sizeByVariant.clear();
            sheet.sizeByVariant.putAll(sizes);
        }
        sheet.renderQualities((LinearLayout) container);
        sheet.renderSpaceInfo();
    }

    @Override
    public java.util.List fetchPage(int page) throws Exception {
        SearchActivity activity = (SearchActivity) holder;
        PendingState result = ApiClient.search(page, tag);
        // Only a failed first page raises an exception. A later failed page returns whatever items
        // its result holds.
        if (result.failed && page == 1) throw new Exception("offline");
        ArrayList<MediaItem> items = result.items;
        if (page == 1) {
            boolean loading = result.loading;
            ((boolean[]) container)[0] = loading;
            final int shown = items.size();
            final boolean[] statusRef = (boolean[]) container; 
            // Header changes are posted to the UI thread with the first page's item count, the
            // shared flag array and the query.
            activity.runOnUiThread(new SearchHeaderUpdater(activity, shown, statusRef, tag));
        }
        return items;
    }
}
