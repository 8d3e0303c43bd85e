/*
 * The one view builder every screen uses (some files know it as ui.Views): dp units, rows and
 * columns, LinearLayout params with margins, text styles, titles, eyebrows, chips, buttons and icon
 * buttons, rounded and stroked drawables, ripples, outline clipping, press feedback, Glide image
 * loading, and runtime and language formatting. R8 merged the copies into this class, so several
 * names do the same job; they are all kept because the callers use them.
 */
package app.updater;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Outline;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core.PressScaleListener;

import com.bumptech.glide.Glide;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.Locale;

import online.bravoza.app.App;

/**
 * Builds the views, layout params, drawables and strings the screens share, all from one palette
 * of six colours. Each call returns a new, unattached view or drawable. Most public methods are
 * one-line wrappers around a base builder (row, column, params, text, paragraph, title, eyebrow,
 * chip, button, icon, rounded, roundedBackground, ripple, clipRounded, formatRuntime,
 * languageName), so editing a base changes every wrapper that calls it. Chips, buttons and icon
 * buttons are assembled from text or icon, an f_2.n background and ripple. setButtonIcon and
 * setButtonText depend on the exact child layout that button builds.
 */
public class ViewFactory {
    // The palette the screens share: main text, muted text, the accent and the dark text on it,
    // the card fill and its hairline stroke.
    static final int TEXT = 0xFFECEEF4;
    static final int MUTED = 0xFF8F96A9;
    static final int ACCENT = 0xFFF6B83C;
    /**
     * Dark text and icon colour used on ACCENT fills, in selected chips and primary buttons.
     */
    static final int ON_ACCENT = 0xFF1B1303;
    static final int CARD = 0xFF191D28;
    /**
     * Hairline colour drawn with CARD for unselected chips and non-primary buttons.
     */
    static final int STROKE = 0xFF262B3A;

    // ---- units ----

    public static int dp(Context context, float value) {
        // dp and dpToPx both return f_2.i for the same arguments, so they cannot give different
        // results.
        return f_2.i(context, value);
    }

    public static int dpToPx(Context context, float value) {
        return f_2.i(context, value);
    }

    public static int screenWidth(Context context) {
        // Raw pixels from the current display metrics, not dp.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** The smallest TMDB poster size at least as wide as widthPx, up to w780. */
    public static String widthKey(int widthPx) {
        // Picks the first bucket whose limit is not below widthPx: 200 fails 92, 154 and 185 and
        // passes 342, giving "w342". Zero or negative widths give "w92", and anything above 500
        // gives "w780".
        if (widthPx <= 92) return "w92";
        if (widthPx <= 154) return "w154";
        if (widthPx <= 185) return "w185";
        if (widthPx <= 342) return "w342";
        if (widthPx <= 500) return "w500";
        return "w780";
    }

    public static String sizeHintFor(int widthPx) {
        return widthKey(widthPx);
    }

    // ---- rows and columns ----

    public static LinearLayout row(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        // Rows centre their children vertically. column sets no gravity, so its children start at
        // the top left.
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    /**
     * Each wrapper builds a fresh layout by calling row, so none of them share instances.
     */
    public static LinearLayout createRow(Context context) { return row(context); }

    public static LinearLayout newRow(Context context) { return row(context); }

    public static LinearLayout horizontalRow(Context context) { return row(context); }

    public static LinearLayout horizontalLayout(Context context) { return row(context); }

    public static LinearLayout horizontal(Context context) { return row(context); }

    public static LinearLayout column(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    public static LinearLayout createColumn(Context context) { return column(context); }

    public static LinearLayout newColumn(Context context) { return column(context); }

    public static LinearLayout verticalColumn(Context context) { return column(context); }

    public static LinearLayout verticalLayout(Context context) { return column(context); }

    public static LinearLayout createStack(Context context) { return column(context); }

    public static LinearLayout vertical(Context context) { return column(context); }

    // ---- layout params: width, height, then left, top, right and bottom margins in px ----

    public static LinearLayout.LayoutParams params(int width, int height, int left, int top, int right, int bottom) {
        // Width and height take px or the LayoutParams constants (-1 fills the parent, -2 wraps
        // the content). Margins are raw px, so callers pass them through dp first.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
        lp.setMargins(left, top, right, bottom);
        return lp;
    }

    public static LinearLayout.LayoutParams marginParams(int w, int h, int l, int t, int r, int b) { return params(w, h, l, t, r, b); }

    public static LinearLayout.LayoutParams layoutParams(int w, int h, int l, int t, int r, int b) { return params(w, h, l, t, r, b); }

    public static LinearLayout.LayoutParams createParams(int w, int h, int l, int t, int r, int b) { return params(w, h, l, t, r, b); }

    public static LinearLayout.LayoutParams linearParams(int w, int h, int l, int t, int r, int b) { return params(w, h, l, t, r, b); }

    public static LinearLayout.LayoutParams margins(int w, int h, int l, int t, int r, int b) { return params(w, h, l, t, r, b); }

    // ---- text: size in sp, colour and face ----

    public static TextView text(Context context, float sizeSp, int color, Typeface typeface) {
        TextView view = new TextView(context);
        // The size is in sp, so it follows the user's font scale, unlike the dp paddings used
        // elsewhere.
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        view.setTextColor(color);
        view.setTypeface(typeface);
        // Dropping font padding makes the text box hug the glyphs, so the dp paddings and margins
        // callers add are the real visible spacing.
        view.setIncludeFontPadding(false);
        return view;
    }

    public static TextView label(Context c, float s, int color, Typeface t) { return text(c, s, color, t); }

    public static TextView createLabel(Context c, float s, int color, Typeface t) { return text(c, s, color, t); }

    public static TextView labelView(Context c, float s, int color, Typeface t) { return text(c, s, color, t); }

    public static TextView createText(Context c, float s, int color, Typeface t) { return text(c, s, color, t); }

    public static TextView textView(Context c, float s, int color, Typeface t) { return text(c, s, color, t); }

    public static TextView createSmallText(Context c, float s, int color, Typeface t) { return text(c, s, color, t); }

    /**
     * Despite its name, this is plain text from text: it adds no link styling and no click
     * handling.
     */
    public static TextView linkText(Context c, float s, int color, Typeface t) { return text(c, s, color, t); }

    /** One line, cut with an ellipsis. */
    public static TextView lineText(Context context, float sizeSp, int color, Typeface typeface) {
        TextView view = text(context, sizeSp, color, typeface);
        // Single line plus END ellipsis: a title too long for its width ends in "…" instead of
        // wrapping.
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        return view;
    }

    /** Running text over several lines, with looser line spacing. */
    public static TextView paragraph(Context context, float sizeSp, int color, Typeface typeface) {
        TextView view = text(context, sizeSp, color, typeface);
        // Adds no fixed extra spacing and multiplies the line height by 1.25, so a 14 sp paragraph
        // gets lines a quarter taller than the font's default.
        view.setLineSpacing(0.0f, 1.25f);
        return view;
    }

    /**
     * This bodyText (size, colour, face) builds a paragraph. The bodyText overload that takes a
     * String builds a display-face title, so the argument types decide which one a call gets.
     */
    public static TextView bodyText(Context c, float s, int color, Typeface t) { return paragraph(c, s, color, t); }

    public static TextView wrappingText(Context c, float s, int color, Typeface t) { return paragraph(c, s, color, t); }

    // ---- titles in the display face ----

    public static TextView title(Context context, String text, float sizeSp) {
        // Titles always use the main text colour and the display face. Callers that need another
        // colour must set it afterwards.
        TextView view = text(context, sizeSp, TEXT, App.displayFont);
        view.setText(text);
        view.setLetterSpacing(0.01f);
        return view;
    }

    public static TextView titleText(Context c, String s, float size) { return title(c, s, size); }

    public static TextView titleView(Context c, String s, float size) { return title(c, s, size); }

    public static TextView createTitle(Context c, String s, float size) { return title(c, s, size); }

    public static TextView heading(Context c, String s, float size) { return title(c, s, size); }

    public static TextView createHeading(Context c, String s, float size) { return title(c, s, size); }

    /** The big feed title; HomeFeed passes the size. */
    public static TextView bodyText(Context c, String s, float size) { return title(c, s, size); }

    public static TextView heading(Context context, String text) {
        // Same as title with a fixed 28 sp. Adding a size argument selects the title overload.
        return title(context, text, 28.0f);
    }

    // ---- section labels: the small upper-case line above a title ----

    public static TextView eyebrow(Context context, String text) {
        TextView view = text(context, 12.0f, ACCENT, App.extraBoldFont);
        // A null label shows as empty. Locale.ROOT keeps the upper-casing the same on every device
        // language, so "about" always becomes "ABOUT".
        view.setText(text == null ? "" : text.toUpperCase(Locale.ROOT));
        // Letter spacing is in em: 0.12 of the 12 sp size spreads the small capitals apart.
        view.setLetterSpacing(0.12f);
        return view;
    }

    /**
     * This two-argument label is an eyebrow, while label with size, colour and face is plain text.
     */
    public static TextView label(Context c, String s) { return eyebrow(c, s); }

    public static TextView kicker(Context c, String s) { return eyebrow(c, s); }

    public static TextView sectionTitle(Context c, String s) { return eyebrow(c, s); }

    public static TextView createSectionTitle(Context c, String s) { return eyebrow(c, s); }

    public static TextView createSectionLabel(Context c, String s) { return eyebrow(c, s); }

    // ---- chips ----

    public static TextView chip(Context context, String text, boolean selected) {
        // Selected chips get dark bold text for the accent fill. Unselected chips get light
        // semi-bold text for the card fill.
        TextView view = text(context, 13.5f, selected ? ON_ACCENT : TEXT, selected ? App.boldFont : App.semiBoldFont);
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        view.setSingleLine(true);
        // Padding is horizontal only. The 36 dp minimum height sets the chip's height, and the
        // CENTER gravity keeps the text in the middle.
        int h = dp(context, 16.0f);
        view.setPadding(h, 0, h, 0);
        view.setMinHeight(dp(context, 36.0f));
        // The first argument is the value rounded names radius. 99 dp is far more than half a 36
        // dp chip's height. Selected chips pass stroke width 0; unselected ones get a 1 dp STROKE
        // outline on CARD.
        GradientDrawable bg = selected ? f_2.n(dp(context, 99.0f), ACCENT, 0, 0)
                : f_2.n(dp(context, 99.0f), CARD, dp(context, 1.0f), STROKE);
        // A darker ripple shows on the bright accent fill, and a faint white one on the dark card
        // fill.
        view.setBackground(ripple(bg, selected ? 0x33000000 : 0x22FFFFFF));
        // Sets the view's selected state to match its styling, so isSelected reports which chip is
        // active.
        view.setSelected(selected);
        view.setClickable(true);
        // Clickable and focusable, so the chip can be reached and pressed with a D-pad or
        // keyboard.
        view.setFocusable(true);
        return view;
    }

    public static TextView createChip(Context c, String s, boolean selected) { return chip(c, s, selected); }

    public static TextView createOption(Context c, String s, boolean selected) { return chip(c, s, selected); }

    // ---- buttons: an optional icon (0 for none) and a label in a rounded, pressable row ----

    public static LinearLayout button(Context context, String text, int iconRes, boolean primary) {
        LinearLayout button = row(context);
        // Overrides row's vertical-only centring, so the icon and label sit in the middle both
        // ways.
        button.setGravity(Gravity.CENTER);
        int h = dp(context, 18.0f);
        button.setPadding(h, 0, h, 0);
        button.setMinimumHeight(dp(context, 44.0f));
        int fg = primary ? ON_ACCENT : TEXT;
        // The ImageView is added even when iconRes is 0, only hidden. setButtonIcon relies on
        // finding it later to show an icon.
        ImageView icon = new ImageView(context);
        icon.setColorFilter(fg, PorterDuff.Mode.SRC_IN);
        if (iconRes != 0) {
            icon.setImageResource(iconRes);
        } else {
            icon.setVisibility(View.GONE);
        }
        // 18 dp square with an 8 dp gap before the label. While the icon is GONE, neither the icon
        // nor its margin takes any space.
        button.addView(icon, params(dp(context, 18.0f), dp(context, 18.0f), 0, 0, dp(context, 8.0f), 0));
        // The label is a single ellipsized line, so a long text never makes the button taller.
        TextView label = lineText(context, 14.5f, fg, App.boldFont);
        label.setText(text);
        button.addView(label, new LinearLayout.LayoutParams(-2, -2));
        // Buttons use a 12 dp corner value, where chips use 99 dp. The primary and secondary fills
        // mirror the chip colours.
        GradientDrawable bg = primary ? f_2.n(dp(context, 12.0f), ACCENT, 0, 0)
                : f_2.n(dp(context, 12.0f), CARD, dp(context, 1.0f), STROKE);
        button.setBackground(ripple(bg, primary ? 0x33000000 : 0x22FFFFFF));
        button.setClickable(true);
        button.setFocusable(true);
        return button;
    }

    public static LinearLayout createButton(Context c, String s, int icon, boolean primary) { return button(c, s, icon, primary); }

    public static LinearLayout iconButton(Context c, String s, int icon, boolean primary) { return button(c, s, icon, primary); }

    /** Replaces the label of a view made by button. */
    public static void setButtonText(View button, String text) {
        // The cast expects the ViewGroup built by button. Any other kind of view throws
        // ClassCastException.
        ViewGroup group = (ViewGroup) button;
        for (int i = 0; i < group.getChildCount(); i++) {
            // Every TextView child is updated. button adds exactly one, so only its label changes.
            if (group.getChildAt(i) instanceof TextView) {
                ((TextView) group.getChildAt(i)).setText(text);
            }
        }
    }

    /** Replaces the icon of a view made by button; 0 hides it. */
    public static void setButtonIcon(View button, int iconRes) {
        ViewGroup group = (ViewGroup) button;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof ImageView) {
                ImageView icon = (ImageView) group.getChildAt(i);
                // Passing 0 leaves the old image in place but hides it. A later non-zero call sets
                // a new image and shows it again.
                if (iconRes != 0) {
                    icon.setImageResource(iconRes);
                }
                icon.setVisibility(iconRes != 0 ? View.VISIBLE : View.GONE);
            }
        }
    }

    /** A round button of sizeDp holding an icon of iconDp, tinted, on a fill (0 for none). */
    public static FrameLayout iconButton(Context context, int iconRes, int tint, int background, int sizeDp, int iconDp) {
        FrameLayout frame = new FrameLayout(context);
        int iconPx = dp(context, iconDp);
        // These centred FrameLayout params replace the LinearLayout params that icon sets on the
        // image when it is added to the frame.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(iconPx, iconPx, Gravity.CENTER);
        frame.addView(icon(context, iconRes, tint, iconDp), lp);
        frame.setMinimumWidth(dp(context, sizeDp));
        frame.setMinimumHeight(dp(context, sizeDp));
        // The square sizeDp params apply only until a parent adds the frame with params of its
        // own.
        frame.setLayoutParams(new ViewGroup.LayoutParams(dp(context, sizeDp), dp(context, sizeDp)));
        // A background of 0 is a fully transparent colour, so only the ripple shows on press.
        frame.setBackground(ripple(f_2.n(dp(context, 99.0f), background, 0, 0), 0x22FFFFFF));
        frame.setClickable(true);
        frame.setFocusable(true);
        return frame;
    }

    public static ImageView icon(Context context, int iconRes, int tint, int sizeDp) {
        ImageView view = new ImageView(context);
        view.setImageResource(iconRes);
        // SRC_IN keeps the icon's alpha shape and paints every visible pixel in the tint.
        view.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // These params only take effect inside a LinearLayout. Other parents replace them when the
        // view is added.
        view.setLayoutParams(new LinearLayout.LayoutParams(dp(context, sizeDp), dp(context, sizeDp)));
        return view;
    }

    public static ImageView createIcon(Context c, int res, int tint, int size) { return icon(c, res, tint, size); }

    public static ImageView iconView(Context c, int res, int tint, int size) { return icon(c, res, tint, size); }

    // ---- drawables ----

    public static GradientDrawable rounded(float radius, int color) {
        // Passes stroke width 0 and colour 0, the same no-stroke arguments that selected chips
        // use.
        return f_2.n(radius, color, 0, 0);
    }

    public static GradientDrawable roundedRect(float r, int color) { return rounded(r, color); }

    public static GradientDrawable roundRect(float r, int color) { return rounded(r, color); }

    public static GradientDrawable roundedFill(float r, int color) { return rounded(r, color); }

    public static GradientDrawable roundedBackground(float r, int color) { return rounded(r, color); }

    /** A rounded fill with a stroke of strokePx (none when 0). */
    public static GradientDrawable roundedBackground(float radius, int fill, int strokePx, int strokeColor) {
        return f_2.n(radius, fill, strokePx, strokeColor);
    }

    public static GradientDrawable roundedStroke(float r, int fill, int sw, int sc) { return roundedBackground(r, fill, sw, sc); }

    public static GradientDrawable roundedOutline(float r, int fill, int sw, int sc) { return roundedBackground(r, fill, sw, sc); }

    public static GradientDrawable outline(float r, int fill, int sw, int sc) { return roundedBackground(r, fill, sw, sc); }

    public static GradientDrawable outlined(float r, int fill, int sw, int sc) { return roundedBackground(r, fill, sw, sc); }

    public static GradientDrawable pill(float r, int fill, int sw, int sc) { return roundedBackground(r, fill, sw, sc); }

    /** A ripple of rippleColor over content; with no content it stays inside the view's bounds. */
    public static RippleDrawable ripple(Drawable content, int rippleColor) {
        // With no content, the opaque white ColorDrawable serves as the mask, and only its
        // coverage matters, so the ripple fills the view's rectangle. With content, the mask is
        // null.
        return new RippleDrawable(ColorStateList.valueOf(rippleColor), content,
                content != null ? null : new ColorDrawable(0xFFFFFFFF));
    }

    public static RippleDrawable rippleBackground(Drawable d, int color) { return ripple(d, color); }

    public static RippleDrawable rippleDrawable(Drawable d, int color) { return ripple(d, color); }

    // ---- clipping and feedback ----

    /** Clips the view and its children to a rounded outline of radius px. */
    public static void clipRounded(View view, final float radius) {
        // The outline is computed from the view's current size each time it is requested, so the
        // rounding follows later resizes. radius is captured when clipRounded is called.
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline outline) {
                outline.setRoundRect(0, 0, v.getWidth(), v.getHeight(), radius);
            }
        });
        // Without clipToOutline, the outline would only shape the shadow and would not clip the
        // view or its children.
        view.setClipToOutline(true);
    }

    public static void clipRound(View v, float radius) { clipRounded(v, radius); }

    public static void clipToRadius(View v, float radius) { clipRounded(v, radius); }

    public static void clipCorners(View v, float radius) { clipRounded(v, radius); }

    /** Shrinks the view slightly while it is pressed. */
    public static void pressable(View view) {
        // setOnTouchListener replaces any touch listener already on the view, so calling pressable
        // removes an earlier one.
        view.setOnTouchListener(new PressScaleListener());
    }

    /** Makes the view reachable by D-pad and keyboard, with the press feedback. */
    public static void makeFocusable(View view) {
        view.setFocusable(true);
        view.setClickable(true);
        // Focus, clicks and the press shrink are set together, so a D-pad user gets the same
        // feedback as touch.
        pressable(view);
    }

    // ---- images ----

    /** Loads url into the view with a cross-fade; a null or empty url clears it. */
    public static void loadImage(ImageView view, String url) {
        if (url == null || url.isEmpty()) {
            // Clearing cancels any pending Glide load into this view, so a recycled view cannot
            // later show an image from an earlier url.
            Glide.with(view).clear(view);
            view.setImageDrawable(null);
            return;
        }
        // Glide.with(view) ties the request to the view's lifecycle. The cross-fade runs when the
        // image arrives.
        Glide.with(view).load(url).transition(DrawableTransitionOptions.withCrossFade()).into(view);
    }

    // ---- formatting ----

    /** 134 gives "2h 14m", 120 "2h" and 45 "45m". */
    public static String formatRuntime(int minutes) {
        // 134 gives h 2 and m 14, so "2h 14m". 0 gives "0m", because the hour part is left out
        // whenever h is 0.
        int h = minutes / 60;
        int m = minutes % 60;
        if (h == 0) return m + "m";
        return m == 0 ? h + "h" : h + "h " + m + "m";
    }

    public static String formatMinutes(int minutes) { return formatRuntime(minutes); }

    /** The English name of an ISO 639 code ("hi" gives "Hindi"); an unknown code comes back upper-cased. */
    public static String languageName(String code) {
        if (code == null || code.isEmpty()) return "";
        // Java returns the code itself when it has no English name for it. Both that case and an
        // empty name fall back to the upper-cased code, so "xx" becomes "XX".
        String name = new Locale(code).getDisplayLanguage(Locale.ENGLISH);
        return name.isEmpty() || name.equalsIgnoreCase(code) ? code.toUpperCase(Locale.ROOT) : name;
    }

    public static String formatLanguage(String code) { return languageName(code); }

    public static String originalLabel(String code) { return languageName(code); }
}
