/*
 * Clicks in the player that carry a value. Kind 14 opens the Telegram link (a String) in another
 * app. Kind 15 filters the server panel by the language of a chip (a Map.Entry keyed by language).
 * Kind 16 applies and saves the picture mode of a chip (a {key, label} row of aspectModes).
 */
package core;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.util.Map;

import online.bravoza.app.PlayerActivity;

import storage.LibraryStore;

public final class ArgClick implements View.OnClickListener {
    public final PlayerActivity activity;
    public final Object value;
    public final int kind;

    public ArgClick(PlayerActivity activity, Object value, int kind) {
        this.activity = activity;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 14:
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse((String) value)));
                } catch (Exception ignored) {
                }
                return;
            case 15:
                activity.serverLanguageFilter = (String) ((Map.Entry) value).getKey();
                activity.renderPanel();
                return;
            default:
                activity.aspectMode = ((String[]) value)[0];
                LibraryStore.putPref("p_aspect", activity.aspectMode);
                activity.applyAspect();
                activity.renderPanel();
                return;
        }
    }
}
