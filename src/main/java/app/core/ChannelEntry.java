/*
 * Plain holder pairing a channel's JSON with its name, score and active flag.
 */
package app.core;

import org.json.JSONObject;

public final class ChannelEntry {
    public JSONObject json;
    public String name;
    public double score;
    public boolean active;
}
