/*
 * Drives the download sheet in stages: showDownloadDialog runs its guards, builds the bottom
 * dialog and calls startSearch, which starts a worker task for the first episode. renderOptions
 * then shows one of two views, depending on whether the selected copy's title is in fetchedLangs:
 * a server-testing spinner, or the language tabs, quality rows, subtitle switch and space check.
 * Quality rows come from sizeByVariant, whose bitrates feed estimatedBytes, which in turn feeds
 * the total and free-space verdict in renderSpaceInfo. Every listener and callback is given the
 * sheet itself, so they share its public fields. Each render method clears its container and
 * rebuilds it rather than editing views in place.
 */
package app.core;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.dispatch.CallbackTask;
import app.player.ui.ActionClickListener;
import storage.LibraryStore;
import app.task.ProgressReporter;
import app.task.SourceTask;
import app.updater.ViewFactory;
import online.bravoza.app.App;
import online.bravoza.app.R;

/*
 * Bottom sheet for downloading a title: it searches for copies, then lets the user pick
 * language, quality and subtitles, and shows the free-space check before the download starts.
 */
public final class DownloadSheet {

    /**
     * Activity used for every view, dialog and worker call; it also supplies the download
     * directory for the space check.
     */
    public final Activity activity;
    public final MediaItem item;
    /**
     * Never empty once a sheet is shown, because showDownloadDialog returns on null or empty; its
     * size multiplies the size estimate and switches labels to season wording.
     */
    public final List<EpisodeRef> episodes;
    public final int durationMinutes;
    public final Runnable onDownload;

    /**
     * Created in showDownloadDialog; stays null for a sheet built only with the constructor.
     */
    public Dialog dialog;
    /**
     * Reassigned on every startSearch call, so it always points at the label of the latest search
     * view.
     */
    public TextView statusView;
    public LinearLayout container;
    /**
     * Read in renderOptions for its stillTesting flag, so it must be set before the full options
     * view is drawn.
     */
    public SelectionState searchResult;
    /**
     * One entry per language tab; renderOptions draws a chip for each and marks the one identical
     * to selected.
     */
    public ArrayList<PlaybackSource> sources = new ArrayList<>();
    /**
     * Must be non-null before renderOptions, which reads its title, source, segments and subtitle
     * on both paths.
     */
    public PlaybackSource selected;

    // Test result per source name
    public final ConcurrentHashMap<String, Long> speedBySource = new ConcurrentHashMap<>();
    // Bitrate per quality height for the chosen source; 0 while unknown.
    public final LinkedHashMap<Integer, Long> sizeByVariant = new LinkedHashMap<>();
    // Selected quality height
    public int configuredQuality;
    /**
     * Starting state of the subtitle switch; the switch's listener is given the sheet.
     */
    public boolean hasSubtitles = true;
    public boolean checking;
    /**
     * Holds the key of the copy sizeByVariant was built for, in the form source name, bar, copy
     * title; the empty start value never matches, so the first render always rebuilds the map.
     */
    public String qualitySourceName = "";

    /**
     * Copy titles for which the full options view is drawn; for any selected title not in this
     * set, renderOptions shows the server-testing spinner instead.
     */
    public final HashSet<String> fetchedLangs = new HashSet<>();

    /**
     * Null until the first full options render creates it, so renderSpaceInfo does nothing before
     * then; replaced on each later full render.
     */
    public LinearLayout spaceContainer;

    /**
     * Only stores its inputs; the dialog and all view fields stay null until showDownloadDialog
     * fills them.
     */
    public DownloadSheet(Activity activity, MediaItem item, List<EpisodeRef> episodes,
                         int movieRuntimeMinutes, Runnable onDownload) {
        this.activity = activity;
        this.item = item;
        this.episodes = episodes;
        // Runtime only matters for the size estimate; without one, fall back to a typical length.
        this.durationMinutes = movieRuntimeMinutes > 0
                ? movieRuntimeMinutes : (item.isTv() ? 45 : 120);
        this.onDownload = onDownload;
    }

    /**
     * Runs four guards in order, then builds the sheet, shows the dialog and starts the search.
     * Empty episodes end silently, while each later guard shows its own message. A notice is
     * checked first, so it hides every other outcome.
     */
    public static void showDownloadDialog(final Activity activity, MediaItem item,
                                          List<EpisodeRef> episodes, int movieRuntimeMinutes,
                                          Runnable onDownload) {
        // Everything below relies on episodes.get(0), so this check must stay first.
        if (episodes == null || episodes.isEmpty()) {
            return;
        }
        // A non-null notice stops the download; its first two elements are passed to the dialog.
        String[] notice = RemoteConfig.getNotice(false);
        if (notice != null) {
            com.bumptech.glide.f_2.p(activity, "Download", notice[0], notice[1], true,
                    new com.bumptech.glide.manager.g_2("OK", true, null)).show();
            return;
        }
        // The block check is keyed by media kind, "tv" or "movie", and the item id.
        if (MeshCore.isBlocked(activity, item.isTv() ? "tv" : "movie", item.id)) {
            Toast.makeText(activity, "This title is not available on ReelBox.",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (!com.bumptech.glide.e_2.q(activity)) {
            com.bumptech.glide.f_2.p(activity, "Download", "You're offline",
                    "Connect to the internet to download. Downloaded titles play without internet.",
                    true, new com.bumptech.glide.manager.g_2("OK", true, null)).show();
            return;
        }

        // The sheet exists only after every guard passes, and its dialog is attached before any
        // view is built.
        final DownloadSheet sheet = new DownloadSheet(activity, item, episodes,
                movieRuntimeMinutes, onDownload);
        sheet.dialog = new Dialog(activity);
        sheet.dialog.requestWindowFeature(1);

        final LinearLayout card = ViewFactory.column(activity);
        final int cardRadius = ViewFactory.dp(activity, 22f);
        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setColor(0xFF11141C);
        // Radii come in corner pairs starting top-left, so only the top two corners are rounded
        // and the card sits flush on the bottom edge.
        cardBg.setCornerRadii(new float[]{cardRadius, cardRadius,
                cardRadius, cardRadius, 0, 0, 0, 0});
        cardBg.setStroke(ViewFactory.dp(activity, 1f), 0xFF262B3A);
        card.setBackground(cardBg);
        card.setPadding(ViewFactory.dp(activity, 20f), ViewFactory.dp(activity, 10f),
                ViewFactory.dp(activity, 20f), ViewFactory.dp(activity, 18f));

        View grabber = new View(activity);
        grabber.setBackground(ViewFactory.rounded(ViewFactory.dp(activity, 2f), 0x33FFFFFF));
        LinearLayout.LayoutParams grabberLp = new LinearLayout.LayoutParams(
                ViewFactory.dp(activity, 40f), ViewFactory.dp(activity, 4f));
        grabberLp.gravity = Gravity.CENTER_HORIZONTAL;
        grabberLp.bottomMargin = ViewFactory.dp(activity, 14f);
        card.addView(grabber, grabberLp);

        // More than one episode counts as a season download; here the flag only changes the
        // heading.
        boolean seasonMode = sheet.episodes.size() > 1;
        card.addView(ViewFactory.heading(activity, seasonMode ? "Download season" : "Download"));

        TextView title = ViewFactory.paragraph(activity, 20f, 0xFFECEEF4, App.extraBoldFont);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setText(item.title);
        card.addView(title, ViewFactory.params(
                -1, -2, 0, ViewFactory.dp(activity, 6f), 0, 0));

        TextView sub = ViewFactory.label(activity, 13f, 0xFF8F96A9, App.mediumFont);
        String subline;
        EpisodeRef first = sheet.episodes.get(0);
        // Sub-line examples: season 2 with 10 episodes gives "Season 2 · 10 episodes"; a single
        // episode 5 with an empty label gives "S2 E5"; a film with a positive year gives that year
        // then "· Movie", and a year of 0 just "Movie".
        if (item.isTv()) {
            if (sheet.episodes.size() > 1) {
                subline = "Season " + first.season + " \u00B7 " + sheet.episodes.size() + " episodes";
            } else {
                subline = "S" + first.season + " E" + first.episode
                        + (first.label.isEmpty() ? "" : " \u00B7 " + first.label);
            }
        } else {
            subline = item.year > 0 ? item.year + " \u00B7 Movie" : "Movie";
        }
        sub.setText(subline);
        card.addView(sub, ViewFactory.params(
                -1, -2, 0, ViewFactory.dp(activity, 4f), 0, 0));

        ScrollView scroll = new ScrollView(activity);
        scroll.setOverScrollMode(ScrollView.OVER_SCROLL_NEVER);
        // This scrolling container is the only part rebuilt by startSearch, renderOptions and
        // showError; the heading, title and sub-line stay fixed.
        sheet.container = ViewFactory.column(activity);
        scroll.addView(sheet.container);
        card.addView(scroll, ViewFactory.params(
                -1, -2, 0, ViewFactory.dp(activity, 14f), 0, 0));
        int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
        // Caps the scroll area at 62% of the screen height, e.g. 1488 px on a 2400 px display; the
        // clamp is posted to the view's queue rather than applied now.
        final int maxHeight = Math.round(screenHeight * 0.62f);
        scroll.post(new ViewHeightClamp(scroll, maxHeight, 0));

        FrameLayout outer = new FrameLayout(activity);
        outer.addView(card, new FrameLayout.LayoutParams(
                -1, -2, Gravity.BOTTOM));
        // The insets listener is given both the sheet and the card.
        outer.setOnApplyWindowInsetsListener(new InsetsPaddingListener(sheet, card, 0));

        sheet.dialog.setContentView(outer);
        Window window = sheet.dialog.getWindow();
        // getWindow can return null, in which case the dialog keeps its default window settings.
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(-1, -2);
            window.setGravity(Gravity.BOTTOM);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0.70f);
            window.setWindowAnimations(android.R.style.Animation_InputMethod);
        }
        sheet.dialog.setOnDismissListener(new DialogDismissListener(sheet));
        sheet.dialog.show();
        // startSearch runs after show and fills the container the dialog already holds.
        sheet.startSearch();
    }

    /**
     * Both paths clear the container first, so repeated calls replace the view rather than append
     * to it.
     */
    public final void renderOptions() {
        LinearLayout box;
        ViewGroup.LayoutParams lp;
        if (fetchedLangs.contains(selected.title)) {
            container.removeAllViews();
            addSectionHeader("Language");

            HorizontalScrollView langScroll = new HorizontalScrollView(activity);
            langScroll.setHorizontalScrollBarEnabled(false);
            langScroll.setClipToPadding(false);

            LinearLayout langRow = ViewFactory.row(activity);
            for (PlaybackSource src : sources) {
                View tab = ViewFactory.chip(
                        activity, src.subtitle, src == selected);
                // Each tab's listener receives the sheet and that tab's own source.
                tab.setOnClickListener(new ActionClickListener2(this, src, 2));
                langRow.addView(tab, ViewFactory.params(
                        -2, ViewFactory.dp(activity, 36f), 0, 0,
                        ViewFactory.dp(activity, 8f), 0));
            }
            langScroll.addView(langRow);
            container.addView(langScroll, ViewFactory.params(
                    -1, -2, 0, ViewFactory.dp(activity, 8f), 0, 0));
            if (searchResult.selected) {
                TextView stillTesting = ViewFactory.paragraph(activity, 12f, 0xFF8F96A9, App.mediumFont);
                stillTesting.setText("More servers are still being checked. Open this again in a minute for more choices.");
                container.addView(stillTesting, ViewFactory.params(
                        -1, -2, 0, ViewFactory.dp(activity, 8f), 0, 0));
            }

            addSectionHeader("Quality");
            LinearLayout qualityBox = ViewFactory.column(activity);
            container.addView(qualityBox);
            // The key combines source name and copy title, so the same title on two servers, or
            // two titles on one server, never share cached sizes.
            String variantKey = selected.source.name + "|" + selected.title;
            // Reuse keeps bitrates already fetched for this key; an empty map always forces a
            // rebuild, even under the same key.
            if (variantKey.equals(qualitySourceName) && !sizeByVariant.isEmpty()) {
                renderQualities(qualityBox);
            } else {
                qualitySourceName = variantKey;
                sizeByVariant.clear();
                // Values in source.bitrates are read as heights. Sorting ascending and inserting
                // from the end makes the map iterate highest first, e.g. 720, 1080, 480 becomes
                // 1080, 720, 480. Heights that snapResolution maps to the same key collapse into
                // one row.
                int[] heights = new int[selected.source.bitrates.size()];
                for (int i = 0; i < heights.length; i++) {
                    heights[i] = (Integer) selected.source.bitrates.get(i);
                }
                Arrays.sort(heights);
                for (int i = heights.length - 1; i >= 0; i--) {
                    // Every size starts at 0, meaning unknown, so rows show no size and the button
                    // no total until bitrates arrive.
                    sizeByVariant.put(DownloadUtils.snapResolution(0, heights[i]), 0L);
                }
                renderQualities(qualityBox);
                // Only copies of type "hls" start the background probe; for other types the sizes
                // stay 0 for as long as this key stays cached.
                if ("hls".equals(selected.source.type)) {
                    final SourceConfig chosen = selected.source;
                    // The binder is given the key and the quality box built in this pass.
                    App.runOnWorker(
                            activity,
                            new ProgressReporter(chosen, 16),
                            new ResultsBinder(this, variantKey, qualityBox));
                }
            }
            // Speeds are keyed by source name alone; a missing or non-positive value hides the
            // line. With 3 segments the text reads "Fastest of 3 servers · …".
            Long serverSpeed = speedBySource.get(selected.source.name);
            if (serverSpeed != null && serverSpeed > 0) {
                box = ViewFactory.row(activity);
                box.setGravity(Gravity.CENTER_VERTICAL);
                box.addView(ViewFactory.icon(activity, R.drawable.ic_bolt, 0xFF5BD18B, 16));
                TextView speedText = ViewFactory.label(activity, 12.5f, 0xFF5BD18B, App.semiBoldFont);
                speedText.setText(selected.segments.size() > 1
                        ? "Fastest of " + selected.segments.size() + " servers \u00B7 "
                        + DownloadIndex.formatSize(serverSpeed) + "/s on your connection"
                        : "Server speed on your connection: " + DownloadIndex.formatSize(serverSpeed) + "/s");
                box.addView(speedText, ViewFactory.params(
                        -2, -2, ViewFactory.dp(activity, 6f), 0, 0, 0));
                container.addView(box, ViewFactory.params(
                        -1, -2, 0, ViewFactory.dp(activity, 12f), 0, 0));
            }
            // The subtitle row appears only when the source has entries here. Each entry's first
            // element is a language label; when it is empty, the second element is passed to
            // language detection instead.
            if (!selected.source.headers.isEmpty()) {
                ArrayList<String> subLangs = new ArrayList<>();
                for (String[] subtitle : (ArrayList<String[]>) selected.source.headers) {
                    String subLang = subtitle[0];
                    if (subLang.isEmpty()) {
                        subLang = LanguageCodes.displayName(
                                LanguageCodes.detectLanguageCode(subtitle[1], ""));
                    }
                    // Empty results are dropped and repeats skipped, keeping first-seen order; if
                    // no entry yields a name, the row still shows with an empty info line.
                    if (!subLang.isEmpty() && !subLangs.contains(subLang)) {
                        subLangs.add(subLang);
                    }
                }
                LinearLayout subRow = ViewFactory.row(activity);
                subRow.setPadding(ViewFactory.dp(activity, 14f),
                        ViewFactory.dp(activity, 10f), ViewFactory.dp(activity, 10f),
                        ViewFactory.dp(activity, 10f));
                subRow.setBackground(ViewFactory.rounded(
                        ViewFactory.dp(activity, 12f), 0xFF191D28));

                LinearLayout subText = ViewFactory.column(activity);
                TextView subTitle = ViewFactory.label(activity, 14.5f, 0xFFECEEF4, App.semiBoldFont);
                subTitle.setText("Subtitles");
                subText.addView(subTitle);
                TextView subInfo = ViewFactory.label(activity, 12f, 0xFF8F96A9, App.mediumFont);
                // More than three languages are cut to three plus a count, e.g. five languages A
                // to E give "A, B, C +2".
                String subInfoText = subLangs.size() > 3
                        ? TextUtils.join(", ", subLangs.subList(0, 3))
                        + " +" + (subLangs.size() - 3)
                        : TextUtils.join(", ", subLangs);
                subInfo.setText(subInfoText);
                subText.addView(subInfo, ViewFactory.params(
                        -1, -2, 0, ViewFactory.dp(activity, 2f), 0, 0));
                subRow.addView(subText, new LinearLayout.LayoutParams(0, -2, 1));

                Switch subToggle = new Switch(activity);
                // The switch starts from hasSubtitles, so a redraw keeps the current choice; its
                // listener is given the sheet.
                subToggle.setChecked(hasSubtitles);
                com.bumptech.glide.f_2.q(subToggle);
                subToggle.setOnCheckedChangeListener(
                        new CheckedChangeListener(this));
                subRow.addView(subToggle);
                container.addView(subRow, ViewFactory.params(
                        -1, -2, 0, ViewFactory.dp(activity, 18f), 0, 0));
            }
            // A fresh space container is attached on every full render, and renderSpaceInfo fills
            // it at once.
            spaceContainer = ViewFactory.column(activity);
            container.addView(spaceContainer, ViewFactory.params(
                    -1, -2, 0, ViewFactory.dp(activity, 16f), 0, 0));
            renderSpaceInfo();
            return;
        }
        // Spinner path, taken while the selected copy's title is not in fetchedLangs.
        container.removeAllViews();
        ViewGroup searchBox = ViewFactory.row(activity);
        SpinnerView spinner = new SpinnerView(activity);
        lp = new LinearLayout.LayoutParams(ViewFactory.dp(activity, 26f), ViewFactory.dp(activity, 26f));
        searchBox.addView(spinner, lp);

        box = ViewFactory.column(activity);
        TextView stepTitle = ViewFactory.label(activity, 15f, 0xFFECEEF4, App.boldFont);
        stepTitle.setText("Finding the fastest server\u2026");
        box.addView(stepTitle);
        TextView stepText = ViewFactory.label(activity, 12.5f, 0xFF8F96A9, App.mediumFont);
        // The wording follows the segment count, e.g. 1 gives "Testing 1 server for …" and 4 gives
        // "Testing 4 servers for …".
        stepText.setText("Testing " + selected.segments.size()
                + (selected.segments.size() == 1 ? " server" : " servers")
                + " for " + selected.subtitle + " on your connection");
        box.addView(stepText, ViewFactory.params(
                -1, -2, 0, ViewFactory.dp(activity, 3f), 0, 0));

        searchBox.addView(box, ViewFactory.params(
                0, -2, ViewFactory.dp(activity, 14f), 0, 0, 0));
        ((LinearLayout.LayoutParams) box.getLayoutParams()).weight = 1;

        container.addView(searchBox, ViewFactory.params(
                -1, -2, 0, ViewFactory.dp(activity, 10f), 0, ViewFactory.dp(activity, 18f)));
        PlaybackSource selection = selected;
        // The saved quality "dl_q" defaults to "720"; a stored value that is not an integer makes
        // parseInt throw, both here and in renderQualities.
        int previousHeight = Integer.parseInt(LibraryStore.prefs.getString("dl_q", "720"));
        // The selection is captured in a local and given to both task and callback, so both hold
        // the copy chosen now even if the field changes later.
        App.runOnWorker(activity, new SourceTask(previousHeight, 2, selection),
                        new CallbackTask(this, selection, 5));
    }

    // Quality picker
    public final void renderQualities(LinearLayout container) {
        // Rebuilds the rows in the map's order. When the current choice is not among the keys, it
        // first picks the key nearest the saved preference.
        container.removeAllViews();
        // With no known heights, a single non-clickable "Best available" row is shown and
        // configuredQuality is set to 0. estimatedBytes returns 0 for that value, so no size or
        // space warning appears.
        if (sizeByVariant.isEmpty()) {
            configuredQuality = 0;
            addOptionRow(container, "Best available", "The server's own quality", true, null);
            return;
        }
        int previousHeight = Integer.parseInt(LibraryStore.prefs.getString("dl_q", "720"));
        // A still-valid choice is kept across redraws; only a missing one is replaced.
        if (!sizeByVariant.containsKey(configuredQuality)) {
            // Pick the height closest to the saved preference, preferring the higher one on a tie.
            int nextBestQuality = -1;
            for (int value : sizeByVariant.keySet()) {
                boolean askEachTime = nextBestQuality < 0;
                if (!askEachTime) {
                    // Example with a saved 720: keys 1080 and 480 give distances 360 and 240, so
                    // 480 wins; keys 1080 and 360 tie at 360, so 1080 wins. The first key is
                    // always taken as the starting best.
                    askEachTime = Math.abs(value - previousHeight) < Math.abs(nextBestQuality - previousHeight)
                            || (Math.abs(value - previousHeight) == Math.abs(nextBestQuality - previousHeight) && value > nextBestQuality);
                }
                if (askEachTime) {
                    nextBestQuality = value;
                }
            }
            configuredQuality = nextBestQuality;
        }
        for (Map.Entry<Integer, Long> entry : sizeByVariant.entrySet()) {
            int height = entry.getKey();
            String quality = height + "p";
            // Tiers by height: 2160 and up is 4K, then 1080 Full HD, 720 HD, anything lower SD;
            // the blurb uses the same cut points, but 4K shares the 1080 text.
            String s = height >= 2160 ? "4K"
                    : height >= 1080 ? "Full HD"
                    : height >= 720 ? "HD" : "SD";
            String why = height >= 1080 ? "Sharpest picture, biggest file"
                    : height >= 720 ? "Great on phones" : "Smallest, saves data";
            // The size is per episode: with several episodes the label adds "each", while
            // renderSpaceInfo multiplies it for the total.
            long size = estimatedBytes(height);
            String sizeLabel = size > 0
                    ? " \u00B7 about " + DownloadIndex.formatSize(size)
                    + (episodes.size() > 1 ? " each" : "") : "";
            // Each row's runnable gets the sheet, its own height and this container.
            addOptionRow(container, quality, s + sizeLabel + " \u00B7 " + why,
                    height == configuredQuality,
                    new DispatchRunnable(this, height, container, 1));
        }
    }

    // Search
    public final void startSearch() {
        // Shows the searching state, then starts a worker task for the first episode only; even a
        // season download probes with episodes.get(0).
        container.removeAllViews();
        ViewGroup searchBox = ViewFactory.row(activity);
        SpinnerView spinner = new SpinnerView(activity);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewFactory.dp(activity, 26f), ViewFactory.dp(activity, 26f));
        searchBox.addView(spinner, lp);

        LinearLayout box = ViewFactory.column(activity);
        TextView title = ViewFactory.label(activity, 15f, 0xFFECEEF4, App.boldFont);
        title.setText("Finding the best copies\u2026");
        box.addView(title);
        // Unlike the other labels here, the status label is stored on the sheet.
        statusView = ViewFactory.label(activity, 12.5f, 0xFF8F96A9, App.mediumFont);
        statusView.setText("Checking languages and qualities");
        box.addView(statusView, ViewFactory.params(
                -1, -2, 0, ViewFactory.dp(activity, 3f), 0, 0));

        searchBox.addView(box, ViewFactory.params(
                0, -2, ViewFactory.dp(activity, 14f), 0, 0, 0));
        ((LinearLayout.LayoutParams) box.getLayoutParams()).weight = 1;

        container.addView(searchBox, ViewFactory.params(
                -1, -2, 0, ViewFactory.dp(activity, 10f), 0, ViewFactory.dp(activity, 18f)));
        EpisodeRef probe = episodes.get(0);
        App.runOnWorker(activity, new CallbackTask(this, probe, 6),
                        new TrackLanguageCallback(this));
    }

    /**
     * Maps a short code to a title and body, and adds a retry button whose listener is given the
     * sheet. message must not be null, since a switch on a null String throws.
     */
    public final void showError(String message, final String detail) {
        container.removeAllViews();
        String title;
        switch (message) {
            // "offline" and "server" share one text.
            case "offline":
            case "server":
                title = "Can't reach our server";
                message = "Check your internet connection and try again.";
                break;
            case "pending":
                title = "Still searching";
                message = "Our servers are still looking for this title. Try again in a minute.";
                break;
            case "update_required":
                title = "Update required";
                message = "Update the app to download.";
                break;
            // Any code not listed falls through to the not-available text.
            default:
                title = "Not available to download";
                message = "No server has this title right now. Try again later.";
                break;
        }
        // A non-empty detail replaces the body text, but the title still comes from the code.
        String text = detail == null || detail.isEmpty() ? message : detail;
        int textSmall = ViewFactory.dp(activity, 6f);
        Typeface boldTypeface = App.boldFont;
        TextView errorTitle = ViewFactory.paragraph(activity, 16f, 0xFFECEEF4, boldTypeface);
        errorTitle.setText(title);
        container.addView(errorTitle, ViewFactory.params(
                -1, -2, 0, textSmall, 0, 0));
        int small = ViewFactory.dp(activity, 6f);
        TextView errorText = ViewFactory.paragraph(activity, 14f, 0xFF8F96A9, App.mediumFont);
        errorText.setText(text);
        errorText.setLineSpacing(ViewFactory.dp(activity, 2f), 1f);
        container.addView(errorText, ViewFactory.params(
                -1, -2, 0, small, 0, 0));
        int blue = ViewFactory.dp(activity, 18f);
        View retryButton = com.bumptech.glide.f_2.c(activity, "Try again", true);
        retryButton.setOnClickListener(new DownloadClickListener(this, 0));
        container.addView(retryButton, ViewFactory.params(
                -1, -2, 0, blue, 0, 0));
    }

    /**
     * Draws one selectable row; a null onClick leaves it without a click listener, as with the
     * "Best available" row.
     */
    public final void addOptionRow(LinearLayout parent, String title, String subtitle,
                                   boolean isSelected, DispatchRunnable onClick) {
        LinearLayout row = ViewFactory.row(activity);
        int padding = ViewFactory.dp(activity, 14f);
        int verticalPadding = ViewFactory.dp(activity, 12f);
        int radius = ViewFactory.dp(activity, 12f);
        row.setPadding(padding, verticalPadding, padding, verticalPadding);
        // Selected rows get an outlined background plus a highlighted title and check icon; others
        // get a plain fill and a circle icon tinted transparent.
        GradientDrawable mask = isSelected
                ? ViewFactory.roundedOutline(
                radius, 0x14F6B83C,
                ViewFactory.dp(activity, 1f), 0x99F6B83C)
                : ViewFactory.rounded(
                radius, 0xFF191D28);
        row.setBackground(ViewFactory.ripple(mask, 0x22FFFFFF));

        LinearLayout text = ViewFactory.column(activity);
        TextView titleView = ViewFactory.label(activity, 15f,
                isSelected ? 0xFFF6B83C : 0xFFECEEF4, App.boldFont);
        titleView.setText(title);
        text.addView(titleView);
        TextView subtitleView = ViewFactory.label(activity, 12f, 0xFF8F96A9, App.mediumFont);
        subtitleView.setText(subtitle);
        text.addView(subtitleView, ViewFactory.params(
                -1, -2, 0, ViewFactory.dp(activity, 3f), 0, 0));
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));

        View check = ViewFactory.icon(activity, isSelected
                        ? R.drawable.ic_check_circle : R.drawable.ic_circle,
                isSelected ? 0xFFF6B83C : Color.TRANSPARENT, 20);
        row.addView(check);
        if (onClick != null) {
            row.setOnClickListener(
                    new ActionClickListener(onClick, 5));
        }
        parent.addView(row, ViewFactory.params(
                -1, -2, 0, ViewFactory.dp(activity, 8f), 0, 0));
    }

    public final void addSectionHeader(String label) {
        TextView header = ViewFactory.label(activity, 12f, 0xFF8F96A9, App.extraBoldFont);
        header.setLetterSpacing(0.12f);
        header.setText(label.toUpperCase(Locale.ROOT));
        int textSmall = ViewFactory.dp(activity, 2f);
        // The first child of the container gets a 2 dp top margin and any later header gets 18 dp,
        // so sections are spaced apart without a gap above the first.
        int topMargin = container.getChildCount() == 0 ? textSmall : ViewFactory.dp(activity, 18f);
        container.addView(header, ViewFactory.params(
                -1, -2, 0, topMargin, 0, 0));
    }

    /** Estimated size at the given resolution HEIGHT (bitrate derived). 0 if unknown. */
    public final long estimatedBytes(int height) {
        // A missing or non-positive bitrate gives 0, which callers read as unknown size.
        Long bitrate = sizeByVariant.get(height);
        if (bitrate == null || bitrate <= 0) {
            return 0;
        }
        // Bits to bytes, then times the runtime in seconds. Example: 2,000,000 at 120 minutes
        // gives 250,000 × 7,200 = 1,800,000,000 bytes. Dividing first drops any remainder below 8.
        return bitrate / 8 * durationMinutes * 60L;
    }

    /** Free-space check and the download button. */
    public final void renderSpaceInfo() {
        if (spaceContainer == null) {
            return;
        }
        spaceContainer.removeAllViews();
        // The total is the per-episode estimate times the episode count, e.g. 400,000,000 bytes
        // over 10 episodes gives 4,000,000,000; long arithmetic keeps this from overflowing.
        long total = estimatedBytes(configuredQuality) * episodes.size();
        // Free space is measured on the parent of the download directory.
        long free = DownloadIndex.getDownloadDir(activity).getParentFile().getUsableSpace();
        // Require 300 MB of headroom beyond the download itself.
        boolean tight = total > 0 && total + (300L << 20) > free;

        // An unknown total of 0 is never tight, so missing sizes never disable the button.
        // Example: a total of 1,000,000,000 needs more than 1,314,572,800 bytes free, since 300L
        // << 20 is 314,572,800.
        TextView spaceInfo = ViewFactory.label(activity, 12.5f,
                tight ? 0xFFEF6A6A : 0xFF8F96A9, App.mediumFont);
        spaceInfo.setText(tight
                ? "Not enough space: " + DownloadIndex.formatSize(free) + " free on your phone"
                : "Free space on your phone: " + DownloadIndex.formatSize(free));
        spaceContainer.addView(spaceInfo);
        // The Wi-Fi note needs the wifi-only setting on and the second check to pass; it never
        // affects the button.
        if (DownloadIndex.isWifiOnly() && com.bumptech.glide.e_2.o(activity)) {
            TextView wifiInfo = ViewFactory.paragraph(activity, 12.5f, 0xFFF6B83C, App.mediumFont);
            wifiInfo.setText("\"Download on Wi-Fi only\" is on: this starts when you're on Wi-Fi (change it in Downloads).");
            spaceContainer.addView(wifiInfo, ViewFactory.params(
                    -1, -2, 0, ViewFactory.dp(activity, 6f), 0, 0));
        }

        // Label examples: one episode with unknown size gives "Download"; 8 episodes with a known
        // total give "Download 8 episodes ·" followed by the formatted size.
        String buttonLabel = episodes.size() > 1 ? "Download " + episodes.size() + " episodes" : "Download";
        if (total > 0) {
            buttonLabel += " \u00B7 " + DownloadIndex.formatSize(total);
        }
        View downloadButton = com.bumptech.glide.f_2.c(activity, buttonLabel, true);
        // Tight space disables the button and halves its opacity; its listener is given the sheet.
        downloadButton.setEnabled(!tight);
        downloadButton.setAlpha(tight ? 0.5f : 1f);
        downloadButton.setOnClickListener(
                new DownloadClickListener(this, 1));
        spaceContainer.addView(downloadButton, ViewFactory.params(
                -1, -2, 0, ViewFactory.dp(activity, 14f), 0, 0));
    }

}
