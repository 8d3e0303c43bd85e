/*
 * Runs one MainActivity action chosen by a code, so each action can be posted or attached as a
 * plain Runnable: reload, remembering an update postponement, opening screens, sharing, an update
 * check, the one-time startup notice and notification prompt, the permission request, and a
 * prefetch of the first recent item.
 */
package app.core;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.media.session.b_2;
import android.widget.Toast;

import java.util.ArrayList;

import com.bumptech.glide.f_2;
import com.bumptech.glide.manager.g_2;

import storage.LibraryStore;

import online.bravoza.app.App;
import online.bravoza.app.GenresActivity;
import online.bravoza.app.MainActivity;
import online.bravoza.app.MyListActivity;
import online.bravoza.app.TrendingActivity;

import org.json.JSONObject;

public final class MainActivityAction implements Runnable {
    public final int action;
    public final MainActivity activity;

    /**
     * Codes 0 to 11 are the listed cases; any other code runs the prefetch in the default branch.
     */
    public MainActivityAction(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        switch (this.action) {
            case 0: {
                activity.reload();
                return;
            }
            case 1: {
                // Stores the current time in ms under update_later in the cm preferences; apply()
                // writes it asynchronously.
                activity.getSharedPreferences("cm", 0).edit().putLong("update_later", System.currentTimeMillis()).apply();
                return;
            }
            case 2: {
                b_2.i(activity);
                return;
            }
            case 3: {
                activity.startActivity(new Intent(activity, MyListActivity.class));
                return;
            }
            case 4: {
                activity.startActivity(new Intent(activity, TrendingActivity.class));
                return;
            }
            case 5: {
                b_2.o(activity, "Indian TV shows", "t/indian/all/hi");
                return;
            }
            case 6: {
                // Same screen as code 7, with the platforms extra set to true.
                activity.startActivity(new Intent(activity, GenresActivity.class).putExtra("platforms", true));
                return;
            }
            case 7: {
                activity.startActivity(new Intent(activity, GenresActivity.class));
                return;
            }
            case 8: {
                b_2.l(activity, activity.shareText());
                return;
            }
            case 9: {
                Toast.makeText(activity, "Checking for updates\u2026", 0).show();
                // The toast shows at once; the check itself goes through App.runOnWorker with
                // MainCallback codes 1 and 2.
                App.runOnWorker(activity, new MainCallback(activity, 1), new MainCallback(activity, 2));
                return;
            }
            case 10: {
                // startupDone makes this block run once per activity instance, and a pending
                // notice is shown and cleared before the prompt is considered.
                if (!activity.startupDone) {
                    activity.startupDone = true;
                    JSONObject jSONObject = activity.pendingConfig;
                    if (jSONObject != null) {
                        activity.pendingConfig = null;
                        activity.showPromos(jSONObject);
                    }
                    Dialog dialog = activity.dialog;
                    // Asks once for the notification permission on Android 13+.
                    if ((dialog == null || !dialog.isShowing()) && Build.VERSION.SDK_INT >= 33
                            && activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != 0) {
                        SharedPreferences sharedPreferences = activity.getSharedPreferences("cm", 0);
                        if (!sharedPreferences.getBoolean("asked_notif", false)) {
                            // The flag is saved before the dialog shows, so choosing Not now also
                            // counts as asked; only the first button runs code 11.
                            sharedPreferences.edit().putBoolean("asked_notif", true).apply();
                            activity.dialog = f_2.p(activity, "Stay updated", "Get new releases and app updates", "We'll only send important news: big new releases, a new address if it ever changes, and app updates.", true, new g_2("Turn on notifications", true, new MainActivityAction(activity, 11)), new g_2("Not now", false, null));
                            activity.dialog.show();
                        }
                    }
                }
                return;
            }
            case 11: {
                // Request code 1 is the code the activity receives with the permission result.
                activity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 1);
                return;
            }
            default: {
                if (activity.isFinishing()) {
                    return;
                }
                ArrayList arrayList = LibraryStore.recentItems();
                if (arrayList.isEmpty()) {
                    return;
                }
                DownloadProgress downloadProgress = (DownloadProgress) arrayList.get(0);
                // Nearly finished episodes are not prefetched.
                if (downloadProgress.server.isTv() && downloadProgress.getProgress() >= 0.9f) {
                    return;
                }
                // Season and episode are raised to at least 1, so a film stored with 0 and 0 asks
                // for 1 and 1.
                StreamApi.prefetch(downloadProgress.server.isTv() ? "tv" : "movie", downloadProgress.server.id, Math.max(1, downloadProgress.tmdbId), Math.max(1, downloadProgress.episodeNumber));
                return;
            }
        }
    }
}
