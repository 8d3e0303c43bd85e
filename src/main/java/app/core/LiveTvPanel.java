/*
 * Builds the live channel screen, a grid whose header holds a title, a status line, a search box
 * and a column for filter chips, and shows the filtered channel list. Channels are JSON objects
 * read through their group, langs and name fields. rebuildChips derives a group row and a language
 * row of chips from the full list, passing picks to ChannelListCallback kinds 1 and 2. Typing goes
 * through SearchTextWatcher2, which stores query and calls applyFilters. applyFilters narrows,
 * sorts and shows the grid.
 */
package app.core;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

import online.bravoza.app.App;
import online.bravoza.app.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import app.player.ui.ChannelAdapter;
import app.sort.MultiTypeComparator;
import app.task.FetchTask;
import app.updater.ViewFactory;

public final class LiveTvPanel {
   public final MainActivity activity;
   public final ChannelAdapter adapter;
   public final RecyclerView channelList;
   public final TextView titleView;
   public final TextView statusView;
   public final LinearLayout chipRow;
   /**
    * Full unfiltered list; applyFilters only copies matches out and never changes it.
    */
   public List channels = new ArrayList();
   /**
    * An empty string means no filter, for group, language and query alike; languageFilter holds a
    * display name, not a language code.
    */
   public String groupFilter = "";
   public String languageFilter = "";
   public String query = "";
   /**
    * When true and nothing matches, applyFilters shows the loading text instead of an empty-list
    * message.
    */
   public boolean loading;
   public boolean ready;

   public LiveTvPanel(MainActivity activity) {
      this.activity = activity;
      channelList = new RecyclerView(activity, null);
      // Columns come from the screen width in dp, less 16, at 120 dp each, kept between 3 and 8.
      // 1080 px at density 2.625 is 411 dp, and (411−16)/120 = 3; 1280 px at density 1 gives 10,
      // capped at 8.
      int max = Math.max(3, Math.min(8, (Math.round(activity.getResources().getDisplayMetrics().widthPixels / activity.getResources().getDisplayMetrics().density) - 16) / 120));
      GridLayoutManager lm = new GridLayoutManager(activity, max);
      adapter = new ChannelAdapter(activity);
      lm.setSpanSizeLookup(new GridSpanLookup(max, 1, this));
      channelList.setLayoutManager(lm);
      HashMap pools = GridLayouts.viewPools;
      // The spacing decoration is built with the same column count.
      channelList.addItemDecoration(new GridSpacingDecoration(activity, max));
      channelList.setClipToPadding(false);
      channelList.setOverScrollMode(2);
      LinearLayout header = ViewFactory.column(activity);
      header.setPadding(0, ViewFactory.dp(activity, 12.0F), 0, ViewFactory.dp(activity, 16.0F));
      // The header is handed to the adapter before setAdapter, and every view built after this is
      // added into it.
      adapter.header = header;
      channelList.setAdapter(adapter);
      TextView eyebrow = ViewFactory.eyebrow(activity, "● Live TV");
      eyebrow.setPadding(ViewFactory.dp(activity, 16.0F), 0, ViewFactory.dp(activity, 16.0F), 0);
      header.addView(eyebrow);
      titleView = ViewFactory.title(activity, "Live TV channels", 40.0F);
      titleView.setPadding(ViewFactory.dp(activity, 16.0F), ViewFactory.dp(activity, 4.0F), ViewFactory.dp(activity, 16.0F), 0);
      header.addView(titleView);
      statusView = ViewFactory.label(activity, 13.0F, -7366999, App.mediumFont);
      statusView.setPadding(ViewFactory.dp(activity, 16.0F), ViewFactory.dp(activity, 6.0F), ViewFactory.dp(activity, 16.0F), 0);
      statusView.setText("Loading channels…");
      header.addView(statusView);
      android.widget.FrameLayout searchBox = new android.widget.FrameLayout(activity);
      searchBox.setBackground(ViewFactory.pill(ViewFactory.dp(activity, 99.0F), -15657956, ViewFactory.dp(activity, 1.0F), -14275782));
      ImageView lensIcon = ViewFactory.icon(activity, 2131165290, -7366999, 18);
      android.widget.FrameLayout.LayoutParams lensLp = new GravityLayoutParams(ViewFactory.dp(activity, 18.0F), ViewFactory.dp(activity, 18.0F), 8388627);
      lensLp.leftMargin = ViewFactory.dp(activity, 16.0F);
      searchBox.addView(lensIcon, lensLp);
      android.widget.EditText searchInput = new android.widget.EditText(activity);
      searchInput.setHint("Search channels (Aaj Tak, Nat Geo, Sony…)");
      searchInput.setHintTextColor(-7366999);
      searchInput.setTextColor(-1249548);
      searchInput.setTextSize(14.0F);
      searchInput.setTypeface(App.mediumFont);
      searchInput.setSingleLine(true);
      searchInput.setBackground(null);
      searchInput.setImeOptions(3);
      // A left padding of 44 dp clears the 18 dp icon placed at a 16 dp margin.
      searchInput.setPadding(ViewFactory.dp(activity, 44.0F), 0, ViewFactory.dp(activity, 16.0F), 0);
      // Each edit reapplies filters through SearchTextWatcher2; the editor action goes to
      // EditorActionHandler kind 0.
      searchInput.addTextChangedListener(new SearchTextWatcher2(this));
      searchInput.setOnEditorActionListener(new EditorActionHandler(this, 0));
      searchBox.addView(searchInput, new android.widget.FrameLayout.LayoutParams(-1, -1));
      header.addView(searchBox, ViewFactory.params(-1, ViewFactory.dp(activity, 46.0F), ViewFactory.dp(activity, 16.0F), ViewFactory.dp(activity, 16.0F), ViewFactory.dp(activity, 16.0F), 0));
      // rebuildChips clears this column and refills it.
      chipRow = ViewFactory.column(activity);
      header.addView(chipRow);
   }

   /**
    * Counts channels per group and per language display name, then adds a group row and a language
    * row, each led by an option with an empty key that means all.
    */
   public final void rebuildChips() {
      chipRow.removeAllViews();
      HashMap<String, Integer> groupCount = new HashMap<>();
      HashMap<String, Integer> langCount = new HashMap<>();
      for (JSONObject ch : (List<JSONObject>) channels) {
         // A missing group reads as an empty string through optString.
         groupCount.put(ch.optString("group"), groupCount.getOrDefault(ch.optString("group"), 0) + 1);
         JSONArray langArr = ch.optJSONArray("langs");
         // A per-channel set, so codes that map to the same name count the channel once; codes
         // with no entry in languageNames are dropped.
         HashSet<String> names = new HashSet<>();
         if (langArr != null) for (int i = 0; i < langArr.length(); i++) {
            String name = (String) LiveChannels.LANGUAGES.get(langArr.optString(i));
            if (name != null) names.add(name);
         }
         for (String name : names) langCount.put(name, langCount.getOrDefault(name, 0) + 1);
      }
      ArrayList<String> topGroups = new ArrayList<>(groupCount.keySet());
      // Both rows are ordered by RankComparator over the counts, mode 0 for groups and 1 for
      // languages.
      Collections.sort(topGroups, new RankComparator(groupCount, 0));
      ArrayList<String> topLangs = new ArrayList<>(langCount.keySet());
      Collections.sort(topLangs, new RankComparator(langCount, 1));
      // LinkedHashMap keeps insertion order, so the all option stays first. With 40 channels, 25
      // in News and 15 in Music, the labels read All (40), News (25), Music (15) if sorted that
      // way.
      LinkedHashMap<String, String> groups = new LinkedHashMap<>();
      groups.put("", "All (" + channels.size() + ")");
      for (String g : topGroups) groups.put(g, g + " (" + groupCount.get(g) + ")");
      // The current filter value marks which chip shows as selected.
      addChipRow(groups, groupFilter, new ChannelListCallback(this, 1));
      LinkedHashMap<String, String> langs = new LinkedHashMap<>();
      langs.put("", "All languages");
      for (String name : topLangs) langs.put(name, name);
      addChipRow(langs, languageFilter, new ChannelListCallback(this, 2));
   }

   /**
    * Rebuilds the visible list from channels with all three filters combined, sorts it, hands it
    * to the adapter and retitles the header.
    */
   public final void applyFilters() {
      ArrayList<JSONObject> out = new ArrayList<>();
      for (JSONObject ch : (List<JSONObject>) channels) {
         // The group must match exactly, case included.
         if (!groupFilter.isEmpty() && !groupFilter.equals(ch.optString("group"))) continue;
         // A channel passes if any of its language codes maps to the selected display name.
         if (!languageFilter.isEmpty()) {
            HashMap names = LiveChannels.LANGUAGES;
            JSONArray langArr = ch.optJSONArray("langs");
            boolean inLanguage = false;
            if (langArr != null) for (int i = 0; i < langArr.length(); i++) {
               if (languageFilter.equals(LiveChannels.LANGUAGES.get(langArr.optString(i)))) {
                  inLanguage = true;
                  break;
               }
            }
            if (!inLanguage) continue;
         }
         // query is already trimmed and lowercased, so only the name is lowercased here, and a
         // match anywhere in it counts.
         if (!query.isEmpty() && !ch.optString("name").toLowerCase().contains(query)) continue;
         out.add(ch);
      }
      // Sorting the copy leaves channels in its original order.
      java.util.Collections.sort(out, new MultiTypeComparator(23));
      adapter.items = out;
      // Message for an empty result: loading comes first, then an empty source list, then no
      // match.
      adapter.statusText = loading ? "Loading channels…" : (channels.isEmpty() ? "No channels right now. Please try again in a minute." : "No channel matches that.");
      adapter.notifyDataSetChanged();
      // Language then group, each followed by a space; English and News give English News
      // channels, and neither gives Live TV channels.
      String heading = (languageFilter.isEmpty() ? "" : languageFilter + " ") + (groupFilter.isEmpty() ? "" : groupFilter + " ");
      titleView.setText((heading.isEmpty() ? "Live TV" : heading.trim()) + " channels");
   }

   /**
    * Adds one horizontally scrolling row with one chip per options entry, mapping key to label, in
    * map order.
    */
   public final void addChipRow(LinkedHashMap options, String selected, ChannelListCallback onPick) {
      MainActivity a = activity;
      android.widget.HorizontalScrollView scroll = new android.widget.HorizontalScrollView(a);
      scroll.setHorizontalScrollBarEnabled(false);
      scroll.setOverScrollMode(2);
      LinearLayout row = ViewFactory.row(a);
      row.setPadding(ViewFactory.dp(a, 16.0F), 0, ViewFactory.dp(a, 16.0F), 0);
      TextView selectedChip = null;
      for (java.util.Map.Entry<String, String> e : (Iterable<java.util.Map.Entry<String, String>>) options.entrySet()) {
         // Only an exactly equal key marks the chosen chip; if none matches nothing is highlighted
         // and no task is posted.
         boolean chosen = e.getKey().equals(selected);
         TextView chip = ViewFactory.chip(a, e.getValue(), chosen);
         if (chosen) selectedChip = chip;
         // A click hands the callback and that chip's own entry to ActionClickListener2 kind 12.
         chip.setOnClickListener(new ActionClickListener2(onPick, e, 12));
         row.addView(chip, ViewFactory.params(-2, ViewFactory.dp(a, 36.0F), 0, 0, ViewFactory.dp(a, 8.0F), 0));
      }
      scroll.addView(row);
      chipRow.addView(scroll, ViewFactory.params(-1, -2, 0, ViewFactory.dp(a, 12.0F), 0, 0));
      if (selectedChip != null) {
         // Posted rather than run now, so it runs after the current pass, with the scroll view and
         // the chosen chip.
         scroll.post(new FetchTask(this, scroll, selectedChip, 5));
      }
   }
}
