/*
 * Click on a home-feed button; kind 7 (the only kind the callers pass) is the promo card's bot
 * button, which opens the bot link from the config, or the default bot.
 */
package app.ui;

import android.support.v4.media.session.b_2;
import android.view.View;

import org.json.JSONObject;

import app.core.HomeFeed;

public final class HomeActionListener implements View.OnClickListener {
    public final HomeFeed feed;
    public final int kind;

    public HomeActionListener(HomeFeed feed, int kind) {
        this.feed = feed;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        JSONObject config = this.feed.host.config;
        String bot = config == null ? "" : config.optString("bot");
        b_2.l(this.feed.activity, bot.startsWith("https://") ? bot : "https://t.me/example_bot");
    }
}
