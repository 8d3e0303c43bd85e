/*
 * Holds one filter choice: its label, value and selected flag.
 */
package app.core;

public final class FilterOption {
    public String label;
    public String value;
    public boolean selected;
}
