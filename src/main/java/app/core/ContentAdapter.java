/*
 * A RecyclerView adapter that serves two screens, chosen by mode: mode 0 lays out the home feed
 * from HomeFeed rows, and any other mode lays out a saved list or watch history from
 * MyListActivity. In home mode each row is a MediaInfo whose type picks a section view: carousel,
 * chip strip, trending grid, promo card, biggest hits, live TV, intro block or category row.
 * onCreateViewHolder builds the empty shell for a view type, onBindViewHolder fills it from the
 * owner's current data, and onViewRecycled cancels the carousel timer that bind posts. Every
 * method casts owner according to mode, so the two must match from construction on.
 */
package app.core;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import storage.LibraryStore;
import online.bravoza.app.App;
import online.bravoza.app.MyListActivity;
import online.bravoza.app.R;

/**
 * Because owner is untyped, each method casts it to HomeFeed when mode is 0 and to MyListActivity
 * otherwise. A mismatched pair therefore fails with a ClassCastException on the first count, type
 * or bind call.
 */
public final class ContentAdapter extends RecyclerView.Adapter {
    public final Object owner;
    /**
     * 0 selects the home feed layout. Every other value selects the list layout, because each
     * switch sends all non-zero modes to its default branch.
     */
    public final int mode;

    @Override
    public final int getItemCount() {
        // In home mode there is one adapter item per feed row. In list mode position 0 is reserved
        // for the header, plus at least one body slot, so an empty list still yields 2 (header and
        // empty-state slot) and three saved items yield 4.
        switch (mode) {
            case 0:
                return ((HomeFeed) owner).rows.size();


            default:
                return Math.max(1, ((MyListActivity) owner).items.size()) + 1;


        }
    }

    @Override
    public final int getItemViewType(int position) {
        switch (mode) {
            case 0:
                // The row's own type field is the view type. onCreateViewHolder maps 0 to the
                // carousel, 1 to the chip strip, 3 to trending, 4 to the promo frame, 5 to biggest
                // hits, 6 to live TV, 8 to the intro block, and anything else to a category row.
                return ((MediaInfo) ((HomeFeed) owner).rows.get(position)).type;


            default:
                // Types 1 (header) and 2 (empty-state message) both become plain FrameLayouts in
                // onCreateViewHolder. Type 0 becomes a MovieCard.
                if (position == 0) return 1;
                return ((MyListActivity) owner).items.isEmpty() ? 2 : 0;


        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (mode) {
            case 0: {
                // The class of the holder's view, not the row type, decides which branch runs.
                // Only the promo branch reads row.type, because its view is a plain FrameLayout.
                // The chip strip and the intro block match no branch, because their content is
                // built once when the view is created.
                MediaInfo row = (MediaInfo) ((HomeFeed) owner).rows.get(position);
                        View v = ((ItemViewHolder) holder).itemView;
                        if (v instanceof CarouselView) {
                            CarouselView cv = (CarouselView) v;
                            java.util.List<MediaItem> items = row.tracks;
                            // The spinner tagged "ring" stays visible while the row's tracks are
                            // still null. Once a list exists it is hidden and the carousel is
                            // filled.
                            View spin = cv.findViewWithTag("ring");
                            if (items == null) {
                                spin.setVisibility(View.VISIBLE);
                            } else {
                                spin.setVisibility(View.GONE);
                                // This is a reference comparison. The carousel adapter is refilled
                                // and the page reset to 0 only when a different list object
                                // arrives, so rebinding the same list keeps the page the user is
                                // on.
                                if (cv.adapter.items != items) {
                                    cv.adapter.items = items;
                                    cv.adapter.notifyDataSetChanged();
                                    cv.currentPage = 0;
                                }
                                cv.updateIndicators();
                                // The pending auto-advance is removed before a new one is posted,
                                // so a carousel never has more than one queued even when it is
                                // rebound many times. Each bind restarts the 7000 ms delay, and
                                // onViewRecycled removes it when the view leaves.
                                cv.removeCallbacks(cv.autoScrollTask);
                                cv.postDelayed(cv.autoScrollTask, 7000);
                            }
                        } else if (v instanceof TrendingSection) {
                            TrendingSection ts = (TrendingSection) v;
                            java.util.List<MediaItem> items = row.tracks;
                            // rebuild only when the row's list changed; a missing list shows placeholders
                            if (items != ts.items || items == null) {
                                ts.items = items;
                                ViewGroup grid = ts.content;
                                grid.removeAllViews();
                                HomeFeed hd = ts.owner;
                                // This is the screen width in dp (pixels divided by density). For
                                // example, 1080 px at density 2.625 gives about 411 dp, which
                                // selects two columns.
                                float dens = app.updater.ViewFactory.screenWidth(hd.activity)
                                        / hd.activity.getResources().getDisplayMetrics().density;
                                // five columns from 600dp screen width, otherwise two
                                int cols = dens >= 600 ? 5 : 2;
                                // The limit caps the number of cards: two columns give three rows
                                // of two, and five columns give two rows of five.
                                int limit = cols == 2 ? 6 : 10;
                                java.util.List<MediaItem> list = items;
                                // When the list is not loaded, six placeholder items with ids -1
                                // to -6 are drawn instead. Their non-positive ids mean the loop
                                // below attaches no click listener to them.
                                if (list == null) {
                                    list = new java.util.ArrayList<>();
                                    for (int i = 0; i < 6; i++) {
                                        MediaItem ph = new MediaItem();
                                        ph.id = -1 - i;
                                        list.add(ph);
                                    }
                                }
                                // A loaded list with fewer than six items hides the whole section.
                                // ts.items is already set at this point, so later binds with the
                                // same list skip the rebuild and the section stays hidden.
                                if (items != null && items.size() < 6) {
                                    ts.setVisibility(View.GONE);
                                    return;
                                }
                                ts.setVisibility(View.VISIBLE);
                                // The cell width is the screen width minus 32dp of side padding
                                // and a 12dp gap between each pair of columns, divided by the
                                // column count. For example, 1080 px at density 3 with two columns
                                // gives (1080 - 96 - 36) / 2 = 474 px.
                                int cellW = (hd.activity.getResources().getDisplayMetrics().widthPixels
                                        - app.updater.ViewFactory.dp(hd.activity, 32) - (cols - 1) * app.updater.ViewFactory.dp(hd.activity, 12)) / cols;
                                // The same width key is passed to every card's bind, so all cells
                                // in the grid are bound with one size.
                                String urlSize = app.updater.ViewFactory.widthKey(cellW);
                                android.widget.LinearLayout rowLayout = null;
                                for (int i = 0; i < Math.min(limit, list.size()); i++) {
                                    int col = i % cols;
                                    // A new horizontal row starts at every multiple of cols. Every
                                    // row after the first gets a 16dp top margin.
                                    if (col == 0) {
                                        rowLayout = app.updater.ViewFactory.horizontalRow(hd.activity);
                                        rowLayout.setGravity(android.view.Gravity.TOP);
                                        grid.addView(rowLayout, app.updater.ViewFactory.layoutParams(-1, -2, 0,
                                                i == 0 ? 0 : app.updater.ViewFactory.dp(hd.activity, 16), 0, 0));
                                    }
                                    MediaItem item = list.get(i);
                                    MovieCard card = new MovieCard(hd.activity);
                                    card.bind(item, urlSize);
                                    if (item.id > 0) {
                                        card.setOnClickListener(new PayloadClickListener(ts, item, 8));
                                    }
                                    // Zero width with weight 1 splits each row equally. The last
                                    // column gets no right margin, so the gaps match the (cols -
                                    // 1) * 12dp already subtracted when computing cellW.
                                    android.widget.LinearLayout.LayoutParams lp =
                                            new android.widget.LinearLayout.LayoutParams(0, -2, 1);
                                    if (col != cols - 1) lp.rightMargin = app.updater.ViewFactory.dp(hd.activity, 12);
                                    rowLayout.addView(card, lp);
                                }
                            }
                        } else if (v instanceof BiggestHitsSection) {
                            ((BiggestHitsSection) v).bindChips();
                        } else if (v instanceof LiveTvSection) {
                            LiveTvSection lt = (LiveTvSection) v;
                            HomeFeed h = lt.state;
                            // With fewer than six recent items the section is collapsed to zero
                            // height rather than removed, so the adapter's positions stay
                            // unchanged.
                            if (h.recentItems.size() < 6) {
                                lt.setLayoutParams(new RecyclerView.LayoutParams(-1, 0));
                                return;
                            }
                            RecyclerView.LayoutParams mp = new RecyclerView.LayoutParams(-1, -2);
                            mp.topMargin = app.updater.ViewFactory.dp(h.activity, 40);
                            lt.setLayoutParams(mp);
                            // rebuild the cards only when their count changed
                            ViewGroup strip = lt.container;
                            if (strip.getChildCount() != h.recentItems.size()) {
                                strip.removeAllViews();
                                // Each card is 30% of the screen width after 16dp is subtracted.
                                // For example, 1080 px at density 3 gives (1080 - 48) * 0.3 =
                                // 309.6, rounded to 310 px.
                                int w = Math.round((h.activity.getResources().getDisplayMetrics().widthPixels
                                        - app.updater.ViewFactory.dp(h.activity, 16)) * 0.3f);
                                // recentItems is treated as a list of JSON objects. Each one is
                                // bound to its own card, and the same object goes to the click
                                // listener with code 7.
                                for (org.json.JSONObject ch : (java.util.List<org.json.JSONObject>) h.recentItems) {
                                    StreamCard sc = new StreamCard(h.activity);
                                    sc.bind(ch);
                                    sc.setOnClickListener(new PayloadClickListener(lt, ch, 7));
                                    strip.addView(sc, app.updater.ViewFactory.layoutParams(w, -2, 0, 0,
                                            app.updater.ViewFactory.dp(h.activity, 12), 0));
                                }
                            }
                        } else if (v instanceof CategoryRowView) {
                            CategoryRowView crv = (CategoryRowView) v;
                            // Row type 2 is the continue-watching row. It hides only when empty
                            // and uses a 22dp top margin, while other category rows hide below
                            // three items and use 30dp.
                            boolean tvRow = row.type == 2;
                            java.util.List<MediaItem> items = row.tracks;
                            // A null list does not hide the row, because it falls through to the
                            // placeholder cards below.
                            if (items != null && (tvRow ? items.isEmpty() : items.size() < 3)) {
                                crv.setVisibility(View.GONE);
                                crv.setLayoutParams(new RecyclerView.LayoutParams(-1, 0));
                                return;
                            }
                            crv.setVisibility(View.VISIBLE);
                            RecyclerView.LayoutParams mp = new RecyclerView.LayoutParams(-1, -2);
                            mp.topMargin = app.updater.ViewFactory.dp(crv.state.activity, tvRow ? 22 : 30);
                            crv.setLayoutParams(mp);
                            // The header is rebuilt only when this view was last bound to a
                            // different row object. A recycled view that moves to another row gets
                            // a new header, while repeat binds of the same row reuse the old one.
                            if (crv.filter != row) {
                                crv.filter = row;
                                ViewGroup fr = crv.headerFrame;
                                fr.removeAllViews();
                                // The continue-watching row uses a fixed title and a
                                // TaskDispatcher. Other rows use their label and a TaskRunner that
                                // carries the row itself.
                                fr.addView(HomeFeed.buildSectionHeader(crv.state, null,
                                        tvRow ? "Continue watching" : row.label, tvRow
                                                ? new app.dispatch.TaskDispatcher(crv, 11)
                                                : new app.task.TaskRunner(crv, row, 13)));
                            }
                            java.util.List<MediaItem> list = row.tracks;
                            app.core.ResultsAdapter2 ra = crv.adapter;
                            // While loading, four placeholders with ids -1 to -4 are shown. The
                            // progress and label maps are cleared so no overlay text is drawn on
                            // them.
                            if (list == null) {
                                ra.ratings = null;
                                ra.labels = null;
                                java.util.ArrayList<MediaItem> ph = new java.util.ArrayList<>();
                                for (int i = 0; i < 4; i++) {
                                    MediaItem m = new MediaItem();
                                    m.id = -1 - i;
                                    ph.add(m);
                                }
                                ra.entries = ph;
                                ra.notifyDataSetChanged();
                            } else {
                                if (tvRow) {
                                    // watch progress and time left for each title in the history
                                    java.util.HashMap<String, Float> prog = new java.util.HashMap<>();
                                    java.util.HashMap<String, String> lbl = new java.util.HashMap<>();
                                    java.util.HashMap<String, DownloadProgress> bySrv = new java.util.HashMap<>();
                                    for (DownloadProgress t : (java.util.ArrayList<DownloadProgress>) LibraryStore.recentItems()) {
                                        prog.put(t.server.key(), t.getProgress());
                                        bySrv.put(t.server.key(), t);
                                        // Remaining minutes are floored at 1, so every caption
                                        // ends in at least "1 min left".
                                        long minsLeft = Math.max(1L,
                                                (t.totalBytes - t.bytesDone) / 60000L);
                                        // The season and episode prefix is added only for TV
                                        // downloads with a positive tmdbId. The episode number is
                                        // floored at 1, and other downloads get an empty prefix.
                                        String ep = t.server.isTv() && t.tmdbId > 0
                                                ? "S" + t.tmdbId + " E"
                                                + Math.max(1, t.episodeNumber) + " \u00b7 "
                                                : "";
                                        lbl.put(t.server.key(), ep + minsLeft + " min left");
                                    }
                                    // Progress, captions and the selection listener are replaced
                                    // on every bind of the continue-watching row, so they always
                                    // reflect the downloads active at bind time.
                                    ra.ratings = prog;
                                    ra.labels = lbl;
                                    ra.selectionListener = new SizeAwareConsumer(crv, bySrv);
                                }
                                ra.entries = row.tracks;
                                ra.notifyDataSetChanged();
                            }
                        } else if (row.type == 4) {
                            // promo card from the remote config
                            android.widget.FrameLayout slot = (android.widget.FrameLayout) v;
                            slot.removeAllViews();
                            HomeFeed h = ((HomeFeed) owner);
                            org.json.JSONObject promo = h.host.config;
                            org.json.JSONObject card = promo == null ? null : promo.optJSONObject("card");
                            String chan = h.host.telegramUrl();
                            RecyclerView.LayoutParams mp = new RecyclerView.LayoutParams(-1, -2);
                            // With no remote config, no "card" object or an empty channel link,
                            // the slot is collapsed to zero height and nothing is built.
                            if (card == null || chan.isEmpty()) {
                                slot.setLayoutParams(new RecyclerView.LayoutParams(-1, 0));
                                return;
                            }
                            android.content.Context cx = h.activity;
                            mp.topMargin = app.updater.ViewFactory.dp(cx, 40);
                            mp.leftMargin = mp.rightMargin = app.updater.ViewFactory.dp(cx, 16);
                            slot.setLayoutParams(mp);
                            android.widget.LinearLayout col = app.updater.ViewFactory.verticalColumn(cx);
                            android.graphics.drawable.GradientDrawable bg =
                                    new android.graphics.drawable.GradientDrawable(
                                    android.graphics.drawable.GradientDrawable.Orientation.TL_BR,
                                    new int[]{0xFF0E2236, 0xFF0B1724, 0xFF1A0F16});
                            // The gradient runs top-left to bottom-right behind the column and
                            // also supplies its rounded corners and 1dp border.
                            bg.setCornerRadius(app.updater.ViewFactory.dp(cx, 24));
                            bg.setStroke(app.updater.ViewFactory.dp(cx, 1), 0x59229ED9);
                            col.setBackground(bg);
                            col.setPadding(app.updater.ViewFactory.dp(cx, 20), app.updater.ViewFactory.dp(cx, 20),
                                    app.updater.ViewFactory.dp(cx, 20), app.updater.ViewFactory.dp(cx, 20));
                            // optString returns an empty string for a missing key. That makes the
                            // badge, title, text, points and bot button each optional: a missing
                            // piece is simply skipped.
                            String badge = card.optString("badge");
                            if (!badge.isEmpty()) {
                                android.widget.TextView b = app.updater.ViewFactory.labelView(cx, 11, 0xFFFF5A5A, App.extraBoldFont);
                                // The badge text is uppercased with Locale.ROOT, so the result
                                // does not change with the device language.
                                b.setText("● " + badge.toUpperCase(java.util.Locale.ROOT));
                                b.setLetterSpacing(0.14f);
                                b.setBackground(app.updater.ViewFactory.roundedBackground(app.updater.ViewFactory.dp(cx, 99),
                                        0x26EF4444, app.updater.ViewFactory.dp(cx, 1), 0x66EF4444));
                                b.setPadding(app.updater.ViewFactory.dp(cx, 10), app.updater.ViewFactory.dp(cx, 4),
                                        app.updater.ViewFactory.dp(cx, 10), app.updater.ViewFactory.dp(cx, 4));
                                col.addView(b, new android.widget.LinearLayout.LayoutParams(-2, -2));
                            }
                            String title = card.optString("title");
                            if (!title.isEmpty()) {
                                col.addView(app.updater.ViewFactory.titleView(cx, title, 30),
                                        app.updater.ViewFactory.layoutParams(-1, -2, 0, app.updater.ViewFactory.dp(cx, 10), 0, 0));
                            }
                            String text = card.optString("text");
                            if (!text.isEmpty()) {
                                // render **highlight**, !!alert!! and [label](url) markup as colored spans
                                android.widget.TextView body = app.updater.ViewFactory.textView(cx, 14, 0xFF8F96A9, App.regularFont);
                                android.text.SpannableStringBuilder sb = new android.text.SpannableStringBuilder();
                                // There are three alternatives. Group 1 is **bold highlight**,
                                // group 2 is !!alert!!, and groups 3 and 4 are a [label](url) with
                                // an http or https URL. The matches are non-greedy, so "**a** and
                                // **b**" yields two separate spans rather than one.
                                java.util.regex.Matcher mtx = java.util.regex.Pattern.compile(
                                        "\\*\\*(.+?)\\*\\*|!!(.+?)!!|\\[(.+?)\\]\\((https?://[^)\\s]+)\\)").matcher(text);
                                // prev marks the end of the last match. The plain text between
                                // matches is copied unchanged, and the tail after the final match
                                // is appended after the loop.
                                int prev = 0;
                                while (mtx.find()) {
                                    sb.append(text, prev, mtx.start());
                                    int s0 = sb.length();
                                    // For example, "Get **HD** now" becomes "Get HD now" with "HD"
                                    // in bold and light colour. A link keeps only its label in
                                    // amber, and its URL is not added to the text.
                                    if (mtx.group(1) != null) {
                                        sb.append(mtx.group(1));
                                        sb.setSpan(new android.text.style.StyleSpan(android.graphics.Typeface.BOLD),
                                                s0, sb.length(), android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        sb.setSpan(new android.text.style.ForegroundColorSpan(0xFFECEEF4),
                                                s0, sb.length(), android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    } else if (mtx.group(2) != null) {
                                        sb.append(mtx.group(2));
                                        sb.setSpan(new android.text.style.StyleSpan(android.graphics.Typeface.BOLD),
                                                s0, sb.length(), android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        sb.setSpan(new android.text.style.ForegroundColorSpan(0xFFFF5A5A),
                                                s0, sb.length(), android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    } else {
                                        sb.append(mtx.group(3));
                                        sb.setSpan(new android.text.style.ForegroundColorSpan(0xFFF6B83C),
                                                s0, sb.length(), android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    }
                                    prev = mtx.end();
                                }
                                sb.append(text.substring(prev));
                                body.setText(sb);
                                body.setLineSpacing(app.updater.ViewFactory.dp(cx, 3), 1);
                                col.addView(body, app.updater.ViewFactory.layoutParams(-1, -2, 0, app.updater.ViewFactory.dp(cx, 8), 0, 0));
                            }
                            String points = card.optString("points");
                            // Points are separated by newlines. Blank lines, including the single
                            // empty element of an empty string, are skipped, and each trimmed line
                            // becomes its own text view with a 6dp gap.
                            for (String p : points.split("\n")) {
                                if (p.trim().isEmpty()) continue;
                                android.widget.TextView pt = app.updater.ViewFactory.textView(cx, 13, 0xD9ECEEF4, App.mediumFont);
                                pt.setText(p.trim());
                                col.addView(pt, app.updater.ViewFactory.layoutParams(-1, -2, 0, app.updater.ViewFactory.dp(cx, 6), 0, 0));
                            }
                            // The join button is always shown once the card exists. Its label
                            // defaults when "joinLabel" is missing, and a click passes the channel
                            // link to the listener with code 5.
                            View join = app.updater.ViewFactory.button(cx,
                                    card.optString("joinLabel", "Join Telegram channel"), R.drawable.ic_link, false);
                            join.setBackground(app.updater.ViewFactory.rippleDrawable(app.updater.ViewFactory.roundedFill(
                                    app.updater.ViewFactory.dp(cx, 99), 0xFF229ED9), 0x33FFFFFF));
                            join.setOnClickListener(new PayloadClickListener(h, chan, 5));
                            col.addView(join, app.updater.ViewFactory.layoutParams(-1, app.updater.ViewFactory.dp(cx, 46), 0, app.updater.ViewFactory.dp(cx, 18), 0, 0));
                            String botLabel = card.optString("botLabel");
                            // The secondary button appears only when botLabel is set. Its click is
                            // handled by HomeActionListener with code 7.
                            if (!botLabel.isEmpty()) {
                                String bot = h.host.config == null ? "" : h.host.config.optString("bot");
                                String bl = bot.startsWith("https://") ? bot : "https://t.me/example_bot";
                                if (!bl.isEmpty()) {
                                    View bb = app.updater.ViewFactory.button(cx, botLabel, 0, false);
                                    bb.setBackground(app.updater.ViewFactory.rippleDrawable(app.updater.ViewFactory.roundedBackground(
                                            app.updater.ViewFactory.dp(cx, 99), 0, app.updater.ViewFactory.dp(cx, 1), 0x26FFFFFF), 0x33FFFFFF));
                                    bb.setOnClickListener(new app.ui.HomeActionListener(h, 7));
                                    col.addView(bb, app.updater.ViewFactory.layoutParams(-1, app.updater.ViewFactory.dp(cx, 46), 0, app.updater.ViewFactory.dp(cx, 10), 0, 0));
                                }
                            }
                            // The filled column is attached only after all of its children are
                            // built.
                            slot.addView(col);
                        }

                return;
            }


            default: {
                android.view.View v = ((ItemViewHolder) holder).itemView;
                MyListActivity host = (MyListActivity) owner;
                if (position == 0) {
                    // position 0 holds the activity's header view; move it here only when it sits elsewhere
                    android.widget.FrameLayout slot = (android.widget.FrameLayout) v;
                    if (host.container.getParent() != slot) {
                        // A View can have only one parent, so the header is detached from its
                        // current parent first. Adding it while it is still attached elsewhere
                        // would throw an IllegalStateException.
                        if (host.container.getParent() != null) {
                            ((android.view.ViewGroup) host.container.getParent()).removeView(host.container);
                        }
                        // The slot is cleared so the header is its only child.
                        slot.removeAllViews();
                        slot.addView(host.container);
                    }
                    return;
                }
                if (host.items.isEmpty()) {
                    // empty list: show an icon and a hint
                    android.widget.FrameLayout slot = (android.widget.FrameLayout) v;
                    slot.removeAllViews();
                    android.widget.LinearLayout box = app.updater.ViewFactory.verticalColumn(host);
                    box.setGravity(android.view.Gravity.CENTER);
                    box.setPadding(app.updater.ViewFactory.dp(host, 32), app.updater.ViewFactory.dp(host, 50),
                            app.updater.ViewFactory.dp(host, 32), app.updater.ViewFactory.dp(host, 40));
                    // showHistory chooses between the history icon and text and the saved-list
                    // icon and text.
                    box.addView(app.updater.ViewFactory.iconView(host, host.showHistory
                            ? R.drawable.ic_history : R.drawable.ic_myadd, 0xFF8F96A9, 40));
                    android.widget.TextView hint = app.updater.ViewFactory.textView(host, 15, 0xFF8F96A9, App.mediumFont);
                    hint.setGravity(android.view.Gravity.CENTER);
                    hint.setText(host.showHistory
                            ? "Nothing watched yet. Titles you play show up here so you can carry on where you stopped."
                            : "Your list is empty. Tap \u201cMy List\u201d on any movie or series to save it here.");
                    box.addView(hint, app.updater.ViewFactory.layoutParams(-1, -2, 0, app.updater.ViewFactory.dp(host, 14), 0, 0));
                    slot.addView(box, new android.widget.FrameLayout.LayoutParams(-1, -2));
                    return;
                }
                // Body positions are shifted by one because position 0 holds the header. Position
                // 1 therefore shows items[0].
                int index = position - 1;
                MediaItem item = (MediaItem) host.items.get(index);
                MovieCard card = (MovieCard) v;
                // The image width key is the screen width divided by the grid's column count. For
                // example, 1080 px across three columns gives the key for 360 px.
                card.bind(item, app.updater.ViewFactory.widthKey(host.getResources().getDisplayMetrics().widthPixels
                        / GridLayouts.columnCountFor(host)));
                // In history mode historyItems is read at the same index as items, so it must have
                // at least as many entries. In saved-list mode download is null and no progress or
                // subtitle overlay is applied.
                DownloadProgress download = host.showHistory ? (DownloadProgress) host.historyItems.get(index) : null;
                if (download != null) {
                    card.setProgress(download.getProgress());
                    // overlay season/episode so each episode of a show is distinguishable
                    boolean tvItem = item.isTv();
                    android.widget.TextView sub = card.subtitleLabel;
                    if (tvItem && download.tmdbId > 0) {
                        sub.setText("S" + download.tmdbId + " \u00b7 E" + download.episodeNumber);
                    }
                    // The subtitle is made visible for every history entry, including those that
                    // get no season and episode text here.
                    sub.setVisibility(android.view.View.VISIBLE);
                }
                // The click handler receives the adapter, the download (null outside history) and
                // the item, with code 3. The long-click handler receives the adapter and the item,
                // with code 1.
                card.setOnClickListener(new app.core.ClickHandler(this, download, item, 3));
                card.setOnLongClickListener(new app.core.LongClickListener(this, item, 1));
            }


        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(android.view.ViewGroup parent, int viewType) {
        switch (mode) {
            case 0: {
                // In home mode each view type gets a fresh shell. All row-specific content is
                // filled later by onBindViewHolder.
                HomeFeed s = (HomeFeed) owner;
                        View v;
                        switch (viewType) {
                            case 0:
                                v = new CarouselView(s);
                                break;
                            case 1: {
                                android.widget.HorizontalScrollView sc = new android.widget.HorizontalScrollView(s.activity);
                                sc.setHorizontalScrollBarEnabled(false);
                                sc.setOverScrollMode(View.OVER_SCROLL_NEVER);
                                android.widget.LinearLayout strip = app.updater.ViewFactory.horizontalRow(s.activity);
                                strip.setPadding(app.updater.ViewFactory.dp(s.activity, 16), app.updater.ViewFactory.dp(s.activity, 4),
                                        app.updater.ViewFactory.dp(s.activity, 16), app.updater.ViewFactory.dp(s.activity, 4));
                                // The chip strip reads the first ten quick filters, so
                                // providerFilters must hold at least ten entries. Each chip shows
                                // filter[0] and passes the whole entry to its listener with code
                                // 0.
                                for (int i = 0; i < 10; i++) {
                                    String[] filter = HomeFeed.providerFilters[i];
                                    View chip = app.updater.ViewFactory.chip(s.activity, filter[0], false);
                                    chip.setBackground(app.updater.ViewFactory.rippleDrawable(app.updater.ViewFactory.roundedBackground(
                                            app.updater.ViewFactory.dp(s.activity, 99), 0xCC11141C,
                                            app.updater.ViewFactory.dp(s.activity, 1), 0xFF262B3A), 0x33FFFFFF));
                                    chip.setOnClickListener(new app.player.ui.ActionClickListener(s, filter, 0));
                                    strip.addView(chip, app.updater.ViewFactory.layoutParams(-2, app.updater.ViewFactory.dp(s.activity, 38),
                                            0, 0, app.updater.ViewFactory.dp(s.activity, 8), 0));
                                }
                                sc.addView(strip);
                                v = sc;
                                break;
                            }
                            case 3:
                                v = new TrendingSection(s);
                                break;
                            case 4:
                                v = new FrameLayout(s.activity);
                                break;
                            case 5:
                                v = new BiggestHitsSection(s);
                                break;
                            case 6:
                                v = new LiveTvSection(s);
                                break;
                            // The intro block is static: a title, a description and sixteen
                            // category chips. movieCategories must hold at least sixteen entries,
                            // and each chip passes its entry with code 1.
                            case 8: {
                                android.widget.LinearLayout b = app.updater.ViewFactory.verticalColumn(s.activity);
                                b.setPadding(app.updater.ViewFactory.dp(s.activity, 16), app.updater.ViewFactory.dp(s.activity, 40),
                                        app.updater.ViewFactory.dp(s.activity, 16), app.updater.ViewFactory.dp(s.activity, 24));
                                b.addView(app.updater.ViewFactory.titleView(s.activity, "Watch movies and web series", 28));
                                android.widget.TextView copy = app.updater.ViewFactory.textView(s.activity, 13, 0xFF8F96A9, App.regularFont);
                                copy.setText("Bollywood and Hollywood movies, South Indian hits in Tamil, Telugu, Malayalam and Kannada, Hindi web series, Korean dramas, anime and free live TV. Pick a title, choose your language and quality, and press play in HD.");
                                copy.setLineSpacing(app.updater.ViewFactory.dp(s.activity, 3), 1);
                                b.addView(copy, app.updater.ViewFactory.layoutParams(-1, -2, 0, app.updater.ViewFactory.dp(s.activity, 8), 0, 0));
                                GridLayoutView gv = new GridLayoutView(s.activity, app.updater.ViewFactory.dp(s.activity, 8));
                                for (int i = 0; i < 16; i++) {
                                    String[] cat = HomeFeed.movieCategories[i];
                                    View chip = app.updater.ViewFactory.chip(s.activity, cat[0], false);
                                    chip.setOnClickListener(new app.player.ui.ActionClickListener(s, cat, 1));
                                    gv.addView(chip, new android.view.ViewGroup.LayoutParams(-2, app.updater.ViewFactory.dp(s.activity, 34)));
                                }
                                b.addView(gv, app.updater.ViewFactory.layoutParams(-1, -2, 0, app.updater.ViewFactory.dp(s.activity, 16), 0, 0));
                                v = b;
                                break;
                            }
                            default:
                                v = new CategoryRowView(s);
                        }
                        // Every home view starts full width with wrapped height. Bind later
                        // replaces these params for sections that collapse to zero height or need
                        // a top margin.
                        v.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
                        return new ItemViewHolder(v);
            }



            default: {
                MyListActivity l = (MyListActivity) owner;
                android.view.View v;
                // In list mode type 0 is a movie card. Types 1 and 2 (header and empty state)
                // share a bare FrameLayout that bind fills.
                if (viewType == 0) {
                    MovieCard c = new MovieCard(l);
                    c.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
                    v = c;
                } else {
                    android.widget.FrameLayout fr = new android.widget.FrameLayout(l);
                    fr.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
                    v = fr;
                }
                return new ItemViewHolder(v);
            }


        }
    }



    /**
     * Stores the mode and owner pairing that every switch relies on. Nothing here checks that home
     * actually matches type.
     */
    public ContentAdapter(Object home, int type) {
        super();
        mode = type;
        owner = home;
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        switch (mode) {
            case 0:
                View v = ((ItemViewHolder) holder).itemView;
                        if (v instanceof CarouselView) {
                            CarouselView cv = (CarouselView) v;
                            cv.removeCallbacks(cv.autoScrollTask);
                        }
                return;


            default:


        }
    }
}
