/*
 * Background job that fetches one page of a ResultsAdapter's loader. Kind 3 is the only kind the
 * callers pass.
 */
package app.core;

public final class LookupTask implements ThrowingCallable {
    public final int page;
    public final int kind;
    public final Object owner;

    public LookupTask(int page, int kind, Object owner) {
        this.page = page;
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final Object run() throws Exception {
        // kind 3: the owner is a ResultsAdapter, and the list of its loader is the page result
        return ((ResultsAdapter) this.owner).loader.fetchPage(this.page);
    }
}
