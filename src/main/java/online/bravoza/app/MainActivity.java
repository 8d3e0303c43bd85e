/*
 * Builds the main screen entirely in code and routes navigation, remote configuration and network
 * state through it. onCreate stacks the page container under the top bar, the offline banner and
 * the bottom dock inside one root FrameLayout. selectTab builds each of five pages once and
 * afterwards only toggles their visibility. Config is loaded on a worker by loadConfig;
 * applyConfig then either covers the screen with a maintenance overlay or passes the config to
 * showPromos, where an update prompt comes before an announcement. Deep links reach handleIntent
 * from both onCreate and onNewIntent, and onResume reloads config older than thirty minutes or
 * shows a forced update again.
 */
package online.bravoza.app;

import app.task.TaskRunner;

import app.dispatch.TaskDispatcher;

import app.player.ui.MenuClickListener;

import app.updater.UpdateUtilsKt;
import app.updater.ViewFactory;

import app.player.GenericHandler;

import app.core.RemoteConfig;
import app.core.SearchIndex;
import app.core.HomeFeed;
import app.core.MediaItem;
import app.core.ChannelListCallback;
import app.core.NetworkWatcher;
import app.core.LiveTvPanel;
import app.core.MainActivityAction;
import app.core.NavClickListener;
import app.core.ActivityInsetsListener;
import app.core.MainActivityAction2;
import app.core.BrowseSection;
import app.core.MainCallback;
import app.core.ActivityHolder;
import app.core.StreamApi;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.session.b_2;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.e_2;
import com.bumptech.glide.f_2;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** Main screen: top bar, tab pages, bottom navigation, config prompts and network state. */
public class MainActivity extends Activity {
    /**
     * Tab shown on a fresh start, and the fallback when the saved state has no "tab" entry.
     */
    public static final int DEFAULT_TAB = 0;
    /**
     * Size passed to ViewFactory.iconButton for all three top-bar buttons.
     */
    private static final int BTN_DIM = 42;

    // Navigation actions
    private static final int GOTO_MY_LIST = 2;
    /**
     * Codes given to NavClickListener; the logo, the downloads button and the maintenance buttons
     * pass literal codes instead.
     */
    private static final int GOTO_SEARCH = 3;
    private static final int GOTO_DOWNLOADS = 4;

    // ── views ──
    public FrameLayout root;
    /**
     * Holds every built tab page; it is root's first child, so the bars added later draw over it.
     */
    public FrameLayout pages;
    /**
     * Solid top-bar background whose alpha updateTopBarFade sets; the gradient tagged "fade" gets
     * the complementary alpha.
     */
    public View fade;
    public LinearLayout topBar, bottomNav;
    public TextView offlineBanner;
    /**
     * Non-null only while the maintenance overlay is attached; applyConfig uses this to decide
     * whether to build the overlay or remove it.
     */
    public LinearLayout maintenanceView;

    // tab pages (lazily built, kept)
    public final View[] tabs = new View[5];
    /**
     * Six nav items but only five pages: selectTab ignores indices above 4, so the item at index 5
     * has no page.
     */
    public final LinearLayout[] tabItems = new LinearLayout[6];
    /**
     * Set by buildTab the first time the home page is built and null until then, which
     * updateTopBarFade and applyTopInset both check.
     */
    public HomeFeed homeFeed;
    public LiveTvPanel liveTvPanel;
    /**
     * Stays -1 until the first successful selectTab; onSaveInstanceState stores it under "tab".
     */
    public int selectedTab = -1;
    /**
     * Time of the last back press on Home, compared against a two-second window in onBackPressed.
     */
    public long lastBackPress;

    /**
     * The one dialog this screen tracks: showPromos and onResume skip new prompts while it is
     * showing, and onDestroy dismisses it.
     */
    public Dialog dialog;
    public JSONObject config;
    /**
     * Time of the last loadConfig call, which onResume uses to decide whether the config is stale.
     */
    public long lastConfigLoad;
    /**
     * Set back to null if registering the callback throws, so onDestroy only unregisters a
     * callback that was registered.
     */
    public NetworkWatcher networkWatcher;
    /**
     * Entry this activity adds to RemoteConfig.listeners; onDestroy removes this same instance.
     */
    public final ActivityHolder holder = new ActivityHolder(this);
    /**
     * Read by applyConfig to decide whether prompts show now or are deferred.
     */
    public boolean resumed;
    public JSONObject pendingInstall;    // update to install once installing unknown apps is allowed
    public boolean installPending;
    public JSONObject pendingConfig;     // config whose prompts wait until the activity is resumed
    public JSONObject requiredUpdate;    // forced update, shown again on every resume
    public boolean offline;              // true while there is no network
    public String lastAnnouncementId;    // last announcement shown this session
    public boolean startupDone;          // deferred prompts and the notification ask ran once

    // system bar insets, set by the WindowInsets listener
    public int leftInset, rightInset;
    public int topInset, bottomInset;
    // top bar height with the status inset, and the space the bottom dock takes
    public int toolbarHeight, bottomSpace;

    /**
     * Builds the view tree, then restores the tab, routes any deep link, starts the config load
     * and begins watching the network. The tab is selected before handleIntent runs, so a deep
     * link can replace the restored tab.
     */
    @SuppressWarnings("deprecation")
    @Override public final void onCreate(Bundle saved) {
        super.onCreate(saved);
        Window w = getWindow();
        w.setStatusBarColor(Color.TRANSPARENT);
        w.setNavigationBarColor(0xFF090B10);
        // Lets content draw behind the status and navigation bars; the insets listener later pads
        // the pages to make up for this.
        w.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        // First value of config, which telegramUrl reads; the forced loadConfig call comes later
        // in this method.
        config = e_2.d(this);
        StreamApi.refreshLiveChannelsThrottled();

        root = new FrameLayout(this);
        root.setBackgroundColor(0xFF090B10);
        pages = new FrameLayout(this);
        root.addView(pages, new FrameLayout.LayoutParams(-1, -1));

        // top bar: a solid background that fades into a gradient
        FrameLayout fadeWrap = new FrameLayout(this);
        // fadeWrap stacks three layers: the solid fade view at the bottom, the gradient above it,
        // and the top bar on top.
        fade = new View(this); fade.setBackgroundColor(0xFF090B10);
        fadeWrap.addView(fade, new FrameLayout.LayoutParams(-1, -1));
        // gradient shown as the solid background fades out (see updateTopBarFade)
        View vignette = new View(this);
        // updateTopBarFade finds this view by this tag through the top bar's parent, so the tag
        // and the fade must stay in step.
        vignette.setTag("fade");
        vignette.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, new int[]{ 0xB3090B10, 0x00090B10 }));
        fadeWrap.addView(vignette, new FrameLayout.LayoutParams(-1, -1));
        topBar = ViewFactory.createRow(this);
        topBar.setPadding(ViewFactory.dp(this, 16), 0, ViewFactory.dp(this, 8), 0);

        TextView logo = new TextView(this);
        SpannableString ls = new SpannableString("BRAVOZA");
        // Colors characters 4 through 9 of the ten-character text in the accent color; the rest
        // use the text color set on the next line.
        ls.setSpan(new ForegroundColorSpan(0xFFF6B83C), 4, 10, 0);
        logo.setText(ls); logo.setTextColor(0xFFECEEF4); logo.setTypeface(App.displayFont);
        logo.setTextSize(30); logo.setLetterSpacing(0.025f); logo.setIncludeFontPadding(false);
        logo.setOnClickListener(new NavClickListener(this, 0));
        topBar.addView(logo, new LinearLayout.LayoutParams(-2, -2));

        // A zero-width view with weight 1 takes the spare space and pushes the three buttons to
        // the right edge.
        topBar.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        View downloads = ViewFactory.iconButton(this, R.drawable.ic_download, 0xFFECEEF4, 0, BTN_DIM, 23);
        downloads.setOnClickListener(new NavClickListener(this, 1));
        downloads.setContentDescription("Downloads");
        topBar.addView(downloads);
        View myList = ViewFactory.iconButton(this, R.drawable.ic_bookmark, 0xFFECEEF4, 0, BTN_DIM, 22);
        myList.setOnClickListener(new NavClickListener(this, GOTO_MY_LIST));
        myList.setContentDescription("My List");
        topBar.addView(myList);
        View search = ViewFactory.iconButton(this, R.drawable.ic_search, 0xFFECEEF4, 0, BTN_DIM, 23);
        search.setOnClickListener(new NavClickListener(this, GOTO_SEARCH));
        search.setContentDescription("Search");
        topBar.addView(search);

        fadeWrap.addView(topBar, new FrameLayout.LayoutParams(-1, -1));
        // The top area has a fixed height of 56 and is pinned to the top of root.
        root.addView(fadeWrap, new FrameLayout.LayoutParams(-1, ViewFactory.dp(this, 56), Gravity.TOP));

        // slim offline notice, shown while there is no network
        offlineBanner = ViewFactory.createText(this, 13, 0xFFECEEF4, App.semiBoldFont);
        offlineBanner.setText("You're offline. Tap to watch your downloads.");
        offlineBanner.setOnClickListener(new NavClickListener(this, GOTO_DOWNLOADS));
        offlineBanner.setGravity(Gravity.CENTER);
        offlineBanner.setBackground(ViewFactory.roundedBackground(ViewFactory.dp(this, 99), 0xF2262B3A));
        offlineBanner.setPadding(ViewFactory.dp(this, 16), ViewFactory.dp(this, 9),
                ViewFactory.dp(this, 16), ViewFactory.dp(this, 9));
        // Starts hidden; later in onCreate its visibility is set from the current connection, but
        // only if a ConnectivityManager is available.
        offlineBanner.setVisibility(View.GONE);
        root.addView(offlineBanner, new FrameLayout.LayoutParams(-2, -2,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));

        // bottom navigation with a divider above it
        bottomNav = ViewFactory.createRow(this);
        bottomNav.setBackgroundColor(0xFF090B10);
        View bnDiv = new View(this); bnDiv.setBackgroundColor(0x1AFFFFFF);
        // Labels and icons are parallel arrays, and the loop index i is also the tab index given
        // to MenuClickListener.
        String[] labels = {"Home", "Movies", "Series", "Anime", "Live TV", "More"};
        int[] icons = {R.drawable.ic_nav_home, R.drawable.ic_nav_movie,
                R.drawable.ic_nav_tv, R.drawable.ic_nav_anime,
                R.drawable.ic_nav_live, R.drawable.ic_nav_more};
        for (int i = 0; i < labels.length; i++) {
            LinearLayout item = ViewFactory.createColumn(this);
            item.setGravity(Gravity.CENTER);
            FrameLayout markWrap = new FrameLayout(this);
            // The tags "mark", "icon" and "label" are how selectTab finds these children to
            // restyle them; renaming a tag breaks the highlight.
            View mark = new View(this); mark.setTag("mark");
            mark.setBackground(ViewFactory.roundedBackground(ViewFactory.dp(this, 2), 0xFFF6B83C));
            markWrap.addView(mark, new FrameLayout.LayoutParams(ViewFactory.dp(this, 30),
                    ViewFactory.dp(this, 3), Gravity.CENTER_HORIZONTAL));
            item.addView(markWrap, new LinearLayout.LayoutParams(-1, ViewFactory.dp(this, 3)));
            ImageView ic = new ImageView(this); ic.setTag("icon");
            ic.setImageResource(icons[i]);
            item.addView(ic, ViewFactory.params(ViewFactory.dp(this, 24), ViewFactory.dp(this, 24),
                    0, ViewFactory.dp(this, 8), 0, 0));
            TextView tv = ViewFactory.createSmallText(this, 11.5f, 0xFF8F96A9, App.semiBoldFont);
            tv.setTag("label");
            tv.setText(labels[i]);
            item.addView(tv, ViewFactory.params(-2, -2, 0, ViewFactory.dp(this, 4), 0, ViewFactory.dp(this, 8)));
            item.setBackground(ViewFactory.rippleBackground(null, 0x1AFFFFFF));
            item.setOnClickListener(new MenuClickListener(i, 1, this));
            bottomNav.addView(item, new LinearLayout.LayoutParams(0, -2, 1));
            // Kept so selectTab can highlight the item that matches the selected page.
            tabItems[i] = item;
        }

        // dock: divider + nav row, pinned to the bottom
        LinearLayout dock = ViewFactory.createColumn(this);
        dock.setBackgroundColor(0xFF090B10);
        dock.addView(bnDiv, new LinearLayout.LayoutParams(-1, 1));
        dock.addView(bottomNav, new LinearLayout.LayoutParams(-1, -2));
        // A clickable dock takes the touches that land on it, so they do not reach the page
        // underneath.
        dock.setClickable(true);
        root.addView(dock, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));

        setContentView(root);

        // system bar insets drive the page padding
        root.setOnApplyWindowInsetsListener(new ActivityInsetsListener(this, 0));
        // A saved "tab" value restores the last page, and with no saved state DEFAULT_TAB is used;
        // a saved -1 fails selectTab's range check and selects nothing.
        selectTab(saved != null ? saved.getInt("tab", DEFAULT_TAB) : DEFAULT_TAB);
        handleIntent(getIntent());   // deep link that started the activity
        // Forces a load however recent the last one was, and stamps lastConfigLoad for onResume.
        loadConfig(true);
        // register this activity for app-wide events
        synchronized (RemoteConfig.class) {
            // Locking on RemoteConfig.class here and in onDestroy keeps the add and the remove
            // from racing, and the contains check stops a duplicate entry.
            if (!RemoteConfig.listeners.contains(holder)) RemoteConfig.listeners.add(holder);
        }
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a ConnectivityManager the banner stays hidden and offline stays false.
        if (cm != null) {
            boolean hasNet = e_2.q(this);
            offlineBanner.setVisibility(hasNet ? View.GONE : View.VISIBLE);
            offline = !hasNet;
            networkWatcher = new NetworkWatcher(this, 1);
            try { cm.registerDefaultNetworkCallback(networkWatcher); }
            catch (Exception e) { networkWatcher = null; }
        }
        SearchIndex.loadIndex();
        // delayed background task, off the startup path
        getWindow().getDecorView().postDelayed(new MainActivityAction(this, 12), 4000L);
    }

    /**
     * Undoes what onCreate registered (the listener entry, the network callback and any open
     * dialog) before calling super.
     */
    @Override public final void onDestroy() {
        synchronized (RemoteConfig.class) {
            RemoteConfig.listeners.remove(holder);
        }
        // Any failure while unregistering is ignored, so teardown always reaches super.onDestroy.
        if (networkWatcher != null) try {
            ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE))
                    .unregisterNetworkCallback(networkWatcher);
        } catch (Exception ignored) { }
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        super.onDestroy();
    }

    @Override public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent); // already running: route the deep link straight in
    }

    // Deep links: /movie|series|tv/{id} (optionally under /watch/) open details,
    // known paths switch tabs, and other links go to b_2.l unless e_2.n accepts the host.
    public final void handleIntent(Intent intent) {
        // A null intent, or an intent with no data, does nothing.
        Uri u = intent == null ? null : intent.getData();
        if (u == null) return;
        // A missing path becomes an empty string, which matches no path rule and falls through to
        // the host check.
        String p = u.getPath() == null ? "" : u.getPath();
        // The id pattern is tried before the prefix rules, so "/series/42" opens details while a
        // bare "/series" only switches tabs; the ^ anchor limits matches to the start of the path.
        Matcher m = Pattern
                .compile("^/(?:watch/)?(movie|series|tv)/(\\d+)").matcher(p);
        if (m.find()) {
            // only "movie" stays a movie; series and tv both open as tv
            MediaItem item = new MediaItem();
            item.mediaType = m.group(1).equals("movie") ? "movie" : "tv";
            item.id = Integer.parseInt(m.group(2));
            b_2.u(this, item);
        } else if (p.startsWith("/live-tv") || p.startsWith("/watch/live")) {
            selectTab(4); // Live TV tab
        } else if (p.startsWith("/discover")) {
            // Discover opens tab 1, the first BrowseSection page.
            selectTab(1);
        } else if (p.startsWith("/series")) {
            selectTab(2);
        } else if (p.startsWith("/anime")) {
            selectTab(3);
        } else if (!e_2.n(this, u.getHost())) {
            // Reached only when no path rule matched and e_2.n returns false for the host.
            b_2.l(this, u.toString());
        }
    }

    // On the home tab the bar background fades in with scrolling; elsewhere it is solid.
    public final void updateTopBarFade() {
        // Outside the home tab, or before homeFeed exists, alpha stays 1 and the bar is fully
        // solid.
        float a = 1f;
        if (selectedTab == 0 && homeFeed != null)
            a = Math.min(1f, Math.max(0f,
                    ((float) (homeFeed.lastPosition - ViewFactory.dp(this, 8))) / ViewFactory.dp(this, 64)));
        // Example with dp(this, 8) = 8 and dp(this, 64) = 64: lastPosition 40 gives (40-8)/64 =
        // 0.5, so both layers are half visible; lastPosition 0 clamps to 0 and only the gradient
        // shows; 72 or more clamps to 1.
        fade.setAlpha(a);
        ((View) topBar.getParent()).findViewWithTag("fade").setAlpha(1f - a);
    }

    // ============================================================
    // Config & network
    // ============================================================
    public final void loadConfig(final boolean force) {
        // Stamped before the worker starts, so onResume measures age from the request, not from
        // its result.
        lastConfigLoad = System.currentTimeMillis();
        App.runOnWorker(this, new MainActivityAction2(this, force), new MainCallback(this, 0));
    }

    /**
     * Refreshes home, finishes an update that was waiting on install permission, launches
     * DlService, and then either reloads stale config or shows a forced update again.
     */
    @Override public final void onResume() {
        super.onResume();
        if (homeFeed != null) {
            homeFeed.refreshRecent();
            homeFeed.recycler.postDelayed(new TaskDispatcher(homeFeed, 14), 50);
        }
        // Coming back after granting "install unknown apps": finish the pending update.
        if (installPending && (Build.VERSION.SDK_INT < 26
                || getPackageManager().canRequestPackageInstalls())) {
            // Cleared before startUpdate so a later resume does not start the same install a
            // second time.
            installPending = false;
            if (pendingInstall != null) UpdateUtilsKt.startUpdate(this, pendingInstall);
        }
        // 30 * 60_000 is 1,800,000 ms, thirty minutes: a config loaded 31 minutes ago is reloaded,
        // one loaded 10 minutes ago is not.
        long age = System.currentTimeMillis() - lastConfigLoad;
        DlService.launch(this);
        if (age > 30 * 60_000) loadConfig(true);
        else if (requiredUpdate != null) {
            // A forced update stored in requiredUpdate appears again on each resume, unless
            // another dialog is already showing.
            if (dialog == null || !dialog.isShowing()) showUpdateDialog(requiredUpdate);
        }
        StreamApi.refreshLiveChannelsThrottled();
    }

    /**
     * A non-empty "maintenance" string covers the screen with an overlay and stops there; an empty
     * or null one removes any overlay and lets prompts run. For example, "maintenance": null is
     * treated like an empty string.
     */
    public final void applyConfig(JSONObject c) {
        // maintenance mode
        String maint = c.isNull("maintenance") ? "" : c.optString("maintenance");
        if (maint.isEmpty()) {
            if (maintenanceView != null) {
                // The overlay was added to root through its ScrollView parent, so that parent is
                // what gets removed.
                root.removeView((View) maintenanceView.getParent());
                maintenanceView = null;
            }
        } else {
            if (maintenanceView == null) {
                ScrollView sv = new ScrollView(this);
                sv.setFillViewport(true); sv.setBackgroundColor(0xFF090B10);
                sv.setClickable(true); // swallow taps so the app isn't reachable
                maintenanceView = ViewFactory.createColumn(this);
                maintenanceView.setGravity(Gravity.CENTER);
                maintenanceView.setPadding(ViewFactory.dp(this, 28), ViewFactory.dp(this, 40),
                        ViewFactory.dp(this, 28), ViewFactory.dp(this, 40));
                sv.addView(maintenanceView, new FrameLayout.LayoutParams(-1, -1));
                // Added to root last, so it draws above the bars and the pages.
                root.addView(sv, new FrameLayout.LayoutParams(-1, -1));
            }
            // The contents are rebuilt on every call, so a changed message replaces the old one.
            maintenanceView.removeAllViews();
            ImageView logo = new ImageView(this);
            logo.setImageResource(R.drawable.logo_image_transparent);
            logo.setAdjustViewBounds(true);
            maintenanceView.addView(logo, new LinearLayout.LayoutParams(ViewFactory.dp(this, 180), -2));
            TextView t = ViewFactory.createTitle(this, "We'll be right back", 34);
            t.setGravity(Gravity.CENTER);
            maintenanceView.addView(t, ViewFactory.params(-2, -2, 0, ViewFactory.dp(this, 30), 0, 0));
            TextView msg = ViewFactory.createText(this, 15, 0xFF8F96A9, App.regularFont);
            msg.setText(maint); msg.setGravity(Gravity.CENTER); msg.setLineSpacing(ViewFactory.dp(this, 3), 1);
            maintenanceView.addView(msg, ViewFactory.params(-1, -2, 0, ViewFactory.dp(this, 10), 0, 0));
            View retry = ViewFactory.createButton(this, "Check again", R.drawable.ic_refresh, true);
            // The retry button sends action 5 through NavClickListener, and the second button
            // below sends action 6.
            retry.setOnClickListener(new NavClickListener(this, 5));
            maintenanceView.addView(retry, ViewFactory.params(-1, ViewFactory.dp(this, 48), 0, ViewFactory.dp(this, 26), 0, 0));
            View tg = ViewFactory.createButton(this, "Join our Telegram", R.drawable.ic_telegram, false);
            tg.setOnClickListener(new NavClickListener(this, 6));
            maintenanceView.addView(tg, ViewFactory.params(-1, ViewFactory.dp(this, 48), 0, ViewFactory.dp(this, 10), 0, 0));
        }
        if (!maint.isEmpty()) return;
        // prompts: shown once the activity is resumed, otherwise deferred
        if (!resumed) {
            // Kept for the delayed action posted next, which runs after 1800 ms.
            pendingConfig = c;
            root.postDelayed(new MainActivityAction(this, 10), 1800);
        } else {
            showPromos(c);
        }
    }

    /**
     * The update prompt wins: when it shows, the announcement is not reached on this call. Nothing
     * is shown while the activity is finishing or while another dialog is up.
     */
    public final void showPromos(JSONObject c) {
        if (isFinishing() || (dialog != null && dialog.isShowing())) return;
        final JSONObject update = c.optJSONObject("update");
        // The preferences file "cm" keeps update_seen, update_later, seen_ann and the notified_
        // keys across launches.
        SharedPreferences prefs = getSharedPreferences("cm", Context.MODE_PRIVATE);
        // 18 is the installed version code
        if (update != null && update.optInt("versionCode") > 18
                && (update.optBoolean("force") || RemoteConfig.minVersion > 18
                    || System.currentTimeMillis() - prefs.getLong("update_later", 0) > 86_400_000
                    || prefs.getInt("update_seen", 0) != update.optInt("versionCode"))) {
            // Example: versionCode 20, not forced, update_seen already 20 and update_later set two
            // hours ago gives no prompt; after 25 hours the 86,400,000 ms (one day) check passes.
            // If update_later was never written it reads as 0, so that check always passes.
            prefs.edit().putInt("update_seen", update.optInt("versionCode"))
                    .putInt("notified_update", update.optInt("versionCode")).apply();
            showUpdateDialog(update);
            return;   // update first
        }
        final JSONObject ann = c.optJSONObject("announcement");
        if (ann == null) return;
        String aid = ann.optString("id");
        // announcements flagged "once" are shown only once
        if (ann.optBoolean("once") && aid.equals(prefs.getString("seen_ann", ""))) return;
        if (aid.equals(lastAnnouncementId)) return; // already shown this session
        lastAnnouncementId = aid;
        // seen_ann is written for every announcement shown, but only announcements flagged "once"
        // check it.
        prefs.edit().putString("seen_ann", aid).putString("notified_ann", aid).apply();
        String title = ann.optString("title");
        String button = ann.optString("buttonLabel");
        String link = ann.optString("link");
        // With no link the single button only closes; with a link it runs TaskRunner with that
        // link, and a separate Close button is added.
        com.bumptech.glide.manager.g_2 pb = link.isEmpty()
                ? new com.bumptech.glide.manager.g_2(button.isEmpty() ? "OK" : button, true, null)
                : new com.bumptech.glide.manager.g_2(button.isEmpty() ? "Open" : button, true,
                        new TaskRunner(this, link, 15));
        // Missing title and button labels fall back to fixed defaults.
        dialog = f_2.p(this, "Announcement", title.isEmpty() ? "BravoZa" : title,
                ann.optString("message"), true, pb,
                link.isEmpty() ? null : new com.bumptech.glide.manager.g_2("Close", false, null));
        dialog.show();
    }

    /**
     * An update is forced by its own flag or by RemoteConfig.minVersion above 18. A forced update
     * is kept in requiredUpdate for onResume and gets no Later button; otherwise requiredUpdate is
     * cleared.
     */
    public final void showUpdateDialog(final JSONObject upd) {
        boolean force = upd.optBoolean("force") || RemoteConfig.minVersion > 18;
        requiredUpdate = force ? upd : null; // shown again on every resume
        String notes = upd.optString("notes");
        if (notes.isEmpty()) notes = "A new version of BravoZa is ready, with fixes and improvements.";
        // A forced update adds one more line after the notes or after the default text.
        if (force) notes += "\n\nThis update is required to keep watching.";
        com.bumptech.glide.manager.g_2 pb = new com.bumptech.glide.manager.g_2("Update now", true,
                new TaskRunner(this, upd, 14));
        // !force goes in the fifth argument, the same slot that showPromos fills with true.
        dialog = f_2.p(this, "Update available", "BravoZa " + upd.optString("versionName"),
                notes, !force, pb,
                force ? null : new com.bumptech.glide.manager.g_2("Later", false,
                        new MainActivityAction(this, 1)));
        dialog.show();
    }

    /** Rebuilds the home rows and starts their loads again. */
    public final void reload() {
        homeFeed.loadRows();
    }

    /** A Telegram share link for the site, opened by the More menu's Share entry. */
    public final String shareText() {
        return "https://t.me/share/url?url=" + Uri.encode(e_2.w(this))
                + "&text=" + Uri.encode("Movies, web series and live TV on BravoZa");
    }

    public final String telegramUrl() {
        String tg = config == null ? "" : config.optString("telegram");
        return tg.startsWith("https://") ? tg : "https://t.me/+ExampleInviteLink";
    }

    // ============================================================
    // navigation
    // ============================================================
    public final void selectTab(int index) {
        // 10 is handled before the range check and opens MyListActivity instead of a page; 5 and
        // anything else outside 0..4 is ignored.
        if (index == 10) { // My List opens its own screen
            startActivity(new Intent(this, MyListActivity.class));
            return;
        }
        if (index < 0 || index > 4) return;

        View page = tabs[index];
        // Pages are built on the first visit and kept; later visits only change visibility.
        if (page == null) {
            page = buildTab(index);
            tabs[index] = page;
            pages.addView(page, new FrameLayout.LayoutParams(-1, -1));
            // Called after buildTab, so homeFeed is already set when applyTopInset checks whether
            // the page is the home list.
            applyTopInset(page);
        }
        for (View t : tabs) if (t != null) t.setVisibility(t == page ? View.VISIBLE : View.GONE);
        selectedTab = index;
        // ready and loading together stop the channel fetch from starting twice or running again
        // after it has succeeded.
        if (index == 4 && liveTvPanel != null && !liveTvPanel.ready && !liveTvPanel.loading) {
            liveTvPanel.loading = true;
            liveTvPanel.adapter.statusText = "Loading channels…";
            liveTvPanel.adapter.notifyDataSetChanged();
            App.runOnWorker(liveTvPanel.activity,
                    new GenericHandler(9), new ChannelListCallback(liveTvPanel, 0));
        }

        // Loops over all six items; the item at index 5 is never highlighted, because index never
        // reaches 5 here.
        for (int i = 0; i < tabItems.length; i++) {
            boolean sel = i == index;
            tabItems[i].findViewWithTag("mark").setVisibility(sel ? View.VISIBLE : View.INVISIBLE);
            ((ImageView) tabItems[i].findViewWithTag("icon"))
                    .setImageTintList(ColorStateList.valueOf(sel ? 0xFFF6B83C : 0xFF8F96A9));
            ((TextView) tabItems[i].findViewWithTag("label"))
                    .setTextColor(sel ? 0xFFF6B83C : 0xFF8F96A9);
        }
        // Switching tabs changes whether the scroll-based fade applies.
        updateTopBarFade();
    }

    // The home list gets no top padding; other pages start below the top bar.
    // All pages end above the bottom nav.
    public final void applyTopInset(View page) {
        // Home's list scrolls under the top bar, which updateTopBarFade makes see-through there;
        // every page gets 8 extra beyond the bottom inset.
        boolean home = homeFeed != null
                && (page == homeFeed.recycler);
        page.setPadding(page.getPaddingLeft(),
                home ? 0 : topInset,
                page.getPaddingRight(), bottomInset + ViewFactory.dp(this, 8));
    }

    /**
     * Indices 1 to 3 map to BrowseSection 0 to 2; index 0 and any other value fall to default and
     * build the home feed.
     */
    private View buildTab(int index) {
        switch (index) {
            case 1: return new BrowseSection(this, 0).list;
            case 2: return new BrowseSection(this, 1).list;
            case 3: return new BrowseSection(this, 2).list;
            case 4: {
                // Stored so selectTab can start the channel load when tab 4 is shown.
                liveTvPanel = new LiveTvPanel(this);
                return liveTvPanel.channelList;
            }
            default: {
                homeFeed = new HomeFeed(this, this);
                // Assigned before the list is returned, so the navigator is set before the page is
                // first shown.
                homeFeed.navigator = new MainActivityAction(this, 0);
                return homeFeed.recycler;
            }
        }
    }

    // ============================================================
    // helpers
    // ============================================================

    @Override public final void onBackPressed() {
        // other tabs go back to Home; on Home a second press within 2s exits
        if (selectedTab != 0) { selectTab(0); return; }
        // Example: presses at 0 ms and 1500 ms exit; presses at 0 ms and 2500 ms do not, and the
        // second one only resets the timer and shows the toast again.
        long now = System.currentTimeMillis();
        if (now - lastBackPress < 2000) { super.onBackPressed(); }
        else {
            lastBackPress = now;
            Toast.makeText(this, "Press back again to exit", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Pairs with the "tab" value read back in onCreate.
     */
    @Override public final void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putInt("tab", selectedTab);
    }

}
