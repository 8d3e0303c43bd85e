/*
 * Holds a JSON object together with the long time value it was stored under.
 */
package app.core;

import org.json.JSONObject;

public final class TimedJson {
    public final long at;
    public final JSONObject value;
    public TimedJson(long at, JSONObject value) {
        this.at = at;
        this.value = value;
    }
}
