/*
 * Click on an item of the main screen's bottom navigation. Kind 1 is the only kind the callers
 * pass: items 0 to 4 select their tab, item 5 ("More") opens a sheet with the other screens and
 * actions (MainActivityAction codes 2 to 9). A long press on the sheet opens the operator console.
 */
package app.player.ui;

import android.app.Dialog;
import android.view.View;

import com.bumptech.glide.f_2;
import com.bumptech.glide.manager.g_2;

import app.core.LongClickListener;
import app.core.MainActivityAction;
import online.bravoza.app.MainActivity;

public final class MenuClickListener implements View.OnClickListener {
    public final int index;
    public final int kind;
    public final MainActivity activity;

    public MenuClickListener(int index, int kind, MainActivity activity) {
        this.index = index;
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        MainActivity a = this.activity;
        if (this.index < 5) {
            a.selectTab(this.index);
            return;
        }
        Dialog sheet = f_2.p(a, "", "More", null, true,
                new g_2("Downloads", false, new MainActivityAction(a, 2)),
                new g_2("My List", false, new MainActivityAction(a, 3)),
                new g_2("Trending", false, new MainActivityAction(a, 4)),
                new g_2("Indian TV shows", false, new MainActivityAction(a, 5)),
                new g_2("Platforms", false, new MainActivityAction(a, 6)),
                new g_2("Categories", false, new MainActivityAction(a, 7)),
                new g_2("Share the app", false, new MainActivityAction(a, 8)),
                new g_2("Check for updates", false, new MainActivityAction(a, 9)));
        sheet.getWindow().getDecorView().setOnLongClickListener(new LongClickListener(a, sheet, 0));
        a.dialog = sheet;
        sheet.show();
    }
}
