/*
 * Holds one track group entry with its index, label, language and selection flag.
 */
package app.core;

import androidx.media3.common.Tracks;

public final class ItemData {
    public Tracks.Group group;
    public boolean selected;
    public String label;
    public String language;
    public int index;
}
