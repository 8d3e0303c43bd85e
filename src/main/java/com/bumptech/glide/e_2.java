/*
 * The app's static helpers (R8 parked them in this package): q network up, o metered network,
 * t the "cm" preferences, x lenient JSON parse, d the cached remote config, m the config fetch,
 * w the site base and n the own-site host check. The config comes from the server origin of the
 * stored "where" record ("direct", else the player URL) at /api/config; it is cached under "cfg"
 * with its fetch time under "cfg_at", and a fetch younger than ten minutes is reused unless forced.
 */
package com.bumptech.glide;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import app.core.AppKeys;
import app.core.HttpResult;
import app.core.RemoteConfig;
import app.core.StreamApi;
import app.net.HttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

public final class e_2 {
    static final long CONFIG_FRESH_MS = 10 * 60 * 1000L;

    /** True while a network is connected. */
    @SuppressWarnings("deprecation")
    public static boolean q(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService("connectivity");
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Exception e) {
            return false;
        }
    }

    /** True on a metered network (mobile data), where Wi-Fi-only work waits. */
    public static boolean o(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService("connectivity");
            return cm != null && cm.isActiveNetworkMetered();
        } catch (Exception e) {
            return false;
        }
    }

    public static SharedPreferences t(Context context) {
        return context.getSharedPreferences("cm", 0);
    }

    /** The JSON object in text, or null when text is null or not an object. */
    public static JSONObject x(String text) {
        if (text == null) return null;
        try {
            return new JSONObject(text.trim());
        } catch (Exception e) {
            return null;
        }
    }

    /** The cached config, or null before the first successful fetch. */
    public static JSONObject d(Context context) {
        return x(t(context).getString("cfg", null));
    }

    /** Fetches the config (blocking) and caches it; null when no server answers with one. */
    public static JSONObject m(Context context, boolean force) {
        SharedPreferences prefs = t(context);
        JSONObject cached = d(context);
        if (!force && cached != null
                && System.currentTimeMillis() - prefs.getLong("cfg_at", 0L) < CONFIG_FRESH_MS) {
            return cached;
        }
        String base = prefs.getString("direct", "");
        if (base.isEmpty()) base = StreamApi.playerBase();
        if (base.isEmpty()) {
            // No server known yet: the where lookup stores one and fetches from it.
            return AppKeys.fetchConfig(context);
        }
        try {
            HttpResult r = HttpClient.get(base + "/api/config", null, 8000, 10000, 0);
            JSONObject config = r.isSuccess() ? x(r.message) : null;
            if (config == null) return null;
            prefs.edit().putString("cfg", config.toString()).putLong("cfg_at", System.currentTimeMillis()).apply();
            RemoteConfig.update(config);
            return config;
        } catch (Exception e) {
            return null;
        }
    }

    /** The site's base URL without a trailing slash, or "" while none is known. */
    public static String w(Context context) {
        String site = t(context).getString("site", "");
        if (site.isEmpty()) {
            JSONObject config = d(context);
            if (config != null && config.optString("site").startsWith("https://")) site = config.optString("site");
        }
        return site.replaceAll("/+$", "");
    }

    /** True when host is the site's host or one of its mirrors'. */
    public static boolean n(Context context, String host) {
        if (host == null || host.isEmpty()) return false;
        JSONArray sites = new JSONArray().put(w(context));
        try {
            JSONArray mirrors = new JSONArray(t(context).getString("mirrors", "[]"));
            for (int i = 0; i < mirrors.length(); i++) sites.put(mirrors.optString(i));
        } catch (Exception ignored) {
        }
        JSONObject config = d(context);
        JSONArray more = config == null ? null : config.optJSONArray("mirrors");
        for (int i = 0; more != null && i < more.length(); i++) sites.put(more.optString(i));
        for (int i = 0; i < sites.length(); i++) {
            String s = sites.optString(i);
            if (s.isEmpty()) continue;
            String h = Uri.parse(s.contains("://") ? s : "https://" + s).getHost();
            if (host.equalsIgnoreCase(h)) return true;
        }
        return false;
    }
}
