/*
 * The remote switches of the cached config. getNotice: while the service is in maintenance (a
 * non-empty "maintenance" text, as MainActivity shows it), playback (live or not) and downloads
 * stop with that text.
 */
package app.core;

import org.json.JSONObject;

import online.bravoza.app.App;

public final class RemoteConfig {
    // Set by the config sync: down while the service cannot be reached, lastSyncTime when a new
    // config was stored (a running player stops once it sees a newer sync).
    public static volatile boolean down;
    public static volatile long lastSyncTime;
    /** The lowest app version the config still allows; MainActivity forces the update above 18. */
    public static volatile int minVersion;
    /** The open MainActivity screens, which publish hands a config that arrived elsewhere. */
    public static final java.util.ArrayList<ActivityHolder> listeners = new java.util.ArrayList<>();

    /** Takes in a freshly stored config: its minVersion, and the sync time when its "u" changed. */
    public static void update(JSONObject config) {
        minVersion = config.optInt("minVersion");
        if (config.optLong("u") != lastRevision) {
            lastRevision = config.optLong("u");
            lastSyncTime = System.currentTimeMillis();
        }
    }

    static long lastRevision;

    /** Applies a config that arrived outside MainActivity's own load on every open MainActivity. */
    public static void publish(JSONObject config) {
        update(config);
        synchronized (RemoteConfig.class) {
            App.mainHandler.post(new app.task.TaskRunner(new java.util.ArrayList<>(listeners), config, 9));
        }
    }

    /** A feature ("rank", "wvclean", "finds") is on unless the config's "features" object turns it off. */
    public static boolean isFeatureEnabled(String name) {
        JSONObject config = com.bumptech.glide.e_2.d(App.instance);
        JSONObject features = config == null ? null : config.optJSONObject("features");
        return features == null || features.optBoolean(name, true);
    }

    public static String[] getNotice(boolean live) {
        JSONObject config = com.bumptech.glide.e_2.d(App.instance);
        String text = config == null || config.isNull("maintenance") ? "" : config.optString("maintenance");
        return text.isEmpty() ? null : new String[]{"Under maintenance", text};
    }
}
