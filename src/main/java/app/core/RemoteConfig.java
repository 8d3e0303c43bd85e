/*
 * The remote switches of the cached config. getNotice: while the service is in maintenance (a
 * non-empty "maintenance" text, as MainActivity shows it), playback (live or not) and downloads
 * stop with that text.
 */
package app.core;

import org.json.JSONObject;

import online.bravoza.app.App;

public final class RemoteConfig {
    public static String[] getNotice(boolean live) {
        JSONObject config = com.bumptech.glide.e_2.d(App.instance);
        String text = config == null || config.isNull("maintenance") ? "" : config.optString("maintenance");
        return text.isEmpty() ? null : new String[]{"Under maintenance", text};
    }
}
