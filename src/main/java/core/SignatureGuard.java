/*
 * The result of App's signing-certificate check. App sets tampered, then applies the loaded state:
 * the verdict is kept in the "cm" preferences, and a build signed by anyone else gets no player
 * key, so StreamApi's requests carry none and the player server turns them away.
 */
package core;

import android.content.Context;
import android.content.SharedPreferences;

import app.core.KeyRotation;

public final class SignatureGuard {
    public static volatile boolean enabled = true;
    public static volatile boolean tampered;

    public static Object load(Context context) {
        return context.getSharedPreferences("cm", 0);
    }

    public static void apply(Object state) {
        ((SharedPreferences) state).edit().putBoolean("tampered", tampered).apply();
        if (enabled && tampered) {
            KeyRotation.key = "";
        }
    }
}
