/*
 * The config's retry and refresh path: asks the lookup endpoints for a fresh "where" record,
 * stores the newest one (site, mirrors, server origin, player URL), then fetches the config from
 * that server. Returns the config, or null when no lookup or server answers.
 */
package app.core;

import android.content.Context;

import org.json.JSONObject;

public final class AppKeys {
    public static JSONObject fetchConfig(Context context) {
        WhereClient.lastCheckTime = System.currentTimeMillis();
        for (String lookup : WhereClient.getLookups(context)) {
            try {
                JSONObject where = WhereClient.fetchWhere(lookup);
                if (where == null) continue;
                WhereClient.applyCachedWhere(context, where);
                WhereClient.saveWhere(context, where, lookup);
                break;
            } catch (Exception ignored) {
            }
        }
        if (com.bumptech.glide.e_2.t(context).getString("direct", "").isEmpty()
                && StreamApi.playerBase().isEmpty()) {
            return null;
        }
        return com.bumptech.glide.e_2.m(context, true);
    }
}
