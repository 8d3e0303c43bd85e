/*
 * The player screen a stream search reports to and the key of the title it searches for
 * ("movie:ID" or "tv:ID:S:E"), under which a found stream is stored in FindCache.
 */
package bridge;

public final class Metadata {
    public final Object activity;
    public final Object titleKey;
    public final int kind;

    public Metadata(Object activity, Object titleKey, int kind) {
        this.activity = activity;
        this.titleKey = titleKey;
        this.kind = kind;
    }
}
