/*
 * Mutable holder for a selected flag, a name, a url, an image path and an item list.
 */
package app.core;

import java.util.ArrayList;

public final class SelectionState {
    public final ArrayList items = new ArrayList<>();
    public boolean selected;
    public String name = "";
    public String url = "";
    public String imagePath = "";
}
