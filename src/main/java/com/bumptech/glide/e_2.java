/*
 * The app's static network and config helpers, parked in this package by the build. q: is a
 * network up; o: is the active network metered (mobile data); t: the app's "cm" preferences;
 * d: the cached config ("cfg" in those preferences), or null.
 */
package com.bumptech.glide;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import org.json.JSONObject;

public final class e_2 {
    public static boolean q(Context ctx) {
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkCapabilities caps = cm == null ? null : cm.getNetworkCapabilities(cm.getActiveNetwork());
            return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (Exception e) {
            return true;
        }
    }

    public static boolean o(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null && cm.isActiveNetworkMetered();
    }

    public static SharedPreferences t(Context ctx) {
        return ctx.getSharedPreferences("cm", 0);
    }

    public static JSONObject d(Context ctx) {
        try {
            String cfg = t(ctx).getString("cfg", "");
            return cfg.isEmpty() ? null : new JSONObject(cfg);
        } catch (Exception e) {
            return null;
        }
    }
}
