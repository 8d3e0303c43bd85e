/*
 * Immutable holder that pairs an integer kind with a label, a value and an extra string.
 */
package app.core;

public final class TaggedValue {
    public final String extra;
    public final String label;
    public final int kind;
    public final String value;

    public TaggedValue(int kind, String label, String value, String extra) {
        this.kind = kind;
        this.label = label;
        this.value = value;
        this.extra = extra;
    }
}
