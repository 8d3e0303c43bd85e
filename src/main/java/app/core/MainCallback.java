/*
 * Each instance acts as either the worker task or the result handler for config requests,
 * depending on kind. run executes on the executor: kind 1 calls a helper on the activity, and any
 * other kind fetches the config through AppKeys.fetchConfig. onError receives the result as a
 * JSONObject that is null on failure. Kind 0 handles the first load; on failure it retries with a
 * kind 3 task and a kind 4 handler, and on success it stores and applies the config, then
 * schedules a refresh with task kind 5 and handler kind 6. Kind 2 answers an update check, and the
 * remaining kinds apply a refreshed config.
 */
package app.core;

import android.widget.Toast;

import online.bravoza.app.App;
import online.bravoza.app.MainActivity;

import org.json.JSONObject;

public final class MainCallback implements ErrorCallback,
        ThrowingCallable {
    public final int kind;
    public final MainActivity activity;

    public MainCallback(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onError(Object result, Exception error) {
        MainActivity mainActivity = activity;
        JSONObject j = (JSONObject) result;
        switch (kind) {
            case 0:
                if (j == null) {
                    mainActivity.getClass();
                    App.runOnFastExecutor(mainActivity, new MainCallback(mainActivity,
                            3), new MainCallback(mainActivity, 4));
                } else {
                    JSONObject old = mainActivity.config;
                    // True on the first config (old is null) or when "card" or "telegram" differ.
                    // String.valueOf makes a missing card read as "null" on both sides, so two
                    // missing cards count as equal.
                    boolean changed = old == null || !String.valueOf(old.opt(
                            "card")).equals(String.valueOf(j.opt("card"))) ||
                            !old.optString("telegram").equals(j.optString(
                                    "telegram"));
                    mainActivity.config = j;
                    // Only a change to the card or Telegram entry needs a redraw.
                    if (changed) {
                        HomeFeed feed = mainActivity.homeFeed;
                        if (feed != null) {
                            feed.adapter.notifyDataSetChanged();
                        }
                    }
                    // Applied on every successful load, whether or not changed was set.
                    mainActivity.applyConfig(j);
                    App.runOnFastExecutor(mainActivity,
                            new MainCallback(mainActivity, 5), new MainCallback(
                                    mainActivity, 6));
                }
                return;
            case 2:
                mainActivity.getClass();
                // The update-check response replaces the stored config, but applyConfig is not
                // called for it here.
                if (j != null) {
                    mainActivity.config = j;
                }
                JSONObject up = j == null ? null : j.optJSONObject("update");
                // Only an "update" object with versionCode above 18 opens the dialog; a missing
                // versionCode reads as 0 and leads to the up-to-date toast. A null result shows
                // the try-again toast.
                if (up != null && up.optInt("versionCode") > 18) {
                    mainActivity.showUpdateDialog(up);
                } else {
                    Toast.makeText(mainActivity, j == null
                                    ? "Couldn't check right now. Try again later."
                                    : ("You have the latest version (6.3)"),
                            Toast.LENGTH_LONG).show();
                }
                return;
            case 4:
                // On failure nothing is changed, so whatever config was stored stays in use.
                if (j == null) {
                    mainActivity.getClass();
                } else {
                    mainActivity.config = j;
                    mainActivity.applyConfig(j);
                }
                return;
            default:
                if (j != null) {
                    // Apply the refreshed config only when its "u" value differs from the current one.
                    if (mainActivity.config != null && j.optLong("u")
                            != mainActivity.config.optLong("u")) {
                        // If no config is stored yet, the first check fails and a refreshed config
                        // is dropped, not applied.
                        mainActivity.config = j;
                        mainActivity.applyConfig(j);
                    }
                } else {
                    mainActivity.getClass();
                }
        }
    }

    @Override
    public Object run() {
        MainActivity mainActivity = activity;
        switch (kind) {
            case 1:
                mainActivity.getClass();
                return com.bumptech.glide.e_2.m(mainActivity, false);
            case 3:
                mainActivity.getClass();
                return AppKeys.fetchConfig(mainActivity);
            default:
                mainActivity.getClass();
                return AppKeys.fetchConfig(mainActivity);
        }
    }
}
