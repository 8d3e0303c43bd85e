/*
 * Finishes a server choice in PlayerActivity for one menu item. On timeout it closes the menu and
 * reports the item's title as unavailable. Otherwise it marks the switch as skipped, forgets any
 * earlier failure of that title and switches to the server at index.
 */
package app.core;

import online.bravoza.app.PlayerActivity;

public final class ChannelSwitchTask implements Runnable {
    public final PlayerActivity owner;
    public final boolean timedOut;
    public final StreamInfo4 item;
    public final int index;

    public ChannelSwitchTask(PlayerActivity owner, boolean timedOut, StreamInfo4 item, int index) {
        this.owner = owner;
        this.timedOut = timedOut;
        this.item = item;
        this.index = index;
    }

    @Override
    public final void run() {
        StreamInfo4 item = this.item;
        PlayerActivity channelOwner = owner;
        if (timedOut) {
            channelOwner.closePanel();
            channelOwner.showUnsupported(item.name);
        } else {
            channelOwner.autoSwitchBlocked = true;
            // Removing the title first means an earlier failure isn't still recorded when
            // switchServer runs.
            channelOwner.failedServers.remove(item.name);
            channelOwner.switchServer(index, true);
            channelOwner.closePanel();
        }
    }
}
