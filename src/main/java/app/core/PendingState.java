/*
 * Holds a pending item list with its loading and failed flags.
 */
package app.core;

import java.util.ArrayList;

public final class PendingState {
    public ArrayList items;
    public boolean loading;
    public boolean failed;
}
