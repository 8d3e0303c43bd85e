/*
 * Applies a loaded channel list to LiveTvPanel (kind 0): it clears the loading flag, stores the
 * list, sets the status line and redraws chips and filtered results. Kinds 1 and 2 take a picked
 * group or language chip key and apply it as the group or language filter.
 */
package app.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives the channel list for LiveTvPanel and refreshes its status, chips and filters.
 */
public final class ChannelListCallback implements ErrorCallback {
    public final int kind;
    public final LiveTvPanel owner;

    public ChannelListCallback(LiveTvPanel owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onError(Object value, Exception error) {
        LiveTvPanel panel = owner;
        if (kind == 1 || kind == 2) {
            // A picked chip: the empty key means all.
            if (kind == 1) panel.groupFilter = (String) value;
            else panel.languageFilter = (String) value;
            panel.rebuildChips();
            panel.applyFilters();
            return;
        }
        List channels = (List) value;
        // error is never read; a failure shows up only as a null or empty list.
        panel.loading = false;
        // ready needs at least one channel; null is replaced by an empty list, so later panel code
        // never sees null.
        panel.ready = channels != null && !channels.isEmpty();
        panel.channels = channels == null ? new ArrayList() : channels;
        panel.statusView.setText(panel.channels.isEmpty()
                ? "Channels are being checked. Please try again in a minute."
                : panel.channels.size() + " free channels on air right now. Hindi channels first.");
        // Called after channels is assigned, so chips and filters both work on the new list.
        panel.rebuildChips();
        panel.applyFilters();
    }
}
