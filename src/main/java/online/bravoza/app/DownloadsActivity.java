/*
 * Builds the downloads screen in code from the entries that DownloadIndex reports, and keeps it
 * current while the screen is visible. onResume registers the activity as a DownloadIndex
 * listener, and every onChange callback goes through rebuildContent. rebuildContent compares a
 * structural signature of the entries against the last one. When nothing structural changed, it
 * only refreshes the progress rows that buildDownloadRow registered in rowHoldersByKey. Otherwise
 * it clears the list and rebuilds, in order, the header, the storage card, the active and finished
 * sections, and the settings card. Finished series episodes are grouped into cards that can be
 * expanded, and the keys of expanded groups take part in the signature.
 */
package online.bravoza.app;

import storage.LibraryStore;

import app.player.ui.ActionClickListener;

import app.updater.ViewFactory;

import app.sort.MultiTypeComparator;

import app.core.ActionClickListener2;
import app.core.DownloadActionListener;
import app.core.DownloadIndex;
import app.core.DownloadItem;
import app.core.DownloadProgress;
import app.core.DownloadUtils;
import app.core.MediaItem;
import app.core.ProgressRowHolder;
import app.core.ApiClient;
import app.core.ToolbarActivity;
import app.core.SegmentCallback;
import app.core.WifiOnlyToggleListener;
import app.core.CacheCleaner;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * The Downloads screen. Lists every download with the status of each one,
 * offers the Wi-Fi only switch, and lets a user play finished downloads and
 * delete individual ones or wipe them all.
 */
public class DownloadsActivity extends ToolbarActivity
        implements SegmentCallback {

    public static final int UNSET = 0;

    /**
     * Vertical column inside the scroll view that holds all content. Every full rebuild empties it
     * and refills it in the order header, storage card, body, settings card.
     */
    public LinearLayout listContainer;
    /** Signature of the rendered layout. Unchanged structure means only text and
     *  progress values need updating. */
    public String lastRenderKey = "";
    /**
     * Maps an entry's itemId to the holder for that active row's progress bar, status text and
     * watch hint. Only buildDownloadRow fills it, so finished entries never get in-place updates.
     * It is a raw HashMap, so every read needs a cast to ProgressRowHolder.
     */
    public final HashMap rowHoldersByKey = new HashMap<String, ProgressRowHolder>();
    /**
     * Group keys ("tv:" plus tmdbId) of series cards currently shown open. The keys are joined
     * into the render signature, so any change here makes the next rebuildContent call do a full
     * rebuild rather than a progress-only update.
     */
    public final HashSet expandedKeys = new HashSet();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ScrollView scroll = new ScrollView(this);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scroll.setClipToPadding(false);
        // listContainer must exist before the scroll view is handed to setupHeader and before any
        // rebuild adds rows to it.
        listContainer = ViewFactory.column(this);
        scroll.addView(listContainer);
        setupHeader(scroll, "Downloads", false);

        // Start the download service.
        DlService.launch(this);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // DownloadIndex.listeners is shared static state. The contains check stops a second
        // registration, which would make one change run rebuildContent twice.
        if (!DownloadIndex.listeners.contains(this)) {
            DownloadIndex.listeners.add(this);
        }
        // The signature always starts with "true" or "false", so an empty key can never match it.
        // This guarantees a full build that picks up anything that changed while the screen was
        // paused.
        lastRenderKey = "";   // force one build when the screen comes back
        rebuildContent();
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Unregistering here means hidden views are not updated while paused. The forced rebuild
        // in onResume catches up instead.
        DownloadIndex.listeners.remove(this);
    }

    /**
     * Called by DownloadIndex on each registered listener. It sends every change through the same
     * signature check, so frequent progress callbacks stay cheap.
     */
    @Override
    public final void onComplete() { rebuildContent(); }

    public final void rebuildContent() {
        // Entries are read fresh on every call, so both paths work from the current index state.
        List<DownloadItem> entries = DownloadIndex.getItems(this);

        // Rebuild the layout only when its structure changed; otherwise only
        // refresh progress and status texts.
        StringBuilder key = new StringBuilder().append(DownloadIndex.isWifiOnly());
        // Only the id, state and whether an error exists go into the key, never byte counts.
        // Example: Wi-Fi only off, one entry "m1" in state 1 with no error, nothing expanded gives
        // "false|m1:1:0|", and that key stays the same while bytes arrive.
        for (DownloadItem e : entries) key.append('|').append(e.itemId).append(':').append(e.state)
                .append(':').append(!e.error.isEmpty() ? 1 : 0);
        key.append('|').append(TextUtils.join(",", expandedKeys));
        String sig = key.toString();
        if (sig.equals(lastRenderKey)) {
            // The cheap path touches only rows that have a holder. Layout, grouping and sizes
            // shown elsewhere keep their last built values.
            updateProgressRows(entries);
            return;
        }
        lastRenderKey = sig;
        // The holders are cleared together with the views, so the map never points at detached
        // rows. buildDownloadRow registers new holders during the rebuild.
        rowHoldersByKey.clear();
        listContainer.removeAllViews();

        // Call order fixes the vertical order of the sections. Each builder appends to
        // listContainer.
        buildHeader(entries);
        buildStorageCard(entries);
        buildBody(entries);
        buildSettingsCard(entries);
    }

    /** Updates progress bars and status texts of existing rows in place. */
    private void updateProgressRows(List<DownloadItem> entries) {
        for (DownloadItem e : entries) {
            // Finished entries have no holder and are skipped here.
            ProgressRowHolder d = (ProgressRowHolder) rowHoldersByKey.get(e.itemId);
            if (d != null) updateRowStatus(e, d);
        }
    }

    private void buildHeader(List<DownloadItem> entries) {
        TextView kicker = ViewFactory.kicker(this, "Watch without internet");
        kicker.setPadding(ViewFactory.dp(this, 16), ViewFactory.dp(this, 8), ViewFactory.dp(this, 16), 0);
        listContainer.addView(kicker);

        TextView title = ViewFactory.title(this, "Downloads", 40);
        title.setPadding(ViewFactory.dp(this, 16), ViewFactory.dp(this, 4), ViewFactory.dp(this, 16), 0);
        listContainer.addView(title);
    }

    /** Storage card: how much the downloads use and how much space is left. */
    private void buildStorageCard(List<DownloadItem> entries) {
        // Free and total space come from the volume that holds getFilesDir(). The downloads figure
        // is summed separately from the download directory.
        File file = getFilesDir();
        long downloadsBytes = CacheCleaner.sizeOf(DownloadIndex.getDownloadDir(this));
        long freeBytes = file.getUsableSpace();
        // Clamped to at least 1 so the weight divisions below never divide by zero.
        long totalBytes = Math.max(1L, file.getTotalSpace());

        LinearLayout card = ViewFactory.column(this);
        card.setPadding(ViewFactory.dp(this, 16), ViewFactory.dp(this, 14),
                ViewFactory.dp(this, 16), ViewFactory.dp(this, 16));
        card.setBackground(ViewFactory.roundedStroke(ViewFactory.dp(this, 16), -15657956, ViewFactory.dp(this, 1), -14275782));

        LinearLayout headLine = ViewFactory.row(this);
        headLine.addView(ViewFactory.icon(this, 2131165272, -608196, 20));
        TextView used = ViewFactory.text(this, 14.5F, -1249548, App.boldFont);
        // The heading depends on whether any entries exist, not on the measured byte count.
        used.setText(entries.isEmpty() ? "Nothing downloaded"
                : DownloadIndex.formatSize(downloadsBytes) + " used by downloads");
        android.widget.LinearLayout.LayoutParams usedLp = ViewFactory.params(0, -2, ViewFactory.dp(this, 10), 0, 0, 0);
        headLine.addView(used, usedLp);
        ((android.widget.LinearLayout.LayoutParams) used.getLayoutParams()).weight = 1;
        // The free-space text uses a different color when less than 1 GiB is usable.
        TextView free = ViewFactory.text(this, 12.5F,
                usableBytesIsLow(freeBytes) ? -1086870 : -7366999, App.regularFont);
        free.setText(DownloadIndex.formatSize(freeBytes) + " free");
        headLine.addView(free);
        card.addView(headLine);

        LinearLayout storageBar = ViewFactory.row(this);
        storageBar.setBackground(ViewFactory.rounded(
                ViewFactory.dp(this, 4), -15131352));
        ViewFactory.clipRounded(storageBar, ViewFactory.dp(this, 4));
        // The space used by other apps is inferred as total minus free minus downloads, clamped at
        // zero if the reported figures overlap. Example: total 64 GB, free 20 GB, downloads 2 GB
        // gives other = 42 GB.
        long otherBytes = Math.max(0L, totalBytes - freeBytes - downloadsBytes);
        View other = new View(this);
        View own = new View(this);
        View spare = new View(this);
        other.setBackgroundColor(-11906972);
        own.setBackgroundColor(-608196);
        // The three weights are fractions of the total. With the example above they are about
        // 0.656, 0.031 and 0.3125. The spare segment has no color of its own, so the bar's rounded
        // background shows through.
        storageBar.addView(other, new android.widget.LinearLayout.LayoutParams(
                0, -1, otherBytes / (float) totalBytes));
        // A floor of 0.012 keeps a small but nonzero download total visible. For example, 100 MB
        // on 64 GB is about 0.0015 and is raised to 0.012, while zero downloads get zero weight.
        storageBar.addView(own, new android.widget.LinearLayout.LayoutParams(
                0, -1, Math.max(downloadsBytes > 0L ? .012F : 0F,
                downloadsBytes / (float) totalBytes)));
        storageBar.addView(spare, new android.widget.LinearLayout.LayoutParams(
                0, -1, freeBytes / (float) totalBytes));
        android.widget.LinearLayout.LayoutParams barLp = ViewFactory.params(-1, ViewFactory.dp(this, 8), 0, ViewFactory.dp(this, 12), 0, 0);
        card.addView(storageBar, barLp);

        LinearLayout legend = ViewFactory.row(this);
        legend.addView(buildLegendItem(-11906972, "Other apps"));
        LinearLayout own2 = buildLegendItem(-608196, "Reelbox downloads");
        android.widget.LinearLayout.LayoutParams own2Lp = ViewFactory.params(-2, -2, ViewFactory.dp(this, 14), 0, 0, 0);
        legend.addView(own2, own2Lp);
        android.widget.LinearLayout.LayoutParams legendLp = ViewFactory.params(-1, -2, 0, ViewFactory.dp(this, 10), 0, 0);
        card.addView(legend, legendLp);

        TextView note = ViewFactory.wrappingText(this, 12.0F, -7366999, App.regularFont);
        note.setText("Downloads play only in this app and stay on this phone until you delete them.");
        card.addView(note, ViewFactory.params(-1, -2, 0, ViewFactory.dp(this, 10), 0, 0));
        listContainer.addView(card,
                ViewFactory.params(-1, -2, ViewFactory.dp(this, 16), ViewFactory.dp(this, 16),
                        ViewFactory.dp(this, 16), 0));
    }

    private boolean usableBytesIsLow(long freeBytes) {
        // 1024³ = 1073741824 bytes; only values strictly below this count as low.
        return freeBytes < 1024L * 1024L * 1024L;
    }

    /**
     * Colored dot followed by a label. The storage card legend uses it for both of its items.
     */
    public final LinearLayout buildLegendItem(int color, String text) {
        LinearLayout item = ViewFactory.row(this);
        View dot = new View(this);
        dot.setBackground(ViewFactory.rounded(
                ViewFactory.dp(this, 4), color));
        item.addView(dot, new android.widget.LinearLayout.LayoutParams(ViewFactory.dp(this, 8), ViewFactory.dp(this, 8)));
        TextView label = ViewFactory.text(this, 11.5F, -7366999, App.regularFont);
        label.setText(text);
        item.addView(label,
                ViewFactory.params(-2, -2, ViewFactory.dp(this, 6), 0, 0, 0));
        return item;
    }

    private void buildBody(List<DownloadItem> entries) {
        // Entries are split into not-yet-complete (active) and complete (ready) lists, keeping the
        // order DownloadIndex returned.
        List<DownloadItem> active  = new ArrayList();
        List<DownloadItem> ready  = new ArrayList();

        // State 4 means the download is complete.
        for (DownloadItem e : entries) {
            if (e.state == 4) ready.add(e);
            else active.add(e);
        }

        // With no entries this branch returns early, so no section headers appear. The storage and
        // settings cards are still drawn, because rebuildContent calls them separately.
        if (entries.isEmpty()) {
            LinearLayout empty = ViewFactory.column(this);
            empty.setGravity(Gravity.CENTER_HORIZONTAL);
            empty.setPadding(ViewFactory.dp(this, 32), ViewFactory.dp(this, 44),
                    ViewFactory.dp(this, 32), ViewFactory.dp(this, 20));
            FrameLayout illustration = new FrameLayout(this);
            illustration.setBackground(ViewFactory.rounded(
                    ViewFactory.dp(this, 40), 452376636));
            illustration.addView(ViewFactory.icon(this, 2131165272, -608196, 34),
                    new FrameLayout.LayoutParams(ViewFactory.dp(this, 34), ViewFactory.dp(this, 34), Gravity.CENTER));
            empty.addView(illustration,
                    new android.widget.LinearLayout.LayoutParams(ViewFactory.dp(this, 80),
                            ViewFactory.dp(this, 80)));
            TextView emptyTitle = ViewFactory.wrappingText(this, 18.0F, -1249548, App.boldFont);
            emptyTitle.setGravity(Gravity.CENTER);
            emptyTitle.setText("No downloads yet");
            empty.addView(emptyTitle,
                    ViewFactory.params(-1, -2, 0, ViewFactory.dp(this, 18), 0, 0));
            TextView text = ViewFactory.wrappingText(this, 14.0F, -7366999, App.regularFont);
            text.setGravity(Gravity.CENTER);
            text.setLineSpacing(ViewFactory.dp(this, 2), 1);
            text.setText("Tap Download on a movie or an episode, pick the language and quality, and watch it later without internet.");
            empty.addView(text,
                    ViewFactory.params(-1, -2, 0, ViewFactory.dp(this, 8), 0, 0));
            View find = ViewFactory.button(this, "Find something to watch", 2131165290, true);
            find.setOnClickListener(new ActionClickListener(this, 6));
            empty.addView(find,
                    ViewFactory.params(-2, ViewFactory.dp(this, 46), 0, ViewFactory.dp(this, 22), 0, 0));
            listContainer.addView(empty);
            return;
        }

        // Active downloads first.
        if (!active.isEmpty()) {
            // The count is singular only for exactly one entry, for example "1 title" or "3
            // titles".
            addSectionHeader("Downloading",
                    active.size() + (active.size() == 1 ? " title" : " titles"));
            for (DownloadItem e : active) listContainer.addView(buildDownloadRow(e),
                    ViewFactory.params(-1, -2, ViewFactory.dp(this, 16),
                    ViewFactory.dp(this, 10), ViewFactory.dp(this, 16), 0));
        }

        if (!ready.isEmpty()) {
            long totalSize = 0;
            // Sums bytesDone over the finished entries for the header's right-hand label. Series
            // and movies are counted alike.
            for (DownloadItem e : ready) totalSize += e.bytesDone;
            addSectionHeader("Ready to watch", DownloadIndex.formatSize(totalSize));

            // Group completed entries by series
            LinkedHashMap<String, List<DownloadItem>> grouped = new LinkedHashMap<String, List<DownloadItem>>();
            // Entries are sorted before grouping. The LinkedHashMap keeps groups in order of first
            // appearance, so the group order follows this sort.
            Collections.sort(ready, new MultiTypeComparator(20));
            for (DownloadItem e : ready) {
                // All episodes of one series share the key "tv:" plus tmdbId and end up in one
                // card. Movies are keyed by their own itemId and so stay alone.
                String gk = e.isSeries() ? "tv:" + e.tmdbId : e.itemId;
                List<DownloadItem> lst = grouped.get(gk);
                if (lst == null) {
                    lst = new ArrayList<DownloadItem>();
                    grouped.put(gk, lst);
                }
                lst.add(e);
            }

            for (Map.Entry<String, List<DownloadItem>> grpEntry : grouped.entrySet()) {
                List<DownloadItem> gl = grpEntry.getValue();
                // The first entry decides the kind of group. A non-series group renders only
                // gl.get(0).
                if (!gl.get(0).isSeries()) {
                    // Single movie -- show as-is
                    listContainer.addView(buildReadyRow(gl.get(0)),
                            ViewFactory.params(-1, -2, ViewFactory.dp(this, 16),
                                    ViewFactory.dp(this, 10), ViewFactory.dp(this, 16), 0));
                } else {
                    // Episodes of one series -- collapsible group
                    String gk = grpEntry.getKey();
                    // This second sort orders the episode rows inside the card. Its first element
                    // then supplies the poster, the title and the single-season label.
                    Collections.sort(gl, new MultiTypeComparator(21));
                    DownloadItem first = gl.get(0);

                    // A group with a single episode is always shown open, whatever expandedKeys
                    // holds.
                    boolean expanded = expandedKeys.contains(gk) || gl.size() == 1;

                    // Series header card
                    LinearLayout header = ViewFactory.column(this);
                    header.setBackground(ViewFactory.rounded(
                            ViewFactory.dp(this, 14), -15657956));

                    LinearLayout headerRow = ViewFactory.row(this);
                    headerRow.setGravity(Gravity.CENTER_VERTICAL);
                    headerRow.setPadding(ViewFactory.dp(this, 10), ViewFactory.dp(this, 10),
                            ViewFactory.dp(this, 12), ViewFactory.dp(this, 10));
                    headerRow.setBackground(ViewFactory.ripple(null, 587202559));

                    // Poster
                    headerRow.addView(createPoster(first));

                    // Title + count
                    LinearLayout info = ViewFactory.column(this);
                    TextView title = ViewFactory.text(this, 15.0F, -1249548, App.boldFont);
                    title.setText(first.title);
                    info.addView(title);
                    TextView sub = ViewFactory.text(this, 12.0F, -7366999, App.regularFont);
                    // Counts distinct seasons. Example: S1E1, S1E2, S2E1 gives "3 episodes · 2
                    // seasons · " plus the summed size, while three season-1 episodes give "3
                    // episodes · Season 1 · " plus the size.
                    java.util.HashSet seasonSet = new java.util.HashSet();
                    for (DownloadItem e : gl) {
                        seasonSet.add(Integer.valueOf(e.season));
                    }
                    StringBuilder grpSub = new StringBuilder();
                    grpSub.append(gl.size()).append(gl.size() == 1 ? " episode" : " episodes");
                    if (seasonSet.size() > 1) {
                        grpSub.append(" · ").append(seasonSet.size()).append(" seasons");
                    } else {
                        grpSub.append(" · Season ").append(first.season);
                    }
                    grpSub.append(" · ");
                    long grpSize = 0;
                    for (DownloadItem e : gl) grpSize += e.bytesDone;
                    grpSub.append(DownloadIndex.formatSize(grpSize));
                    sub.setText(grpSub.toString());
                    info.addView(sub,
                            ViewFactory.params(-1, -2, 0, ViewFactory.dp(this, 3), 0, 0));
                    headerRow.addView(info,
                            ViewFactory.params(0, -2, ViewFactory.dp(this, 12), 0, ViewFactory.dp(this, 6), 0));
                    ((android.widget.LinearLayout.LayoutParams) info.getLayoutParams()).weight = 1f;

                    // Expand arrow
                    View arrow = ViewFactory.icon(this,
                            2131165269, -7366999, 20);
                    // The arrow rotation reflects the expanded state computed above: 270 when
                    // open, 90 when closed.
                    arrow.setRotation(expanded ? 270 : 90);
                    headerRow.addView(arrow);

                    // The group key is passed to the click listener. Because expandedKeys is part
                    // of the signature, any change to it shows up as a full rebuild on the next
                    // rebuildContent.
                    headerRow.setOnClickListener(new ActionClickListener2(this, gk, 4));
                    header.addView(headerRow);

                    // Episode rows (only when expanded)
                    if (expanded) {
                        // Each episode, the first included, is preceded by a divider inset by 12
                        // dp. This separates the rows from the header and from each other.
                        for (DownloadItem ep : gl) {
                            // Divider
                            View div = new View(this);
                            div.setBackgroundColor(-14275782);
                            android.widget.LinearLayout.LayoutParams divLp = ViewFactory.params(-1, 1,
                                    ViewFactory.dp(this, 12), 0,
                                    ViewFactory.dp(this, 12), 0);
                            header.addView(div, divLp);

                            LinearLayout epRow = ViewFactory.row(this);
                            epRow.setGravity(Gravity.CENTER_VERTICAL);
                            epRow.setPadding(ViewFactory.dp(this, 14), ViewFactory.dp(this, 10),
                                    ViewFactory.dp(this, 6), ViewFactory.dp(this, 10));
                            epRow.setBackground(ViewFactory.ripple(null, 587202559));

                            // Small play indicator
                            FrameLayout icon = new FrameLayout(this);
                            icon.setBackground(ViewFactory.rounded(
                                    ViewFactory.dp(this, 18), -15131352));
                            icon.addView(ViewFactory.icon(this, 2131165286, -608196, 16),
                                    new FrameLayout.LayoutParams(ViewFactory.dp(this, 16),
                                            ViewFactory.dp(this, 16), Gravity.CENTER));
                            epRow.addView(icon,
                                    new android.widget.LinearLayout.LayoutParams(ViewFactory.dp(this, 36),
                                            ViewFactory.dp(this, 36)));

                            // Episode info
                            LinearLayout epInfo = ViewFactory.column(this);
                            TextView epTitle = ViewFactory.text(this, 14.0F, -1249548, App.mediumFont);
                            // Example: episode 5 with an empty episodeLabel reads "E5 · Episode
                            // 5". The title is used only for entries that are not series.
                            epTitle.setText("E" + ep.episode + " · " +
                                    (ep.isSeries() ? (ep.episodeLabel.isEmpty() ? "Episode " + ep.episode : ep.episodeLabel) : ep.title));
                            epInfo.addView(epTitle);
                            TextView epSub = ViewFactory.text(this, 12.0F, -7366999, App.regularFont);
                            epSub.setText(ep.getSubtitle());
                            epInfo.addView(epSub,
                                    ViewFactory.params(-1, -2, 0, ViewFactory.dp(this, 2), 0, 0));
                            epInfo.addView(buildSizeLabel(ep),
                                    ViewFactory.params(-1, -2, 0, ViewFactory.dp(this, 4), 0, 0));
                            epRow.addView(epInfo,
                                    ViewFactory.params(0, -2, ViewFactory.dp(this, 12), 0, ViewFactory.dp(this, 4), 0));
                            ((android.widget.LinearLayout.LayoutParams) epInfo.getLayoutParams()).weight = 1f;

                            // Delete button per episode
                            View epDelete = ViewFactory.iconButton(this,
                                    2131165302, -7366999, Color.TRANSPARENT, 40, 20);
                            epDelete.setContentDescription("Delete download");
                            // Per-episode delete uses action code 0, the same as a finished movie
                            // row. A tap on the row uses code 5.
                            epDelete.setOnClickListener(new DownloadActionListener(this, ep, 0));
                            epRow.addView(epDelete);

                            epRow.setOnClickListener(new DownloadActionListener(this, ep, 5));
                            header.addView(epRow);
                        }
                    }

                    listContainer.addView(header,
                            ViewFactory.params(-1, -2, ViewFactory.dp(this, 16),
                                    ViewFactory.dp(this, 10), ViewFactory.dp(this, 16), 0));
                }
            }
        }
    }

    private void buildSettingsCard(List<DownloadItem> entries) {
        // The section header is given an empty right-hand label.
        addSectionHeader("Settings", "");
        LinearLayout settings = ViewFactory.column(this);
        settings.setBackground(ViewFactory.rounded(
                ViewFactory.dp(this, 14), -15657956));

        LinearLayout wifiRow = ViewFactory.row(this);
        wifiRow.setGravity(Gravity.CENTER_VERTICAL);
        wifiRow.setPadding(ViewFactory.dp(this, 16), ViewFactory.dp(this, 12),
                ViewFactory.dp(this, 12), ViewFactory.dp(this, 12));
        LinearLayout wifiText = ViewFactory.column(this);
        TextView wifiTitle = ViewFactory.text(this, 14.5F, -1249548, App.mediumFont);
        wifiTitle.setText("Download on Wi-Fi only");
        wifiText.addView(wifiTitle);
        TextView wifiBody = ViewFactory.wrappingText(this, 12.0F, -7366999, App.regularFont);
        wifiBody.setText("Saves your mobile data. Downloads wait until you're on Wi-Fi.");
        wifiText.addView(wifiBody,
                ViewFactory.params(-1, -2, 0, ViewFactory.dp(this, 2), 0, 0));
        wifiRow.addView(wifiText,
                new android.widget.LinearLayout.LayoutParams(0, -2, 1));
        Switch wifiToggle = new Switch(this);
        // The initial switch state comes from DownloadIndex. Changes go to WifiOnlyToggleListener.
        wifiToggle.setChecked(DownloadIndex.isWifiOnly());
        com.bumptech.glide.f_2.q(wifiToggle);
        wifiToggle.setOnCheckedChangeListener(new WifiOnlyToggleListener());
        wifiRow.addView(wifiToggle);
        settings.addView(wifiRow);

        // The divider and the delete-all row are added only when there is something to delete.
        if (!entries.isEmpty()) {
            View divider = new View(this);
            divider.setBackgroundColor(-14275782);
            settings.addView(divider,
                    ViewFactory.params(-1, 1, ViewFactory.dp(this, 16), 0, ViewFactory.dp(this, 16), 0));
            LinearLayout deleteRow = ViewFactory.row(this);
            deleteRow.setGravity(Gravity.CENTER_VERTICAL);
            deleteRow.setPadding(ViewFactory.dp(this, 16), ViewFactory.dp(this, 14),
                    ViewFactory.dp(this, 16), ViewFactory.dp(this, 14));
            deleteRow.setBackground(ViewFactory.ripple(null, 587202559));
            deleteRow.addView(ViewFactory.icon(this, 2131165302, -1086870, 20));
            TextView delete = ViewFactory.text(this, 14.5F, -1086870, App.mediumFont);
            delete.setText("Delete all downloads");
            deleteRow.addView(delete,
                    ViewFactory.params(0, -2, ViewFactory.dp(this, 12), 0, 0, 0));
            ((android.widget.LinearLayout.LayoutParams) delete.getLayoutParams()).weight = 1f;
            TextView deleteSize = ViewFactory.text(this, 12.5F, -7366999, App.regularFont);
            // The size is measured again by walking the download directory, independently of the
            // storage card's reading.
            deleteSize.setText(DownloadIndex.formatSize(
                    CacheCleaner.sizeOf(DownloadIndex.getDownloadDir(this))));
            deleteRow.addView(deleteSize);
            // The listener receives the entry list from this build pass.
            deleteRow.setOnClickListener(new ActionClickListener2(this, entries, 3));
            settings.addView(deleteRow);
        }
        listContainer.addView(settings,
                ViewFactory.params(-1, -2, ViewFactory.dp(this, 16), ViewFactory.dp(this, 10),
                        ViewFactory.dp(this, 16), ViewFactory.dp(this, 8)));
    }

    /** An active download row: poster + title + subtitle + progress + status + actions. */
    private LinearLayout buildDownloadRow(DownloadItem e) {
        LinearLayout row = ViewFactory.row(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(ViewFactory.dp(this, 10), ViewFactory.dp(this, 10),
                ViewFactory.dp(this, 6), ViewFactory.dp(this, 10));
        row.setBackground(ViewFactory.rounded(
                ViewFactory.dp(this, 14), -15657956));

        row.addView(createPoster(e));

        // The holder is created first and filled at the end, once the views it points to exist.
        ProgressRowHolder d = new ProgressRowHolder();

        LinearLayout info = ViewFactory.column(this);

        TextView title = ViewFactory.text(this, 15.0F, -1249548, App.boldFont);
        title.setText(e.title);
        info.addView(title);

        TextView sub = ViewFactory.text(this, 12.0F, -7366999, App.regularFont);
        // For series, the episode label is appended to the subtitle when it is not empty.
        sub.setText(e.isSeries()
                ? e.getSubtitle() + (e.episodeLabel.isEmpty() ? "" : " · " + e.episodeLabel)
                : e.getSubtitle());
        info.addView(sub,
                ViewFactory.params(-1, -2, 0, ViewFactory.dp(this, 2), 0, 0));

        ProgressBar bar = new android.widget.ProgressBar(this, null,
                android.R.attr.progressBarStyleHorizontal);
        // A maximum of 1000 gives a resolution of a tenth of a percent. updateRowStatus scales the
        // progress fraction by 1000 to match.
        bar.setMax(1000);
        // State 3 is failed, 2 is paused.
        int barColor = e.state == 3 ? -1086870
                : e.state == 2 ? -7366999 : -608196;
        bar.setProgressTintList(ColorStateList.valueOf(barColor));
        bar.setProgressBackgroundTintList(ColorStateList.valueOf(-14275782));
        bar.setIndeterminateTintList(ColorStateList.valueOf(-608196));
        info.addView(bar, ViewFactory.params(-1, ViewFactory.dp(this, 6), 0, ViewFactory.dp(this, 9), 0, 0));

        TextView status = ViewFactory.text(this, 12.0F, -7366999, App.regularFont);
        status.setMaxLines(2);
        status.setSingleLine(false);
        info.addView(status,
                ViewFactory.params(-1, -2, 0, ViewFactory.dp(this, 6), 0, 0));

        TextView watchHint = ViewFactory.text(this, 12.0F, -608196, App.mediumFont);
        watchHint.setVisibility(View.GONE);
        info.addView(watchHint,
                ViewFactory.params(-1, -2, 0, ViewFactory.dp(this, 4), 0, 0));
        row.addView(info,
                ViewFactory.params(0, -2, ViewFactory.dp(this, 12), 0, ViewFactory.dp(this, 4), 0));
        // This replaces the plain rounded background set earlier with a ripple over the same
        // rounded shape, so taps on the row give feedback.
        row.setBackground(ViewFactory.ripple(ViewFactory.rounded(
                ViewFactory.dp(this, 14), -15657956), 587202559));
        // Action codes on this row are 2 for a row tap, 3 for the toggle button and 4 for cancel.
        row.setOnClickListener(new DownloadActionListener(this, e, 2));
        ((android.widget.LinearLayout.LayoutParams) info.getLayoutParams()).weight = 1f;

        // Per-row action: pause / resume / retry.
        int actionIcon = e.state == 3 ? 2131165288
                : e.state == 2 ? 2131165286 : 2131165283;
        View toggle = ViewFactory.iconButton(this, actionIcon, -1249548, -15131352, 40, 20);
        toggle.setContentDescription(e.state == 3 ? "Retry"
                : e.state == 2 ? "Resume" : "Pause");
        toggle.setOnClickListener(new DownloadActionListener(this, e, 3));
        row.addView(toggle);

        View close = ViewFactory.iconButton(this, 2131165271, -7366999, 0, 40, 20);
        close.setContentDescription("Cancel download");
        close.setOnClickListener(new DownloadActionListener(this, e, 4));
        row.addView(close);

        d.progressBar = bar;
        d.label = status;
        d.detail = watchHint;
        // Keyed by itemId to match the lookup in updateProgressRows. A later build for the same id
        // replaces the holder.
        rowHoldersByKey.put(e.itemId, d);
        // Fills the bar and texts right away, so a new row does not appear blank until the next
        // progress callback.
        updateRowStatus(e, d);
        return row;
    }

    public final void updateRowStatus(DownloadItem e, ProgressRowHolder d) {
        // Example: a progress of 0.4567 gives percent 46 here and a bar value of 457 below.
        int percent = Math.round(e.getProgress() * 100);
        // Indeterminate while a running download has no known size yet, or while a
        // status message shows and no bytes have arrived.
        boolean sizeKnown = e.segmentsTotal > 0 || e.totalBytes > 0 || e.estimatedBytes > 0;
        // Only running rows (state 1) can be indeterminate. For example, a running entry with no
        // segment count and no real or estimated size spins, as does one showing a status message
        // before any byte arrives.
        boolean indeterminate = e.state == 1
                && (!sizeKnown || (!e.statusText.isEmpty() && e.bytesDone == 0));
        d.progressBar.setIndeterminate(indeterminate);
        // While indeterminate, the stored progress value is left unchanged.
        if (!indeterminate) d.progressBar.setProgress(Math.round(e.getProgress() * 1000));

        String text;
        int color = -7366999;
        switch (e.state) {
            case 0:
                // Queued rows show "Waiting for Wi-Fi" when Wi-Fi only is on and e_2.o returns
                // true. Otherwise they show "Waiting for internet" when e_2.q returns false, and
                // otherwise "In the queue", with a percent only when it is above 0.
                boolean wifiWait = DownloadIndex.isWifiOnly() && com.bumptech.glide.e_2.o(this);
                text = wifiWait ? "Waiting for Wi-Fi"
                        : !com.bumptech.glide.e_2.q(this)
                                ? "Waiting for internet"
                                : "In the queue" + (percent > 0 ? " · " + percent + "%" : "");
                break;
            case 2:
                // Paused rows always show the percent, and show the downloaded size only when some
                // bytes exist.
                text = "Paused · " + percent + "%";
                if (e.bytesDone > 0) {
                    text += " · " + DownloadIndex.formatSize(e.bytesDone);
                }
                break;
            case 3:
                // Failed rows show the stored error text, or a default prompt when it is empty, in
                // the error color.
                text = e.error.isEmpty() ? "Download stopped. Tap retry." : e.error;
                color = -1086870;
                break;
            // Handles state 1 and any other state. State 4 rows have no holder, so they do not
            // reach this code.
            default:
                // The status message takes priority when no bytes have arrived yet, or when it
                // begins with "Waiting" or "Reconnecting". "Waiting" messages get the accent
                // color.
                if (!e.statusText.isEmpty() && (e.bytesDone == 0
                        || e.statusText.startsWith("Waiting")
                        || e.statusText.startsWith("Reconnecting"))) {
                    text = e.statusText + (percent > 0 ? " · " + percent + "%" : "");
                    color = e.statusText.startsWith("Waiting") ? -608196
                            : -7366999;
                } else {
                    StringBuilder status = new StringBuilder().append(percent).append('%');
                    // The real total is preferred over the estimate. When both are zero the "of"
                    // part is left out entirely.
                    long total = e.totalBytes > 0 ? e.totalBytes : e.estimatedBytes;
                    if (total > 0) {
                        status.append(" · ")
                                .append(DownloadIndex.formatSize(e.bytesDone))
                                .append(" of ")
                                .append(DownloadIndex.formatSize(total));
                    }
                    if (e.lastTickTime > 0) {
                        status.append(" · ")
                                .append(DownloadIndex.formatSize(e.lastTickTime))
                                .append("/s");
                    }
                    // An empty remaining-time string is skipped, so the line ends with whatever
                    // parts were available.
                    String remaining = DownloadIndex.formatRemaining(e.lastSampleBytes);
                    if (!remaining.isEmpty()) status.append(" · ").append(remaining);
                    text = status.toString();
                    color = -1249548;
                }
                break;
        }
        d.label.setText(text);
        d.label.setTextColor(color);

        // Re-estimate how much is already watchable at most every 4 seconds.
        long now = System.currentTimeMillis();
        double watchable;
        // The watch estimate is throttled to once per 4000 ms per row. The holder stores the time
        // of the last estimate and its result, and calls in between reuse the cached value. A
        // rebuild creates new holders, so the cached value is lost.
        if (now - d.bytesDone > 4000L) {
            d.bytesDone = now;
            d.fraction = DownloadUtils.estimateHlsDuration(this, e);
        }
        watchable = d.fraction;
        // The estimate is in seconds, since it is divided by 60 to get minutes. Example: 150
        // passes the 60 threshold and 2 is given to formatMinutes.
        boolean watchReady = watchable >= 60D;
        d.detail.setVisibility(watchReady ? View.VISIBLE : View.GONE);
        if (watchReady) {
            d.detail.setText("▶  Tap to watch the first "
                    + ViewFactory.formatMinutes((int) (watchable / 60D)));
        }
    }

    public final LinearLayout buildSizeLabel(DownloadItem e) {
        LinearLayout b = ViewFactory.row(this);
        b.setGravity(Gravity.CENTER_VERTICAL);
        b.addView(ViewFactory.icon(this, 2131165268, -10759797, 14));
        TextView txt = ViewFactory.text(this, 12.0F, -7366999, App.regularFont);
        String size = DownloadIndex.formatSize(e.bytesDone);
        String progressSuffix = "";
        try {
            // Any parse or lookup failure is swallowed, leaving a label that shows only the size.
            JSONObject o = new JSONObject(e.itemJson);
            MediaItem item = MediaItem.fromCache(o);
            DownloadProgress p = LibraryStore.findProgress(item);
            // For series entries, a progress record counts only when its tmdbId equals this
            // entry's season and its episodeNumber equals the episode. Movies use any record
            // found.
            if (p != null && (!e.isSeries()
                    || (p.tmdbId == e.season && p.episodeNumber == e.episode))) {
                int pct = Math.round(p.getProgress() * 100F);
                // Example: progress 0.5 gives " · 50% watched", 0.96 gives " · Watched", and
                // anything under 2% adds nothing.
                progressSuffix = pct >= 95 ? " · Watched" : pct >= 2
                        ? " · " + pct + "% watched" : "";
            }
        } catch (Exception ignored) {}
        txt.setText(size + progressSuffix);
        b.addView(txt,
                ViewFactory.params(-2, -2, ViewFactory.dp(this, 5), 0, 0, 0));
        return b;
    }

    /** A ready-to-play row. */
    private LinearLayout buildReadyRow(DownloadItem e) {
        LinearLayout row = ViewFactory.row(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(ViewFactory.dp(this, 10), ViewFactory.dp(this, 10),
                ViewFactory.dp(this, 6), ViewFactory.dp(this, 10));
        row.setBackground(ViewFactory.ripple(
                ViewFactory.rounded(
                        ViewFactory.dp(this, 14), -15657956), 587202559));

        // The FrameLayout stacks the play badge, centered, on top of the poster.
        FrameLayout poster = new FrameLayout(this);
        poster.addView(createPoster(e),
                new FrameLayout.LayoutParams(ViewFactory.dp(this, 52),
                        ViewFactory.dp(this, 78)));
        FrameLayout play = new FrameLayout(this);
        play.setBackground(ViewFactory.rounded(
                ViewFactory.dp(this, 15), -872415232));
        play.addView(ViewFactory.icon(this, 2131165286, -1249548, 16),
                new FrameLayout.LayoutParams(ViewFactory.dp(this, 16),
                        ViewFactory.dp(this, 16), Gravity.CENTER));
        poster.addView(play,
                new FrameLayout.LayoutParams(ViewFactory.dp(this, 30),
                        ViewFactory.dp(this, 30), Gravity.CENTER));
        row.addView(poster);

        LinearLayout details = ViewFactory.column(this);
        TextView title = ViewFactory.text(this, 15.0F, -1249548, App.boldFont);
        title.setText(e.title);
        details.addView(title);
        TextView info = ViewFactory.text(this, 12.0F, -7366999, App.regularFont);
        info.setText(e.getSubtitle());
        details.addView(info,
                ViewFactory.params(-1, -2, 0, ViewFactory.dp(this, 3), 0, 0));
        details.addView(buildSizeLabel(e),
                ViewFactory.params(-1, -2, 0, ViewFactory.dp(this, 8), 0, 0));
        row.addView(details,
                ViewFactory.params(0, -2, ViewFactory.dp(this, 12), 0, ViewFactory.dp(this, 4), 0));
        ((android.widget.LinearLayout.LayoutParams) details.getLayoutParams()).weight = 1f;

        View delete = ViewFactory.iconButton(this,
                2131165302, -7366999, Color.TRANSPARENT, 40, 20);
        delete.setContentDescription("Delete download");
        delete.setOnClickListener(new DownloadActionListener(this, e, 0));
        row.addView(delete);
        // A tap on the row uses action 1, while the delete button uses 0, matching the per-episode
        // delete.
        row.setOnClickListener(new DownloadActionListener(this, e, 1));
        return row;
    }

    public final ImageView createPoster(DownloadItem e) {
        ImageView poster = new ImageView(this);
        poster.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
        poster.setBackground(ViewFactory.rounded(
                ViewFactory.dp(this, 10), -15131352));
        ViewFactory.clipRounded(poster, ViewFactory.dp(this, 10));
        poster.setLayoutParams(new android.widget.LinearLayout.LayoutParams(
                ViewFactory.dp(this, 52), ViewFactory.dp(this, 78)));

        // A poster saved inside the item's download folder is preferred, so it shows without a
        // network connection.
        File itemDir = DownloadIndex.itemFile(this, e);
        File posterFile = new File(itemDir, "poster.jpg");
        try {
            if (posterFile.isFile()) {
                Glide.with(getApplicationContext())
                        .load(posterFile).into(poster);
            } else if (!e.posterUrl.isEmpty()) {
                Glide.with(getApplicationContext())
                        .load(ApiClient.buildImageUrl("w185", e.posterUrl))
                        .into(poster);
            }
        } catch (Exception ignored) {}
        return poster;
    }

    public final void addSectionHeader(String left, String right) {
        LinearLayout row = ViewFactory.row(this);
        row.setPadding(ViewFactory.dp(this, 16), ViewFactory.dp(this, 26),
                ViewFactory.dp(this, 16), 0);
        TextView a = ViewFactory.text(this, 12.0F, -7366999, App.semiBoldFont);
        a.setLetterSpacing(.12F);
        // Locale.ROOT keeps upper-casing independent of the device language.
        a.setText(left.toUpperCase(Locale.ROOT));
        // Weight 1 on the left label pushes the right label to the row's end.
        row.addView(a, new android.widget.LinearLayout.LayoutParams(0, -2, 1));
        TextView b = ViewFactory.text(this, 12.0F, -7366999, App.regularFont);
        b.setText(right);
        row.addView(b);
        listContainer.addView(row);
    }
}
