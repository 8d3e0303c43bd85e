/*
 * Builds a focusable card for one live channel: a rounded logo box over a title line and a detail
 * line. The logo box holds, in drawing order, centered initials, the logo image, a fixed LIVE tag
 * in the top-start corner and a badge in the bottom-end corner. The constructor only creates and
 * styles the views. bind fills them from a channel JSON object and can be called again on the same
 * card, so every view it touches is reset on each call. The image load is handed to
 * ImageLoadCallback with the card and the bound data.
 */
package app.core;

import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.LinkedHashSet;

import app.updater.ViewFactory;
import online.bravoza.app.App;
import online.bravoza.app.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StreamCard extends LinearLayout {
    public final TextView initialsView;
    public final ImageView logoView;
    public final TextView titleView;
    public final TextView detailView;
    public final TextView audioBadge;
    /**
     * The JSON object from the most recent bind call; null until bind has run once.
     */
    public JSONObject data;

    public StreamCard(MainActivity owner) {
        super(owner);
        setOrientation(VERTICAL);
        int radius = ViewFactory.dp(owner, 12);

        AspectFrameLayout logoBox = new AspectFrameLayout(owner, 10f / 16f);
        GradientDrawable logoFill = new GradientDrawable();
        logoFill.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        logoFill.setColors(new int[]{0xFF222838, 0xFF12151E});
        logoFill.setGradientRadius(ViewFactory.dp(owner, 160));
        // The radial fill is centered at 30% of the box width on its top edge, with a 160dp
        // radius, so it fades from the top-left area outward.
        logoFill.setGradientCenter(0.30f, 0f);
        logoFill.setCornerRadius(radius);
        logoFill.setStroke(ViewFactory.dp(owner, 1), 0x0fffffff);
        logoBox.setBackground(logoFill);
        ViewFactory.clipCorners(logoBox, radius);

        initialsView = ViewFactory.label(owner, 24, 0xd9ffffff, App.displayFont);
        initialsView.setLetterSpacing(0.06f);
        // The initials are added before the image, so FrameLayout draws the image over them; they
        // only show where no logo has been drawn.
        logoBox.addView(initialsView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        logoView = new ImageView(owner);
        logoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // -1 is MATCH_PARENT and -2 is WRAP_CONTENT; the margins inset the logo 18dp at the sides
        // and 14dp at top and bottom inside the box.
        FrameLayout.LayoutParams logoParams = new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER);
        logoParams.setMargins(ViewFactory.dp(owner, 18), ViewFactory.dp(owner, 14), ViewFactory.dp(owner, 18), ViewFactory.dp(owner, 14));
        logoBox.addView(logoView, logoParams);

        TextView liveTag = ViewFactory.text(owner, 9, -1, App.extraBoldFont);
        liveTag.setText("● LIVE");
        liveTag.setLetterSpacing(0.08f);
        liveTag.setBackground(ViewFactory.roundRect(ViewFactory.dp(owner, 5), 0xebe5383b));
        liveTag.setPadding(ViewFactory.dp(owner, 5), ViewFactory.dp(owner, 2), ViewFactory.dp(owner, 5), ViewFactory.dp(owner, 2));
        FrameLayout.LayoutParams tagParams = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.START);
        tagParams.setMargins(ViewFactory.dp(owner, 6), ViewFactory.dp(owner, 6), 0, 0);
        logoBox.addView(liveTag, tagParams);

        audioBadge = ViewFactory.text(owner, 9, 0xff1b1303, App.extraBoldFont);
        audioBadge.setBackground(ViewFactory.roundRect(ViewFactory.dp(owner, 5), 0xf2f6b83c));
        audioBadge.setPadding(ViewFactory.dp(owner, 5), ViewFactory.dp(owner, 2), ViewFactory.dp(owner, 5), ViewFactory.dp(owner, 2));
        FrameLayout.LayoutParams hdParams = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.END);
        hdParams.setMargins(0, 0, ViewFactory.dp(owner, 6), ViewFactory.dp(owner, 6));
        logoBox.addView(audioBadge, hdParams);
        addView(logoBox, new LayoutParams(-1, -2));

        titleView = ViewFactory.text(owner, 13, 0xffeceef4, App.semiBoldFont);
        addView(titleView, ViewFactory.linearParams(-1, -2, 0, ViewFactory.dp(owner, 7), 0, 0));
        detailView = ViewFactory.text(owner, 11, 0xff8f96a9, App.mediumFont);
        addView(detailView, ViewFactory.linearParams(-1, -2, 0, ViewFactory.dp(owner, 2), 0, 0));
        ViewFactory.makeFocusable(this);
    }

    /**
     * Rebinds every view from the given object, with missing keys read as empty strings or null
     * arrays by the opt accessors, then starts or cancels the logo load.
     */
    public final void bind(JSONObject data) {
        this.data = data;
        titleView.setText(data.optString("name"));
        StringBuilder initials = new StringBuilder();
        // Initials are the upper-cased first letters of up to three whitespace-separated words,
        // e.g. "sky news one hd" gives "SNO". An empty name splits to one empty part, which is
        // skipped, so the initials are empty.
        for (String part : data.optString("name").split("\\s+")) {
            if (!part.isEmpty() && initials.length() < 3) initials.append(Character.toUpperCase(part.charAt(0)));
        }
        initialsView.setText(initials.toString());
        String quality = data.optString("quality");
        // Map language codes to display names, dropping unknown codes and duplicates
        JSONArray langs = data.optJSONArray("langs");
        // LinkedHashSet keeps the first-seen order and drops a name that a second code maps to
        // again.
        LinkedHashSet<String> names = new LinkedHashSet<>();
        if (langs != null) {
            for (int i = 0; i < langs.length(); i++) {
                String name = (String) LiveChannels.LANGUAGES.get(langs.optString(i));
                if (name != null) names.add(name);
            }
        }
        String audio = String.join(", ", names);
        // Example: group "Sports" with names "English" and "French" shows "Sports · English,
        // French"; with no known codes the separator is left off.
        detailView.setText(data.optString("group") + (audio.isEmpty() ? "" : " · " + audio));
        // && binds tighter than ||, so the badge shows when there are two or more audio tracks, or
        // when quality is "1080" or "720". Text: three tracks give "3 AUDIO"; one track at "720"
        // gives "HD"; one track at "480" hides it.
        audioBadge.setVisibility(data.optJSONArray("audio") != null && data.optJSONArray("audio").length() > 1 || quality.equals("1080") || quality.equals("720") ? View.VISIBLE : View.GONE);
        audioBadge.setText(data.optJSONArray("audio") != null && data.optJSONArray("audio").length() > 1 ? data.optJSONArray("audio").length() + " AUDIO" : "HD");

        String logo = data.optString("logo");
        // Reset on every call so a reused card starts from its initials, whatever state a previous
        // load left them in.
        initialsView.setVisibility(View.VISIBLE);
        if (logo.isEmpty()) {
            // Clearing cancels any request still running from an earlier bind, so an old logo
            // cannot arrive on a card now bound to a channel without one.
            Glide.with(logoView).clear(logoView);
            logoView.setImageDrawable(null);
            return;
        }
        Glide.with(logoView)
            .load(logo)
            .listener(new ImageLoadCallback(this, data))
            .into(logoView);
    }
}
