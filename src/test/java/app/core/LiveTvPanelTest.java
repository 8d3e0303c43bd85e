/*
 * Checks the Live TV panel of MainActivity with three fixed channels, one each in Hindi, Tamil and
 * English, two of them in the News group. loaded builds the panel and hands it the channel list
 * through ChannelListCallback. Each test then reads the adapter's items, the status text and the
 * chip row, or taps chips through DetailActivityTest's helpers. names flattens the visible list so
 * an order can be compared as one string.
 */
package app.core;

import static online.bravoza.app.DetailActivityTest.tap;
import static online.bravoza.app.DetailActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import online.bravoza.app.MainActivity;
import online.bravoza.app.PlayerActivity;

/** The Live TV tab: the channel list, its group, language and text filters, and playing a channel. */
@RunWith(RobolectricTestRunner.class)
public class LiveTvPanelTest {

    /**
     * Builds a channel object with an empty logo and its language codes as a JSON array.
     */
    static JSONObject channel(String id, String name, String group, String... langs) throws Exception {
        return new JSONObject().put("id", id).put("name", name).put("group", group)
                .put("logo", "").put("langs", new JSONArray(langs));
    }

    static LiveTvPanel loaded(MainActivity a) throws Exception {
        LiveTvPanel panel = new LiveTvPanel(a);
        List<JSONObject> list = new ArrayList<>();
        list.add(channel("music-1", "Music One", "Music", "eng"));
        list.add(channel("aaj-news", "Aaj News", "News", "hin"));
        list.add(channel("tamil-news", "Tamil News", "News", "tam"));
        // Passing the list here delivers the channels to the panel and marks it ready.
        new ChannelListCallback(panel, 0).onError(list, null);
        return panel;
    }

    static String names(LiveTvPanel panel) {
        StringBuilder sb = new StringBuilder();
        // Appends a semicolon after each shown name, so an empty list gives an empty string.
        for (Object o : panel.adapter.items) sb.append(((JSONObject) o).optString("name")).append(';');
        return sb.toString();
    }

    @Test
    public void channelsShowHindiFirstWithTheirChips() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        LiveTvPanel panel = loaded(a);
        assertTrue(panel.ready);
        assertEquals("3 free channels on air right now. Hindi channels first.", panel.statusView.getText().toString());
        // Aaj News, the only Hindi channel, leads even though it came second in the list.
        assertEquals("Aaj News;Tamil News;Music One;", names(panel));
        String chips = texts(panel.chipRow);
        // The chips carry counts, All (3) and News (2); a Tamil chip appears because one channel
        // lists tam.
        assertTrue(chips, chips.contains("All (3)") && chips.contains("News (2)") && chips.contains("Tamil"));
    }

    @Test
    public void groupLanguageAndTextFiltersNarrowTheGrid() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        LiveTvPanel panel = loaded(a);
        tap(panel.chipRow, "News (2)");
        assertEquals("News", panel.groupFilter);
        // The group chip narrows the grid to the two News channels and keeps their order.
        assertEquals("Aaj News;Tamil News;", names(panel));
        tap(panel.chipRow, "Tamil");
        assertEquals("Tamil News;", names(panel));
        // The language and group filters combine, and the title names both.
        assertEquals("Tamil News channels", panel.titleView.getText().toString());
        tap(panel.chipRow, "All languages");
        // Search text is trimmed and matched regardless of case, so "  AAJ " finds Aaj News.
        new SearchTextWatcher2(panel).afterTextChanged(new android.text.SpannableStringBuilder("  AAJ "));
        assertEquals("Aaj News;", names(panel));
        new SearchTextWatcher2(panel).afterTextChanged(new android.text.SpannableStringBuilder("zzz"));
        // With no match, the adapter shows a message in place of an empty grid.
        assertEquals("No channel matches that.", panel.adapter.statusText);
    }

    @Test
    public void tappingAChannelPlaysIt() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        LiveTvPanel panel = loaded(a);
        StreamCard card = new StreamCard(a);
        // Binding adapter position 1 yields the Aaj News card, and its click starts the player
        // with the channel's id and name.
        panel.adapter.onBindViewHolder(new ItemViewHolder(card), 1);
        card.performClick();
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("aaj-news", play.getStringExtra("live"));
        assertEquals("Aaj News", play.getStringExtra("liveName"));
    }
}
