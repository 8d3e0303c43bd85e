/*
 * The app's mesh and config helpers. isBlocked: a title taken down by the operator is listed as
 * "tv:<id>" or "movie:<id>" in the cached config's "blocked" array; such a title can't be
 * downloaded or played, not even from a download.
 */
package app.core;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MeshCore {
    public static boolean isBlocked(Context ctx, String kind, int id) {
        JSONObject config = com.bumptech.glide.e_2.d(ctx);
        JSONArray blocked = config == null ? null : config.optJSONArray("blocked");
        for (int i = 0; blocked != null && i < blocked.length(); i++) {
            if ((kind + ":" + id).equals(blocked.optString(i))) return true;
        }
        return false;
    }
}
