/*
 * Handles a click on the main screen using the action number fixed at construction. Action 0 goes
 * to the first tab, or scrolls that tab to the top when it is already showing. Actions 2 and 3
 * open the list and search screens, and 5 reloads content. Actions 1, 4 and any other number hand
 * off to helper calls on the activity.
 */
package app.core;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import online.bravoza.app.MainActivity;
import online.bravoza.app.MyListActivity;
import online.bravoza.app.SearchActivity;

/** Click handler for the main screen's navigation actions. */
public final class NavClickListener implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public NavClickListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        MainActivity a = this.activity;
        switch (action) {
            case 0:
                int tab = a.selectedTab;
                if (tab == 0) {
                    // Already on the first tab: scroll its list back to the top.
                    View page = a.tabs[tab];
                    // Only a RecyclerView page can be scrolled; any other view makes this click do
                    // nothing.
                    if (page instanceof RecyclerView) {
                        RecyclerView rv = (RecyclerView) page;
                        rv.smoothScrollToPosition(0);
                    }
                } else {
                    a.selectTab(0);
                }
                break;
            case 1:
                android.support.v4.media.session.b_2.i(a);
                break;
            case 2:
                a.startActivity(new Intent(a, MyListActivity.class));
                break;
            case 3:
                a.startActivity(new Intent(a, SearchActivity.class));
                // The search screen fades in, and the 0 gives the outgoing screen no exit
                // animation.
                a.overridePendingTransition(android.R.anim.fade_in, 0);
                break;
            case 4:
                android.support.v4.media.session.b_2.i(a);
                break;
            case 5:
                a.loadConfig(false);
                break;
            default:
                // Every action number outside 0 to 5 ends up here, passing the activity's link.
                android.support.v4.media.session.b_2.l(a, a.telegramUrl());
                break;
        }
    }

}
