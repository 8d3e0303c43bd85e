/*
 * Builds and refreshes a detail screen for one movie or TV item. onCreate parses the "item" intent
 * extra, builds a backdrop header with a body column pulled up over it, shows a loading
 * placeholder and hands work to DetailLoadCallback through App.runOnWorker. Once details is set,
 * showDetails rebuilds the body from item and details; for shows it adds season tabs and an
 * episode list, which load through EpisodeListCallback for the current season. Between onResume
 * and onPause the activity sits in DownloadIndex.listeners, and onComplete re-reads download state
 * for the movie button, every badge in episodeBadges and the season-download button. onRestart
 * rebuilds the body and restores the scroll offset.
 */
package online.bravoza.app;

import app.task.ScrollRestoreTask;
import app.task.TaskRunner;

import storage.LibraryStore;

import app.updater.ViewFactory;

import app.core.ToolbarActivity;
import app.core.DetailActionListener;
import app.core.PrefetchTask;
import app.core.ActionClickListener2;
import app.core.EpisodeListCallback;
import app.core.DetailScrollListener;
import app.core.DetailLoadCallback;
import app.core.ShowClickListener;
import app.core.DelayedTrackingRunnable;
import app.core.PosterLoadTarget;
import app.core.MediaItem;
import app.core.SegmentCallback;
import app.core.DownloadItem;
import app.core.DownloadIndex;
import app.core.DownloadProgress;
import app.core.ResultsAdapter2;
import app.core.GridLayouts;
import app.core.DetailModel;
import app.core.TrackInfo;
import app.core.ServerInfo;
import app.core.CountedLabel;
import app.core.ApiClient;
import app.core.SpinnerView;
import app.core.EpisodeRef;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RotateDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Implements SegmentCallback so it can be added to DownloadIndex.listeners, whose notifications
 * land in onComplete.
 */
public class DetailActivity extends ToolbarActivity implements SegmentCallback {

    public MediaItem item;
    /**
     * Stays null until loaded; onComplete, onRestart and onResume test it before touching views
     * that only showDetails creates.
     */
    public DetailModel details;

    public ScrollView scrollView;
    public LinearLayout content, body;
    public FrameLayout header;
    public ImageView backdrop;
    /**
     * Header height is 78% of the screen width, rounded; on a 1080 px wide screen that is 842 px.
     */
    public int headerHeight;

    public HorizontalScrollView seasonTabs;
    public LinearLayout myListButton;

    public LinearLayout downloadButton;
    public volatile boolean loading;

    @Override
    public final void onComplete() {
        if (isFinishing() || details == null) return;
        updateDownloadButton();
        for (Map.Entry<Integer, FrameLayout> en : episodeBadges.entrySet()) {
            updateEpisodeBadge(en.getKey(), en.getValue());
        }
        updateSeasonDownload();
    }

    /**
     * Null unless a show with seasons has been laid out; updateSeasonDownload and loadEpisodes
     * check for null.
     */
    public TextView downloadSeasonButton;

    /**
     * Season number currently shown, starting at 1; badges, missingEpisodes, the tab highlight and
     * episode loading all read it.
     */
    public int season = 1;
    public LinearLayout episodeList;
    /**
     * Episode number to its badge container, refreshed by onComplete. It is cleared in
     * loadEpisodes, so only the shown season's badges are kept.
     */
    public final HashMap<Integer, FrameLayout> episodeBadges = new HashMap<>();
    /**
     * Replaced with a new list by loadEpisodes rather than cleared; missingEpisodes reads whatever
     * list is current.
     */
    public List<TrackInfo> episodes = new ArrayList<>();

    /**
     * Needs details to be non-null. Every call starts by emptying body, so it can run again
     * (onRestart does so) without duplicating views; the button fields are reassigned on each
     * pass.
     */
    public final void showDetails() {
        body.removeAllViews();

        boolean tv = item.isTv();

        TextView title = ViewFactory.heading(this, item.title, 44);
        title.setSingleLine(false);
        title.setMaxLines(3);
        title.setLineSpacing(0, 0.9f);
        // Show the logo image when there is one; the plain title is the fallback.
        if (!details.logoPath.isEmpty()) {
            FrameLayout posterWrap = new FrameLayout(this);
            final ImageView logo = new ImageView(this);
            logo.setScaleType(ImageView.ScaleType.FIT_START);
            logo.setContentDescription(item.title);
            posterWrap.addView(logo, new FrameLayout.LayoutParams(-1, -1));
            int targetH = ViewFactory.dp(this, 84);
            // Logo box is 68% of the screen width by 84 dp; on a 1080 px screen the width is 734
            // px.
            body.addView(posterWrap, new LinearLayout.LayoutParams(Math.round(getResources().getDisplayMetrics().widthPixels * 0.68f), targetH));
            final String posterPath = details.logoPath;
            // In this branch the title view is never added to body; it is passed to
            // PosterLoadTarget along with the logo view and its wrapper.
            Glide.with(getApplicationContext()).asBitmap().load(ApiClient.buildImageUrl("w500", details.logoPath)).into(new PosterLoadTarget(this, posterPath, logo, posterWrap, title));
        } else {
            body.addView(title);
        }

        // Meta
        LinearLayout meta = ViewFactory.row(this);
        if (item.rating > 0) {
            TextView star = ViewFactory.label(this, 14, -608196, App.semiBoldFont);
            // Locale.ROOT keeps a dot as the decimal mark on every device; a rating of 7.46 shows
            // as "★ 7.5".
            star.setText("★ " + String.format(Locale.ROOT, "%.1f", item.rating));
            meta.addView(star, ViewFactory.params(-2,-2, 0,0,ViewFactory.dp(this, 12.0F), 0));
        }
        // Only known facts are collected, so missing values leave no empty gaps between the
        // separators; a show might read "2019  ·  3 seasons".
        ArrayList<String> parts = new ArrayList<>();
        if (item.year > 0) parts.add(String.valueOf(item.year));
        if (!tv && details.runtime > 0) parts.add(ViewFactory.formatRuntime(details.runtime));
        // Singular for exactly one season: 1 gives "1 season", 3 gives "3 seasons".
        if (tv && !details.seasons.isEmpty()) parts.add(details.seasons.size() + (details.seasons.size() == 1 ? " season" : " seasons"));
        if (!item.language.isEmpty()) parts.add(ViewFactory.languageName(item.language));
        TextView metaT = ViewFactory.label(this, 14, -638783756, App.mediumFont);
        metaT.setText(TextUtils.join("  ·  ", parts));
        meta.addView(metaT);
        if (!details.certification.isEmpty()) {
            TextView cert = ViewFactory.label(this, 11, -638783756, App.semiBoldFont);
            cert.setText(details.certification);
            cert.setBackground(ViewFactory.outline(ViewFactory.dp(this, 4.0F), android.graphics.Color.TRANSPARENT, ViewFactory.dp(this, 1.0F), 0x66ffffff));
            cert.setPadding(ViewFactory.dp(this, 6.0F), ViewFactory.dp(this, 2.0F), ViewFactory.dp(this, 6.0F), ViewFactory.dp(this, 2.0F));
            meta.addView(cert, ViewFactory.params(-2,-2, ViewFactory.dp(this, 12.0F), 0, 0,0));
        }
        body.addView(meta, ViewFactory.params(-1,-2, 0, ViewFactory.dp(this, 14.0F), 0,0));

        if (!details.genres.isEmpty()) {
            TextView gl = ViewFactory.label(this, 13, -7366999, App.regularFont);
            gl.setText(TextUtils.join(" · ", details.genres));
            body.addView(gl, ViewFactory.params(-1,-2, 0, ViewFactory.dp(this, 8.0F), 0,0));
        }

        // Actions
        DownloadProgress p = LibraryStore.findProgress(item);
        // Movies that are upcoming, and upcoming shows with no season list, get the coming-soon
        // block; an upcoming show that already lists seasons still gets a watch button.
        if (item.isUpcoming() && ((!tv) || details.seasons.isEmpty())) {
            TextView cs = ViewFactory.label(this, 14, -16184560, App.boldFont);
            cs.setText("COMING SOON");
            cs.setLetterSpacing(0.08f);
            cs.setGravity(Gravity.CENTER);
            cs.setBackground(ViewFactory.rounded(ViewFactory.dp(this, 10.0F), -419430401));
            body.addView(cs, ViewFactory.params(-1, ViewFactory.dp(this, 50.0F), 0, ViewFactory.dp(this, 20.0F), 0,0));
            TextView note = ViewFactory.paragraph(this, 13, -7366999, App.regularFont);
            // Plain string comparison against MediaItem.today(): a release date on or before today
            // gives the "not streaming yet" note, an empty date gives "not announced", and a later
            // date is quoted in the text.
            String msg = !item.releaseDate.isEmpty() && item.releaseDate.compareTo(MediaItem.today()) <= 0
                ? "Not streaming on any server yet (it may still be only in cinemas). It will play here by itself as soon as a real copy appears."
                : (item.releaseDate.isEmpty() ? "Release date not announced yet." : "Releases on " + item.releaseDate + ". It will play here as soon as it's out.");
            note.setText(msg);
            body.addView(note, ViewFactory.params(-1,-2, 0, ViewFactory.dp(this, 8.0F), 0,0));
        } else {
            String resumeLabel = "Watch now";
            int watchS = 1, watchE = 1;
            // Resume is offered only past 30,000 ms. The movie label rounds down to whole minutes
            // with a floor of 1: duration 6,000,000 and position 4,500,000 leave 25 min, and
            // 20,000 ms left still shows 1 min.
            if (p != null && p.bytesDone > 30000) {
                // Stored season and episode are clamped to at least 1 so the watch target never
                // points at episode 0.
                watchS = Math.max(1, p.tmdbId); watchE = Math.max(1, p.episodeNumber);
                resumeLabel = tv ? "Resume S" + watchS + " E" + watchE
                    : "Resume · " + Math.max(1, (p.totalBytes - p.bytesDone) / 60000) + " min left";
            }
            View watch = ViewFactory.button(this, resumeLabel, R.drawable.ic_play, true);
            final boolean watchTv = tv;
            final int ws = watchS, we = watchE;
            watch.setOnClickListener(new ShowClickListener(this, ws, we));
            body.addView(watch, ViewFactory.params(-1, ViewFactory.dp(this, 50.0F), 0, ViewFactory.dp(this, 20.0F), 0,0));
            // The same season and episode the click listener uses are handed to a runnable that
            // fires 1000 ms later.
            watch.postDelayed(new DelayedTrackingRunnable(this, watchTv, ws, we), 1000);
            // Resume position handed to the delayed tasks; 0 when there is nothing worth resuming.
            long hintPos = 0;
            // A hint is passed only when there is more than 30 s watched and more than 60 s still
            // to go, and for shows only if the stored episode is the one the button plays. With
            // duration 3,000,000 and position 2,960,000 the hint stays 0.
            if (p != null && p.bytesDone > 30000 && p.bytesDone < p.totalBytes - 60000 && (!watchTv || (p.tmdbId == ws && p.episodeNumber == we)))
                hintPos = p.bytesDone;
            // Two prefetch tasks with identical arguments are queued, at 4 s and 15 s.
            long[] hintDelays = new long[]{4000, 15000};
            for (long hintDelay : hintDelays) {
                watch.postDelayed(new PrefetchTask(this, watchTv, ws, we, hintPos, 1), hintDelay);
            }
            // Only movies get a single download button; shows get per-episode badges and the
            // season button instead.
            if (!tv) {
                downloadButton = ViewFactory.button(this, "Download", R.drawable.ic_download, false);
                downloadButton.setOnClickListener(new DetailActionListener(this, 6));
                body.addView(downloadButton, ViewFactory.params(-1, ViewFactory.dp(this, 46.0F), 0, ViewFactory.dp(this, 10.0F), 0,0));
                // Called at once so the label reflects any existing download before the first
                // listener notification.
                updateDownloadButton();
            }
        }
        LinearLayout row2 = ViewFactory.row(this);
        // "My List" favorite
        myListButton = ViewFactory.button(this, LibraryStore.isInMyList(item) ? "In My List" : "My List", LibraryStore.isInMyList(item) ? R.drawable.ic_check : R.drawable.ic_plus_add, false);
        myListButton.setOnClickListener(new DetailActionListener(this, 0));
        row2.addView(myListButton, new LinearLayout.LayoutParams(0, ViewFactory.dp(this, 46.0F), 1f));
        if (!details.trailerKey.isEmpty()) {
            View tr = ViewFactory.button(this, "Trailer", R.drawable.ic_youtube, false);
            tr.setOnClickListener(new DetailActionListener(this, 1));
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, ViewFactory.dp(this, 46.0F), 1f); tp.leftMargin = ViewFactory.dp(this, 10.0F);
            row2.addView(tr, tp);
        }
        View share = ViewFactory.iconButton(this, R.drawable.ic_send, -1249548, 0x26ffffff, 46, 20);
        share.setBackground(ViewFactory.ripple(ViewFactory.rounded(ViewFactory.dp(this, 10.0F), 0x26ffffff), 0x33ffffff));
        share.setOnClickListener(new DetailActionListener(this, 2));
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(ViewFactory.dp(this, 46.0F), ViewFactory.dp(this, 46.0F)); sp.leftMargin = ViewFactory.dp(this, 10.0F);
        row2.addView(share, sp);
        body.addView(row2, ViewFactory.params(-1,-2, 0, ViewFactory.dp(this, 10.0F), 0,0));

        // Tagline
        if (!details.tagline.isEmpty()) {
            TextView ta = ViewFactory.paragraph(this, 15, -1249548, App.mediumFont);
            ta.setText(details.tagline);
            body.addView(ta, ViewFactory.params(-1,-2, 0, ViewFactory.dp(this, 22.0F), 0,0));
        }
        // Overview
        if (!item.overview.isEmpty()) {
            TextView ov = ViewFactory.paragraph(this, 15, -773001484, App.createWeightedTypeface(getAssets(), 300));
            ov.setText(item.overview);
            ov.setLineSpacing(ViewFactory.dp(this, 4.0F), 1);
            // The overview sits 22 dp below the buttons, or 8 dp below a tagline when there is
            // one.
            body.addView(ov, ViewFactory.params(-1,-2, 0, ViewFactory.dp(this, details.tagline.isEmpty() ? 22.0F : 8.0F), 0,0));
        }

        // Credits rows
        ArrayList<String[]> credits = new ArrayList<>();
        if (!details.director.isEmpty()) credits.add(new String[]{"Director", details.director});
        if (!details.creators.isEmpty()) credits.add(new String[]{"Created by", TextUtils.join(", ", details.creators)});
        // At most three networks and four languages are listed.
        if (!details.networks.isEmpty()) credits.add(new String[]{"Network", TextUtils.join(", ", details.networks.subList(0, Math.min(3, details.networks.size())))});
        if (!details.languages.isEmpty()) credits.add(new String[]{"Languages", TextUtils.join(", ", details.languages.subList(0, Math.min(4, details.languages.size())))});
        if (!item.releaseDate.isEmpty()) credits.add(new String[]{tv ? "First aired" : "Released", item.releaseDate});
        for (String[] kv : credits) {
            LinearLayout r = ViewFactory.row(this); r.setGravity(Gravity.TOP);
            TextView k = ViewFactory.label(this, 13, -7366999, App.mediumFont); k.setText(kv[0]);
            r.addView(k, new LinearLayout.LayoutParams(ViewFactory.dp(this, 100.0F), -2));
            TextView v = ViewFactory.paragraph(this, 13, -1249548, App.regularFont); v.setText(kv[1]);
            r.addView(v, new LinearLayout.LayoutParams(0, -2, 1f));
            // Arrays compare by identity, so indexOf finds this exact row; only the first credit
            // row gets the larger 20 dp gap.
            body.addView(r, ViewFactory.params(-1,-2, 0, ViewFactory.dp(this, credits.indexOf(kv) == 0 ? 20.0F : 8.0F), 0,0));
        }

        // Episodes (tv)
        if (tv && !details.seasons.isEmpty()) {
            LinearLayout eh = ViewFactory.row(this); eh.setGravity(Gravity.CENTER_VERTICAL);
            eh.addView(ViewFactory.heading(this, "Episodes", 28), new LinearLayout.LayoutParams(0, -2, 1f));
            // Starts hidden; updateSeasonDownload reveals it once enough episodes are missing.
            downloadSeasonButton = ViewFactory.label(this, 13, -1249548, App.mediumFont);
            downloadSeasonButton.setText("Download season");
            downloadSeasonButton.setCompoundDrawablePadding(ViewFactory.dp(this, 6.0F));
            Drawable zd = getDrawable(R.drawable.ic_download).mutate(); zd.setTint(-608196);
            zd.setBounds(0,0, ViewFactory.dp(this, 16.0F), ViewFactory.dp(this, 16.0F)); downloadSeasonButton.setCompoundDrawables(zd,null,null,null);
            downloadSeasonButton.setPadding(ViewFactory.dp(this, 12.0F), ViewFactory.dp(this, 8.0F), ViewFactory.dp(this, 12.0F), ViewFactory.dp(this, 8.0F));
            downloadSeasonButton.setBackground(ViewFactory.ripple(ViewFactory.outline(ViewFactory.dp(this, 18.0F), 0, ViewFactory.dp(this, 1.0F), -14275782), 0x22FFFFFF));
            downloadSeasonButton.setVisibility(View.GONE);
            downloadSeasonButton.setOnClickListener(new DetailActionListener(this, 3));
            eh.addView(downloadSeasonButton);
            body.addView(eh, ViewFactory.params(-1,-2, 0, ViewFactory.dp(this, 30.0F), 0,0));
            seasonTabs = new HorizontalScrollView(this); seasonTabs.setHorizontalScrollBarEnabled(false); seasonTabs.setClipToPadding(false);
            seasonTabs.setPadding(ViewFactory.dp(this, 16.0F), 0, ViewFactory.dp(this, 8.0F), 0);
            LinearLayout sTabs = ViewFactory.row(this); seasonTabs.addView(sTabs);
            // The negative side margins cancel body's 16 dp side padding so the tabs scroll edge
            // to edge, while the padding set above keeps the first chip aligned with the text.
            body.addView(seasonTabs, ViewFactory.params(-1,-2, -ViewFactory.dp(this, 16.0F), ViewFactory.dp(this, 12.0F), -ViewFactory.dp(this, 16.0F),0));
            episodeList = ViewFactory.column(this);
            body.addView(episodeList, ViewFactory.params(-1,-2, 0, ViewFactory.dp(this, 14.0F), 0,0));
            // seasonTabs and episodeList must already be assigned, since buildSeasonTabs reads
            // seasonTabs' child row and loadEpisodes fills episodeList.
            buildSeasonTabs();
            loadEpisodes();
        }

        // Cast
        if (!details.cast.isEmpty()) {
            body.addView(ViewFactory.heading(this, "Cast", 28), ViewFactory.params(-1,-2, 0, ViewFactory.dp(this, 30.0F), 0,0));
            HorizontalScrollView cast = new HorizontalScrollView(this); cast.setHorizontalScrollBarEnabled(false); cast.setClipToPadding(false);
            LinearLayout cRow = ViewFactory.row(this); cRow.setGravity(Gravity.TOP); cast.addView(cRow);
            for (ServerInfo c : details.cast) {
                LinearLayout card = ViewFactory.column(this); card.setGravity(Gravity.CENTER_HORIZONTAL);
                FrameLayout avWrap = new FrameLayout(this);
                avWrap.setBackground(ViewFactory.rounded(ViewFactory.dp(this, 40.0F), -15131352));
                ViewFactory.clipRound(avWrap, ViewFactory.dp(this, 40.0F));
                // The first letter of the name sits under the image view as a placeholder; an
                // empty name shows nothing.
                TextView init = ViewFactory.paragraph(this, 22, -7366999, App.extraBoldFont); init.setText(c.name.isEmpty() ? "" : c.name.substring(0, 1));
                avWrap.addView(init, new FrameLayout.LayoutParams(-2,-2, Gravity.CENTER));
                final ImageView av = new ImageView(this); av.setScaleType(ImageView.ScaleType.CENTER_CROP);
                avWrap.addView(av, new FrameLayout.LayoutParams(-1,-1));
                ViewFactory.loadImage(av, ApiClient.buildImageUrl("w185", c.profilePath));
                card.addView(avWrap, new LinearLayout.LayoutParams(ViewFactory.dp(this, 80.0F), ViewFactory.dp(this, 80.0F)));
                TextView cn = ViewFactory.paragraph(this, 12.5f, -1249548, App.mediumFont); cn.setText(c.name); cn.setGravity(Gravity.CENTER); cn.setMaxLines(2); cn.setEllipsize(TextUtils.TruncateAt.END);
                card.addView(cn, ViewFactory.params(-1,-2, 0, ViewFactory.dp(this, 8.0F), 0,0));
                TextView ch = ViewFactory.paragraph(this, 11.5f, -7366999, App.regularFont); ch.setText(c.character); ch.setGravity(Gravity.CENTER); ch.setMaxLines(2); ch.setEllipsize(TextUtils.TruncateAt.END);
                card.addView(ch, ViewFactory.params(-1,-2, 0, ViewFactory.dp(this, 2.0F), 0,0));
                ViewFactory.pressable(card);
                card.setOnClickListener(new ActionClickListener2(this, c, 0));
                cRow.addView(card, ViewFactory.params(ViewFactory.dp(this, 92.0F), -2, 0, 0, ViewFactory.dp(this, 8.0F), 0));
            }
            cast.setPadding(ViewFactory.dp(this, 16.0F), 0, ViewFactory.dp(this, 8.0F), 0);
            body.addView(cast, ViewFactory.params(-1,-2, -ViewFactory.dp(this, 16.0F), ViewFactory.dp(this, 14.0F), -ViewFactory.dp(this, 16.0F),0));
        }

        // Similar
        if (details.similar.size() >= 3) {
            body.addView(ViewFactory.heading(this, "More like this", 28), ViewFactory.params(-1,-2, 0, ViewFactory.dp(this, 30.0F), 0,0));
            RecyclerView sim = GridLayouts.createRecyclerView(this);
            ResultsAdapter2 simA = new ResultsAdapter2(this); sim.setAdapter(simA);
            // The adapter is given details.similar itself as its list.
            simA.entries = details.similar; simA.notifyDataSetChanged();
            body.addView(sim, ViewFactory.params(-1,-2, -ViewFactory.dp(this, 16.0F), ViewFactory.dp(this, 12.0F), -ViewFactory.dp(this, 16.0F),0));
        }
    }

    @Override
    public final void onRestart() {
        super.onRestart();
        if (details != null) {
            final int scroll = scrollView.getScrollY();
            showDetails();
            scrollView.post(new ScrollRestoreTask(scroll, 1, this));
        }
    }

    public static final int NO_FLAGS = 0;

    @Override
    public final void onCreate(Bundle s0) {
        super.onCreate(s0);
        // Any failure while parsing the extra, including a missing one, finishes the activity and
        // returns before any view is built.
        try { item = MediaItem.fromCache(new JSONObject(getIntent().getStringExtra("item"))); } catch (Exception e) { finish(); return; }
        scrollView = new ScrollView(this); scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER); scrollView.setClipToPadding(false);
        content = ViewFactory.column(this); scrollView.addView(content);
        // Backdrop header
        headerHeight = Math.round(getResources().getDisplayMetrics().widthPixels * 0.78f);
        header = new FrameLayout(this); header.setBackgroundColor(-15657956);
        backdrop = new ImageView(this); backdrop.setScaleType(ImageView.ScaleType.CENTER_CROP);
        header.addView(backdrop, new FrameLayout.LayoutParams(-1,-1));
        View cinemaBars = new View(this);
        // The gradient runs bottom to top over the backdrop.
        cinemaBars.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{-16184560, -1727460592, 592656, 1711868688}));
        header.addView(cinemaBars, new FrameLayout.LayoutParams(-1,-1));
        content.addView(header, new LinearLayout.LayoutParams(-1, headerHeight));
        if (!item.backdropPath.isEmpty()) {
            ViewFactory.loadImage(backdrop, ApiClient.buildImageUrl("w780", item.backdropPath));
        }
        // Body
        body = ViewFactory.column(this); body.setPadding(ViewFactory.dp(this, 16.0F), 0, ViewFactory.dp(this, 16.0F), ViewFactory.dp(this, 24.0F));
        body.setClipToPadding(false);
        // The negative top margin pulls the body 90 dp up over the bottom of the header.
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1,-2); bp.topMargin = -ViewFactory.dp(this, 90.0F);
        content.addView(body, bp);
        setupToolbar(scrollView, item.title, true);
        scrollView.setOnScrollChangeListener(new DetailScrollListener(this));
        showLoading();
        // Two separate DetailLoadCallback instances are passed to App.runOnWorker.
        App.runOnWorker(this, new DetailLoadCallback(this), new DetailLoadCallback(this));
    }

    @Override
    public final void onResume() { super.onResume();
        CopyOnWriteArrayList<SegmentCallback> listeners = DownloadIndex.listeners;
        if (!listeners.contains(this)) listeners.add(this);
        onComplete();
        if (details != null && myListButton != null) { boolean fav = LibraryStore.isInMyList(item); ViewFactory.setButtonText(myListButton, fav ? "In My List" : "My List"); ViewFactory.setButtonIcon(myListButton, fav ? R.drawable.ic_check : R.drawable.ic_plus_add); }
    }
    /**
     * Unregistering on pause means no download callbacks reach a screen that is not in front.
     */
    @Override public final void onPause() { super.onPause(); DownloadIndex.listeners.remove(this); }

    /**
     * Movies are looked up with season 0 and episode 0. Labels follow the state: 4 downloaded with
     * size, 2 paused, 3 stopped, 0 waiting, anything else downloading. Progress 0.376 shows as
     * 38%.
     */
    public final void updateDownloadButton(){ if(downloadButton==null) return; DownloadItem di=DownloadIndex.findForRequest(this, item, 0, 0);
        String t; int ic=R.drawable.ic_download;
        if(di==null) t="Download";
        else if(di.state==4){ t="Downloaded · "+DownloadIndex.formatSize(di.totalBytes); ic=R.drawable.ic_check; }
        else if(di.state==2){ t="Paused · "+Math.round(di.getProgress()*100)+"%"; }
        else if(di.state==3){ t="Download stopped · open Downloads"; }
        else if(di.state==0){ t="Waiting to download"; }
        else { t="Downloading · "+Math.round(di.getProgress()*100)+"%"; }
        ViewFactory.setButtonText(downloadButton,t); ViewFactory.setButtonIcon(downloadButton,ic); }
    /**
     * The tag "state:percent" (for example "1:38", or "-1:0" with no download) stores what was
     * last drawn. An unchanged tag returns early, so frequent onComplete calls do not rebuild the
     * views. Lookups use the current season.
     */
    public final void updateEpisodeBadge(final int e, FrameLayout c){
        DownloadItem di=DownloadIndex.findForRequest(this, item, season, e);
        int st=(di==null)?-1:di.state; int pc=(di==null)?0:Math.round(di.getProgress()*100);
        String td=st+":"+pc;
        if(td.equals(c.getTag())) return; c.setTag(td); c.removeAllViews();
        if(di==null){
            View ic=ViewFactory.icon(this,R.drawable.ic_download,-7366999,22); c.addView(ic,new FrameLayout.LayoutParams(ViewFactory.dp(this, 22.0F),ViewFactory.dp(this, 22.0F),Gravity.CENTER));
            c.setContentDescription("Download episode "+e); }
        else if(st==4){
            FrameLayout b=new FrameLayout(this); b.setBackground(ViewFactory.rounded(ViewFactory.dp(this, 14.0F),653703228));
            b.addView(ViewFactory.icon(this,R.drawable.ic_check,-608196,16),new FrameLayout.LayoutParams(ViewFactory.dp(this, 16.0F),ViewFactory.dp(this, 16.0F),Gravity.CENTER)); c.addView(b,new FrameLayout.LayoutParams(ViewFactory.dp(this, 28.0F),ViewFactory.dp(this, 28.0F),Gravity.CENTER));
            c.setContentDescription("Downloaded"); }
        else {
            ProgressBar pb=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal);
            pb.setMax(100); pb.setProgress(Math.round(di.getProgress()*100));
            // Two ring shapes share one size: the track ignores level and stays full, while the
            // progress ring follows the level set by the ProgressBar.
            GradientDrawable track=new GradientDrawable(); track.setShape(GradientDrawable.RING); track.setThickness(ViewFactory.dp(this, 2.5F)); track.setInnerRadius(ViewFactory.dp(this, 11.5F)); track.setUseLevel(false); track.setColor(-14275782);
            GradientDrawable prog=new GradientDrawable(); prog.setShape(GradientDrawable.RING); prog.setThickness(ViewFactory.dp(this, 2.5F)); prog.setInnerRadius(ViewFactory.dp(this, 11.5F)); prog.setUseLevel(true); prog.setColor(-608196);
            // Both rotation angles are -90, so the ring is turned a fixed quarter turn and its
            // fill starts at the top.
            RotateDrawable ring=new RotateDrawable(); ring.setDrawable(prog); ring.setFromDegrees(-90); ring.setToDegrees(-90);
            // The background and progress ids let the ProgressBar find its track and the layer it
            // fills.
            LayerDrawable ld=new LayerDrawable(new Drawable[]{track,ring}); ld.setId(0,android.R.id.background); ld.setId(1,android.R.id.progress);
            pb.setProgressDrawable(ld); c.addView(pb,new FrameLayout.LayoutParams(ViewFactory.dp(this, 28.0F),ViewFactory.dp(this, 28.0F),Gravity.CENTER));
            // The centre shows "!" for state 3, "II" for state 2, and the rounded percent
            // otherwise.
            TextView tv=ViewFactory.label(this,8.5f,st==3?-1086870:-1249548,App.semiBoldFont); tv.setText(st==3?"!":st==2?"II":String.valueOf(Math.round(di.getProgress()*100)));
            c.addView(tv,new FrameLayout.LayoutParams(-2,-2,Gravity.CENTER)); c.setContentDescription("Downloading"); } }

    /** Episodes of the current season that are already released and not yet downloaded. */
    public final ArrayList<EpisodeRef> missingEpisodes() {
        // Episodes with an empty air date or one later than today are skipped, and so is any
        // episode that already has a download record in any state.
        ArrayList<EpisodeRef> out = new ArrayList<>();
        final String today = MediaItem.today();
        for (TrackInfo e : episodes) {
            if (e.mimeType.isEmpty() || e.mimeType.compareTo(today) > 0) continue;
            if (DownloadIndex.findForRequest(this, item, season, e.width) != null) continue;
            out.add(new EpisodeRef(season, e.width, e.label));
        }
        return out;
    }
    public final void updateSeasonDownload() {
        if (downloadSeasonButton == null) return;
        final int missing = missingEpisodes().size();
        // Shown only for two or more missing episodes; with exactly one it stays hidden and the
        // episode's own badge is used.
        downloadSeasonButton.setVisibility(missing >= 2 ? View.VISIBLE : View.GONE);
        if (missing >= 2) downloadSeasonButton.setText("Download season · " + missing);
    }

    /**
     * Rebuilds the chips from details.seasons. Names matching "season N" in any case are rewritten
     * from the season number, so "SEASON 02" with number 2 becomes "Season 2"; other names are
     * kept. The chip for the current season is posted to a TaskRunner.
     */
    public final void buildSeasonTabs(){ LinearLayout row=(LinearLayout)seasonTabs.getChildAt(0); row.removeAllViews(); TextView sel=null;
        for(CountedLabel s:details.seasons){ String l2=s.text.matches("(?i)season \\d+")?"Season "+s.count:s.text; TextView t=ViewFactory.chip(this,l2,s.count==season); if(s.count==season) sel=t;
            t.setOnClickListener(new ActionClickListener2(this, s, 1)); row.addView(t,ViewFactory.params(-2,ViewFactory.dp(this, 36.0F),0,0,ViewFactory.dp(this, 8.0F),0)); }
        if(sel!=null){ final TextView fs=sel; seasonTabs.post(new TaskRunner(this, fs, 10)); } }
    /**
     * Clears the list, the badges map and the episode list, and hides the season button until the
     * new episodes are known. The season value at call time is given to both EpisodeListCallback
     * instances.
     */
    public final void loadEpisodes(){ episodeList.removeAllViews(); episodeBadges.clear(); episodes=new ArrayList<>();
        if(downloadSeasonButton!=null) downloadSeasonButton.setVisibility(View.GONE);
        View pb=new SpinnerView(this); episodeList.addView(pb,ViewFactory.params(ViewFactory.dp(this, 28.0F),ViewFactory.dp(this, 28.0F),0,ViewFactory.dp(this, 20.0F),0,ViewFactory.dp(this, 20.0F)));
        ((LinearLayout.LayoutParams)pb.getLayoutParams()).gravity=Gravity.CENTER_HORIZONTAL; App.runOnWorker(this, new EpisodeListCallback(this, season), new EpisodeListCallback(this, season)); }

    /**
     * Placeholder while details load: the item title and a centred spinner, both removed when
     * showDetails empties body.
     */
    public final void showLoading(){ body.removeAllViews(); TextView t=ViewFactory.heading(this,item.title,44); t.setSingleLine(false); t.setMaxLines(3); body.addView(t);
        View pb=new SpinnerView(this); body.addView(pb,ViewFactory.params(ViewFactory.dp(this, 32.0F),ViewFactory.dp(this, 32.0F),0,ViewFactory.dp(this, 40.0F),0,0));
        ((LinearLayout.LayoutParams)pb.getLayoutParams()).gravity=Gravity.CENTER_HORIZONTAL; }
}
