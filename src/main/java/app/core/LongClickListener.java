/*
 * One long-click handler for two cases, chosen by kind. Kind 0 closes a dialog and opens
 * MasterActivity from the main screen. Any other kind asks whether to remove a media item from My
 * List or from the watch history, depending on the list screen's showHistory flag. first and
 * second must hold the objects each case casts them to, in that order.
 */
package app.core;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import online.bravoza.app.MainActivity;
import online.bravoza.app.MasterActivity;
import online.bravoza.app.MyListActivity;

import app.task.TaskRunner;

public final class LongClickListener
        implements View.OnLongClickListener {
    public final int kind;
    public final Object first;
    public final Object second;

    public LongClickListener(Object first, Object second,
                             int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final boolean onLongClick(View v) {
        Object second = this.second;
        Object first = this.first;
        switch (kind) {
            case 0:
                MainActivity mainActivity = (MainActivity) first;
                Dialog d = (Dialog) second;
                mainActivity.getClass();
                d.dismiss();
                mainActivity.startActivity(new Intent(mainActivity, MasterActivity.class));
                // Returning true consumes the long press, so no click follows it.
                return true;
            default:
                // For any kind other than 0, first must be a ContentAdapter whose owner is a
                // MyListActivity, and second must be a MediaItem; other types throw
                // ClassCastException.
                ContentAdapter context = (ContentAdapter) first;
                MediaItem j = (MediaItem) second;
                MyListActivity myListActivity = (MyListActivity) context.owner;
                boolean history = myListActivity.showHistory;
                String listName = "My List";
                if (history) {
                    listName = "Watch history";
                }
                String title = listName;
                String itemTitle = j.title;
                String message = "Remove it from your watch history?";
                if (!history) {
                    message = "Remove it from My List?";
                }
                // Only the "Remove" choice carries an action, a TaskRunner of kind 17 holding the
                // adapter and the item; "Keep" has none.
                com.bumptech.glide.f_2.p(myListActivity, title,
                                itemTitle,
                                message,
                                true, new com.bumptech.glide.manager.g_2("Remove",
                                        true, new TaskRunner(context, j, 17)),
                                new com.bumptech.glide.manager.g_2("Keep", false,
                                        null))
                        .show();
                return true;
        }
    }
}
