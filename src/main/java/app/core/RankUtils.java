/*
 * Per-source results of the on-phone stream search, kept in the "rank" preferences under "st" as
 * {name: {ok, no, ms, t, tried}}: successes and failures, each halved in weight every 3 days
 * (2.592E8 ms) when a new result is added, the mean time to a find in ms, the time of the last
 * result and the number of attempts. StreamCallback ranks the search sources from these.
 */
package app.core;

import android.content.Context;

import org.json.JSONObject;

public final class RankUtils {
    public static synchronized JSONObject getStats(Context context) {
        try {
            return new JSONObject(context.getSharedPreferences("rank", 0).getString("st", "{}"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    public static synchronized void recordAttempt(Context context, String name, boolean ok, long elapsedMs) {
        if (name == null || name.isEmpty()) {
            return;
        }
        try {
            JSONObject stats = getStats(context);
            JSONObject entry = stats.optJSONObject(name);
            if (entry == null) {
                entry = new JSONObject();
            }
            long now = System.currentTimeMillis();
            double decay = Math.pow(0.5, Math.max(0L, now - entry.optLong("t", now)) / 2.592E08);
            double okCount = entry.optDouble("ok", 0.0) * decay;
            double noCount = entry.optDouble("no", 0.0) * decay;
            if (ok) {
                // The mean find time weighs the earlier finds by their decayed count.
                double ms = entry.has("ms") ? (entry.optDouble("ms") * okCount + elapsedMs) / (okCount + 1.0) : elapsedMs;
                entry.put("ms", ms);
                okCount += 1.0;
            } else {
                noCount += 1.0;
            }
            entry.put("ok", okCount).put("no", noCount).put("t", now).put("tried", entry.optLong("tried") + 1L);
            stats.put(name, entry);
            context.getSharedPreferences("rank", 0).edit().putString("st", stats.toString()).apply();
        } catch (Exception ignored) {
        }
    }
}
