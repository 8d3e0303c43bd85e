/*
 * The embed sources of the on-phone search, read from the "servers" array of the cached config.
 * Each item is {name, referer, embed, altEmbed, urlPattern}: embed is the page URL template for a
 * movie and altEmbed the one for an episode.
 */
package app.core;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class MeshConfig {
    public static List<StreamInfo5> loadServers(Context context) {
        ArrayList<StreamInfo5> servers = new ArrayList<>();
        JSONObject config = com.bumptech.glide.e_2.d(context);
        JSONArray list = config == null ? null : config.optJSONArray("servers");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item == null) continue;
            StreamInfo5 server = new StreamInfo5();
            server.url = item.optString("name");
            server.name = item.optString("referer");
            server.embedTemplate = item.optString("embed");
            server.altEmbedTemplate = item.optString("altEmbed");
            server.urlPattern = item.optString("urlPattern");
            servers.add(server);
        }
        return servers;
    }
}
