/*
 * Mutable holder of four strings, each initialised to empty.
 */
package app.core;

public final class SourceInfo {
    public String label = "", url = "", path = "", extra = "";
}
