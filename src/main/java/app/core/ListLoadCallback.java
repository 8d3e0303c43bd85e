/*
 * Takes a loaded genre list through onError's result argument, stores it on the owning section and
 * rebuilds that section. A null result leaves the section unchanged.
 */
package app.core;

/** Stores the loaded list on its section and rebuilds it. */
public final class ListLoadCallback implements ErrorCallback {
    public final BrowseSection owner;
    public final int slot;

    public ListLoadCallback(BrowseSection owner, int slot) {
        this.slot = slot;
        this.owner = owner;
    }

    @Override
    public void onError(Object result, Exception error) {
        java.util.List<String[]> genres = (java.util.List<String[]>) result;
        if (genres != null) {
            owner.genres = genres;
            owner.rebuild();
        }
    }
}
