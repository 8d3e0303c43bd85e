/*
 * The player key in force. App applies the rotation saved in the "rot" preferences under "r" once
 * per process; its "m" value is the key StreamApi sends.
 */
package app.core;

import org.json.JSONObject;

public abstract class KeyRotation {
    public static volatile boolean ready;
    public static volatile String key = "";

    public static void applyKeys(JSONObject rotation) {
        key = rotation.optString("m");
    }
}
