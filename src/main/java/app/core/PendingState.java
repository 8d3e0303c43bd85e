/*
 * Holds a result item list with its failed flag; loading marks a search that found no close match.
 */
package app.core;

import java.util.ArrayList;

public final class PendingState {
    public ArrayList<MediaItem> items;
    public boolean loading;
    public boolean failed;
}
