/*
 * Handles the result of one page request for a ResultsAdapter and applies it only while requestId
 * still equals owner.generation. On success it appends the page's items whose key is not yet in
 * seenIds, records the page number, marks the end after an empty page or page 30, and notifies
 * the inserted range and the changed footer row.
 */
package app.core;

import java.util.ArrayList;
import java.util.List;

public final class PageResultHandler implements ErrorCallback {
    public final ResultsAdapter owner;
    public final int requestId;
    public final int pageNumber;

    public PageResultHandler(ResultsAdapter owner, int requestId, int pageNumber) {
        this.owner = owner;
        this.requestId = requestId;
        this.pageNumber = pageNumber;
    }

    @Override public final void onError(Object obj, Exception error) {
        // The page result arrives as the first argument of onError; a non-null error or a null
        // list counts as failure and leaves page and endReached unchanged.
        List<MediaItem> items = (List<MediaItem>) obj;
        ResultsAdapter owner = this.owner;
        if (requestId != owner.generation) return;     // a newer request replaced this one
        owner.loading = false;
        if (error != null || items == null) {
            owner.failed = true;
            owner.notifyItemRangeChanged(owner.getItemCount() - 1, 1);      // refresh the footer row
            return;
        }
        owner.page = pageNumber;
        int headers = owner.headerView != null ? 1 : 0;
        ArrayList<MediaItem> data = owner.items;
        int before = data.size();
        // seenIds.add returns false for a key already present, so repeats across pages are
        // skipped. Example: with a header, 20 items before and 15 new ones, the insert is 21 and 15.
        for (MediaItem m : items) if (owner.seenIds.add(m.key())) data.add(m);
        if (items.isEmpty() || owner.page >= 30) owner.endReached = true;
        owner.notifyItemRangeInserted(headers + before, data.size() - before);
        owner.notifyItemRangeChanged(owner.getItemCount() - 1, 1);         // refresh the footer row
        // Every item on this page was a duplicate; load the next one.
        if (!owner.endReached && data.size() - before == 0) owner.loadNextPage();
    }
}
