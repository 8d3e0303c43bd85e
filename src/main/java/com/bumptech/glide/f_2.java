/*
 * Static helpers for unrelated callers: relative-time labels, int list and array conversion,
 * checked and saturating long-to-int casts, dp-to-pixel scaling, styled button, switch and
 * bottom-sheet dialog builders and host canonicalization. Host
 * canonicalization in s() relies on h() to decode IPv6 literals. Every view helper sizes through i(), so
 * dimensions follow the display density of the given context. The class holds no state; each
 * method depends only on its arguments and, for a(), f() and l(), on the clock or the platform
 * build.
 */
package com.bumptech.glide;

import app.core.InsetsPaddingListener;
import app.core.SearchItemClickListener;
import app.core.ViewHeightClamp;

import androidx.media3.exoplayer.trackselection.ExoTrackSelection;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy.FallbackOptions;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.primitives.Ints;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import okhttp3.internal.Util;

import okio.Buffer;

import java.io.Closeable;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.IOException;
import java.net.IDN;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public abstract class f_2 {

    public static String a(long timestamp) {
        // Elapsed whole minutes, clamped at zero so a timestamp in the future reads as now. Hours
        // are used up to 2879 minutes, so 47 h 59 min gives "47 h ago" and 2880 gives "2 days
        // ago"; 90 minutes gives "1 h ago" because both divisions truncate.
        long diffMin = Math.max(0L, (System.currentTimeMillis() - timestamp) / 60000);
        if (diffMin < 1) {
            return "now";
        }
        if (diffMin < 60) {
            return diffMin + " min ago";
        }
        if (diffMin < 2880) {
            return (diffMin / 60) + " h ago";
        }
        return (diffMin / 1440) + " days ago";
    }

    /**
     * Returns an immutable empty list for no arguments; otherwise Guava's list view spanning the
     * whole varargs array from 0 to length. r() turns such a list back into an int array.
     */
    public static List b(int... values) {
        if (values.length == 0) {
            return Collections.emptyList();
        }
        return Ints.asList(values);
    }

    /**
     * Builds a single-line, end-ellipsized button label; gravity 17 is Gravity.CENTER. Sizes are
     * given in dp and converted by i(), so padding is 22 dp by 12 dp with a 48 dp minimum height.
     * A primary button gets a plain rounded fill; a secondary one also gets a 1 dp stroke. The
     * ripple is given no mask layer, so it is bounded by the rounded background.
     */
    public static TextView c(Context context, String text, boolean primary) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setGravity(17);
        view.setTextSize(15.0f);
        view.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        view.setTextColor(primary ? -15002877 : -1249548);
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setMinHeight(i(context, 48.0f));
        int h = i(context, 22.0f);
        int v = i(context, 12.0f);
        view.setPadding(h, v, h, v);
        GradientDrawable bg = primary ? n(i(context, 12.0f), -608196, 0, 0) : n(i(context, 12.0f), -15131352, i(context, 1.0f), -14275782);
        view.setBackground(new RippleDrawable(ColorStateList.valueOf(primary ? 855638016 : 587202559), bg, null));
        view.setClickable(true);
        view.setFocusable(true);
        return view;
    }

    /**
     * Rounded-rectangle drawable. A stroke is set only when strokeWidthPx is positive, so callers
     * pass 0, 0 for a fill-only shape.
     */
    public static GradientDrawable n(float radius, int fillColor, int strokeWidthPx, int strokeColor) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(fillColor);
        gradientDrawable.setCornerRadius(radius);
        if (strokeWidthPx > 0) {
            gradientDrawable.setStroke(strokeWidthPx, strokeColor);
        }
        return gradientDrawable;
    }

    public static int d(long value) {
        // Casting down and comparing back to the long detects overflow: 2147483648L casts to
        // -2147483648, the comparison fails and Preconditions rejects the argument.
        int result = (int) value;
        Preconditions.checkArgument(result == value, "Out of range: %s", value);
        return result;
    }

    // Closes the resource; a failure while closing is attached to the pending cause.
    public static final void e(Closeable resource, Throwable cause) throws IOException {
        // A null resource is ignored. When cause is null, an exception from close propagates to
        // the caller. When a cause is present the catch takes every Throwable, so close never
        // replaces it.
        if (resource != null) {
            if (cause == null) {
                resource.close();
            } else {
                try {
                    resource.close();
                } catch (Throwable closeError) {
                    cause.addSuppressed(closeError);
                }
            }
        }
    }

    public static FallbackOptions f(ExoTrackSelection selection) {
        // The same now is used for every index, so the count reflects one instant. The total
        // length and the excluded count are passed to FallbackOptions together with the fixed
        // values 1 and 0.
        long now = SystemClock.elapsedRealtime();
        int length = selection.length();
        int excluded = 0;
        for (int index = 0; index < length; index++) {
            if (selection.isTrackExcluded(index, now)) {
                excluded++;
            }
        }
        return new FallbackOptions(1, 0, length, excluded);
    }

    // First index in [pos, limit) of a date-token character, or of a delimiter when invert is set.
    public static int g(String input, int pos, int limit, boolean invert) {
        for (; pos < limit; pos++) {
            char c = input.charAt(pos);
            // Token characters are digits, letters, colon, control characters other than tab, and
            // anything from DEL upward. Everything else, such as space, tab or comma, is a
            // delimiter. With invert false the scan stops at the first token character, with
            // invert true at the first delimiter; limit is returned when none is found.
            boolean tokenChar = c < ' ' && c != '\t' || c >= '\u007f' || '0' <= c && c <= '9'
                    || 'a' <= c && c <= 'z' || 'A' <= c && c <= 'Z' || c == ':';
            if (tokenChar == !invert) {
                return pos;
            }
        }
        return limit;
    }

    // Decodes an IPv6 literal in input[pos, limit); returns null if it is malformed.
    public static final InetAddress h(int pos, int limit, String input) {
        try {
            // Bytes are filled two per 16-bit group. b is the next byte to write, compress is the
            // byte index just after a "::" (-1 if none seen), and groupOffset is the start of the
            // group being read.
            byte[] address = new byte[16];
            int b = 0;
            int compress = -1;
            int groupOffset = -1;
            while (pos < limit) {
                // A ninth group would overrun the 16 bytes, so further input at b == 16 is
                // rejected.
                if (b == 16) {
                    return null;
                }
                int afterColons = pos + 2;
                if (afterColons <= limit && StringsKt.startsWith(input, "::", pos, false)) {
                    // "::" may appear only once
                    if (compress != -1) {
                        return null;
                    }
                    // The "::" leaves the current group as zero, so it always stands for at least
                    // one zero group, and compress marks where the missing groups will later be
                    // inserted. Input ending in "::" stops here.
                    b += 2;
                    if (afterColons == limit) {
                        compress = b;
                        break;
                    }
                    compress = b;
                    groupOffset = afterColons;
                } else {
                    // After the first group, each group must be preceded by a single ':'. A '.'
                    // instead means the group just read was the first part of a dotted IPv4 tail.
                    if (b != 0) {
                        if (!StringsKt.startsWith(input, ":", pos, false)) {
                            if (StringsKt.startsWith(input, ".", pos, false)) {
                                // dotted IPv4 address in the last four bytes
                                int addressOffset;
                                // The dotted tail is re-read from groupOffset, the start of that
                                // group, writing from b - 2 so it overwrites the two bytes just
                                // stored for it.
                                int addressStart = addressOffset = b - 2;
                                int partEnd;
                                for (; groupOffset < limit; groupOffset = partEnd) {
                                    if (addressOffset == 16) {
                                        return null;
                                    }
                                    if (addressOffset != addressStart) {
                                        if (input.charAt(groupOffset) != '.') {
                                            return null;
                                        }
                                        groupOffset++;
                                    }
                                    int part = 0;
                                    for (partEnd = groupOffset; partEnd < limit; partEnd++) {
                                        char c = input.charAt(partEnd);
                                        if (c < '0' || c > '9') {
                                            break;
                                        }
                                        // Rejects a leading zero followed by more digits, such as
                                        // "01" or "00"; a lone "0" is accepted.
                                        if (part == 0 && groupOffset != partEnd) {
                                            return null;
                                        }
                                        part = part * 10 + c - '0';
                                        if (part > 255) {
                                            return null;
                                        }
                                    }
                                    if (partEnd - groupOffset == 0) {
                                        return null;
                                    }
                                    address[addressOffset] = (byte) part;
                                    addressOffset++;
                                }
                                // Exactly four parts are required: four bytes written from b - 2
                                // end at b + 2, which becomes the new end. Fewer or more parts, or
                                // a separator other than ':' or '.', reach the return null below.
                                if (addressOffset == b + 2) {
                                    b += 2;
                                    break;
                                }
                            }
                            return null;
                        }
                        pos++;
                    }
                    groupOffset = pos;
                }
                // Reads hex digits until a non-hex character. For example "db8" gives value 0xdb8,
                // stored as bytes 0x0d and 0xb8. An empty group or one longer than four digits is
                // malformed.
                pos = groupOffset;
                int value = 0;
                for (; pos < limit; pos++) {
                    int digit = Util.parseHexDigit(input.charAt(pos));
                    if (digit == -1) {
                        break;
                    }
                    value = (value << 4) + digit;
                }
                int groupLength = pos - groupOffset;
                if (groupLength == 0 || groupLength > 4) {
                    return null;
                }
                int next = b + 1;
                address[b] = (byte) (value >>> 8 & 0xff);
                b += 2;
                address[next] = (byte) (value & 0xff);
            }
            // With fewer than 16 bytes filled, a "::" is required. The bytes written after
            // compress move to the end and the gap is zero-filled. For "::1", b is 4 and compress
            // is 2, so bytes 2..3 move to 14..15 and bytes 2..13 become zero.
            if (b != 16) {
                if (compress == -1) {
                    return null;
                }
                int length = b - compress;
                System.arraycopy(address, compress, address, 16 - length, length);
                Arrays.fill(address, compress, 16 - b + compress, (byte) 0);
            }
            return InetAddress.getByAddress(address);
        } catch (Throwable thrown) {
            // getByAddress declares UnknownHostException, which it throws only for an illegal
            // array length. sneakyRethrow passes any throwable on unchecked rather than wrapping
            // it.
            throw sneakyRethrow(thrown);
        }
    }

    public static int j(byte[] bytes) {
        int length = bytes.length;
        if (length < 4) {
            throw new IllegalArgumentException(Strings.lenientFormat("array too small: %s < %s", Integer.valueOf(length),
                    Integer.valueOf(4)));
        }
        // Big-endian: {0x12, 0x34, 0x56, 0x78} gives 0x12345678. Only bytes[0] is left unmasked
        // because shifting it by 24 pushes its sign-extension bits out of the int. Bytes past
        // index 3 are ignored.
        return bytes[3] & 0xff | (bytes[0] << 24 | (bytes[1] & 0xff) << 16 | (bytes[2] & 0xff) << 8);
    }

    public static int k(int[] array, int target, int start, int end) {
        // Linear search of array[start, end). Returns -1 when target is absent or when start >=
        // end.
        for (; start < end; start++) {
            if (array[start] == target) {
                return start;
            }
        }
        return -1;
    }

    // True on API 33 and later, or on a Tiramisu preview build.
    public static boolean l() {
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= 33) {
            return true;
        }
        // On API 32, a preview build's codename is compared lexicographically against "TIRAMISU",
        // so later preview codenames also pass. Both sides are upper-cased with Locale.ROOT so the
        // result does not depend on the device locale. A release build reports "REL" and is
        // excluded.
        if (sdk >= 32) {
            String codename = Build.VERSION.CODENAME;
            if (!"REL".equals(codename)) {
                Locale locale = Locale.ROOT;
                if (codename.toUpperCase(locale).compareTo("Tiramisu".toUpperCase(locale)) >= 0) {
                    return true;
                }
            }
        }
        return false;
    }

    public static int o(long value) {
        // Saturating cast: 3000000000L gives Integer.MAX_VALUE and -3000000000L gives
        // Integer.MIN_VALUE; values in range are unchanged. d() rejects the same out-of-range
        // input instead.
        if (value > 2147483647L) {
            return Integer.MAX_VALUE;
        }
        if (value < -2147483648L) {
            return Integer.MIN_VALUE;
        }
        return (int) value;
    }

    public static Dialog p(Activity activity, String eyebrow, String title, String message, boolean cancelable, com.bumptech.glide.manager.g_2... buttons) {
        // Builds a bottom-anchored sheet: a vertical panel with rounded top corners, a handle bar,
        // an optional eyebrow, a title, an optional scrollable message and a column of buttons.
        // eyebrow must be non-null because isEmpty is called on it; message may be null. The
        // dialog is returned unshown.
        Dialog dialog = new Dialog(activity);
        // Feature 1 is Window.FEATURE_NO_TITLE. It must be requested before setContentView.
        dialog.requestWindowFeature(1);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelable);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(1);
        int dp = i(activity, 22.0f);
        GradientDrawable containerBg = new GradientDrawable();
        containerBg.setColor(-15657956);
        float f = dp;
        // Corner radii come in x/y pairs for top-left, top-right, bottom-right and bottom-left, so
        // only the top two corners are rounded.
        containerBg.setCornerRadii(new float[]{f, f, f, f, 0.0f, 0.0f, 0.0f, 0.0f});
        containerBg.setStroke(i(activity, 1.0f), -14275782);
        layout.setBackground(containerBg);
        layout.setPadding(i(activity, 22.0f), i(activity, 10.0f), i(activity, 22.0f), i(activity, 20.0f));
        View handle = new View(activity);
        handle.setBackground(n(i(activity, 2.0f), 872415231, 0, 0));
        LinearLayout.LayoutParams handleParams = new LinearLayout.LayoutParams(i(activity, 40.0f), i(activity, 4.0f));
        handleParams.gravity = 1;
        handleParams.bottomMargin = i(activity, 16.0f);
        layout.addView(handle, handleParams);
        if (!eyebrow.isEmpty()) {
            TextView eyebrowLabel = new TextView(activity);
            eyebrowLabel.setText(eyebrow.toUpperCase(Locale.ROOT));
            eyebrowLabel.setTextColor(-608196);
            eyebrowLabel.setTextSize(11.0f);
            eyebrowLabel.setLetterSpacing(0.15f);
            eyebrowLabel.setTypeface(Typeface.DEFAULT_BOLD);
            eyebrowLabel.setBackground(n(i(activity, 99.0f), 536262716, 0, 0));
            eyebrowLabel.setPadding(i(activity, 10.0f), i(activity, 4.0f), i(activity, 10.0f), i(activity, 4.0f));
            LinearLayout.LayoutParams eyebrowParams = new LinearLayout.LayoutParams(-2, -2);
            eyebrowParams.bottomMargin = i(activity, 10.0f);
            layout.addView(eyebrowLabel, eyebrowParams);
        }
        TextView titleView = new TextView(activity);
        titleView.setText(title);
        titleView.setTextColor(-1249548);
        titleView.setTextSize(20.0f);
        titleView.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        layout.addView(titleView);
        if (message != null && !message.isEmpty()) {
            TextView messageView = new TextView(activity);
            messageView.setText(message);
            messageView.setTextColor(-638783756);
            messageView.setTextSize(15.0f);
            messageView.setLineSpacing(0.0f, 1.25f);
            messageView.setTextIsSelectable(false);
            ScrollView scrollView = new ScrollView(activity);
            scrollView.addView(messageView);
            LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(-1, -2);
            scrollParams.topMargin = i(activity, 8.0f);
            layout.addView(scrollView, scrollParams);
            // The message area is capped at 45% of the display height, for example 900 px on a
            // 2000 px display. The clamp is posted, so it runs on the view's message queue after
            // this method returns.
            int maxH = (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.45f);
            scrollView.post(new ViewHeightClamp(scrollView, maxH, 1));
        }
        LinearLayout buttonRow = new LinearLayout(activity);
        buttonRow.setOrientation(1);
        LinearLayout.LayoutParams buttonRowParams = new LinearLayout.LayoutParams(-1, -2);
        buttonRowParams.topMargin = i(activity, 20.0f);
        layout.addView(buttonRow, buttonRowParams);
        // Null buttons are skipped. Each label comes from btn.j and its primary style from btn.i.
        // Only buttons after the first get a 10 dp top margin. The test uses the row's child
        // count, so skipped nulls leave no gap.
        for (final com.bumptech.glide.manager.g_2 btn : buttons) {
            if (btn != null) {
                TextView btnView = c(activity, (String) btn.j, btn.i);
                btnView.setOnClickListener(new SearchItemClickListener(cancelable, btn, dialog));
                LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(-1, -2);
                if (buttonRow.getChildCount() > 0) {
                    btnParams.topMargin = i(activity, 10.0f);
                }
                buttonRow.addView(btnView, btnParams);
            }
        }
        FrameLayout wrapper = new FrameLayout(activity);
        // Gravity 80 is Gravity.BOTTOM, which pins the panel to the bottom of the wrapper.
        wrapper.addView(layout, new FrameLayout.LayoutParams(-1, -2, 80));
        dialog.setContentView(wrapper);
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background lets the panel's rounded corners show. Flag 2 is
            // FLAG_DIM_BEHIND and works with the 0.7 dim amount.
            window.setBackgroundDrawable(new ColorDrawable(0));
            window.setLayout(-1, -2);
            window.setGravity(80);
            window.addFlags(2);
            window.setDimAmount(0.7f);
            window.setWindowAnimations(android.R.style.Animation_InputMethod);
            window.getDecorView().setOnApplyWindowInsetsListener(new InsetsPaddingListener(layout, activity));
        }
        return dialog;
    }

    public static void q(Switch sw) {
        int[] thumbColors = new int[2];
        thumbColors[0] = -608196;
        thumbColors[1] = -4604212;
        int[] trackColors = new int[2];
        trackColors[0] = -2131314628;
        trackColors[1] = 1429880914;
        // The checked state set comes first because a ColorStateList uses the first matching
        // entry. The empty set matches any state, so index 1 of each color array is the unchecked
        // default.
        int[][] states = {new int[]{android.R.attr.state_checked}, new int[0]};
        sw.setThumbTintList(new ColorStateList(states, thumbColors));
        sw.setTrackTintList(new ColorStateList(states, trackColors));
    }

    public static int[] r(Collection coll) {
        // Every collection is unboxed one element at a time through Number.intValue.
        Object[] values = coll.toArray();
        int length = values.length;
        int[] result = new int[length];
        for (int i2 = 0; i2 < length; i2++) {
            Object o = values[i2];
            // A null element throws NullPointerException here, and a non-Number element throws
            // ClassCastException on the next line.
            o.getClass();
            result[i2] = ((Number) o).intValue();
        }
        return result;
    }

    // Canonical host: compressed IPv6 text, an IPv4 literal, or a lower-case ASCII domain; null if invalid.
    public static final String s(String host) {
        String result = null;
        // Any colon sends the host down the IP-literal path, with or without surrounding brackets;
        // a malformed literal returns null.
        if (host.contains(":")) {
            InetAddress address;
            if (StringsKt.startsWith(host, "[", false) && host.endsWith("]")) {
                address = h(1, host.length() - 1, host);
            } else {
                address = h(0, host.length(), host);
            }
            if (address == null) {
                return null;
            }
            byte[] bytes = address.getAddress();
            // h() always yields 16 bytes, but getByAddress returns an IPv4 address for an
            // IPv4-mapped form such as ::ffff:1.2.3.4. That case falls through to getHostAddress
            // and gives 1.2.3.4.
            if (bytes.length == 16) {
                // find the longest run of zero groups, written as "::"
                int longestRunOffset = -1;
                int longestRunLength = 0;
                int runEnd;
                for (int runStart = 0; runStart < bytes.length; runStart = runEnd + 2) {
                    for (runEnd = runStart; runEnd < 16 && bytes[runEnd] == 0 && bytes[runEnd + 1] == 0; runEnd += 2) {
                    }
                    int runLength = runEnd - runStart;
                    // Only runs of at least two zero groups (4 bytes) are compressed, and the
                    // first of equally long runs wins because the comparison is strict. For
                    // 2001:db8:0:0:0:0:0:1 the run starts at byte 4 with length 10, so only the
                    // groups at bytes 0, 2 and 14 are written.
                    if (runLength > longestRunLength && runLength >= 4) {
                        longestRunOffset = runStart;
                        longestRunLength = runLength;
                    }
                }
                Buffer buffer = new Buffer();
                int index = 0;
                while (index < bytes.length) {
                    // At the run's start one ':' is written and the run is skipped; the next group
                    // adds its own ':' separator, giving "::". A run ending at byte 16 has no next
                    // group, so the second ':' is written here.
                    if (index == longestRunOffset) {
                        buffer.writeByte(58);
                        index += longestRunLength;
                        if (index == 16) {
                            buffer.writeByte(58);
                        }
                        continue;
                    }
                    if (index > 0) {
                        buffer.writeByte(58);
                    }
                    buffer.writeHexadecimalUnsignedLong((bytes[index] & 0xff) << 8 | bytes[index + 1] & 0xff);
                    index += 2;
                }
                return buffer.readString(buffer.size(), Charsets.UTF_8);
            }
            if (bytes.length != 4) {
                throw new AssertionError("Invalid IPv6 address: '" + host + "'");
            }
            return address.getHostAddress();
        }
        try {
            // IDN.toASCII throws IllegalArgumentException for an invalid name, which leaves result
            // null. The lower-cased name is rejected if it is empty or if any character is a
            // control character, non-ASCII, or one of the listed delimiters.
            String ascii = IDN.toASCII(host);
            String lowerCase = ascii.toLowerCase(Locale.US);
            if (lowerCase.length() == 0) {
                return null;
            }
            int length = lowerCase.length();
            for (int index = 0; index < length; index++) {
                char c = lowerCase.charAt(index);
                if (c <= 31 || c >= 127 || " #%/:?@[\\]".indexOf(c) != -1) {
                    return result;
                }
            }
            result = lowerCase;
        } catch (IllegalArgumentException e) {
            // not a valid international domain name
        }
        return result;
    }

    public static int i(Context context, float value) {
        // Converts dp to pixels with rounding: 22 dp at density 2.75 is 60.5, which rounds to 61.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so callers need not declare a
        // checked type. The cast is erased, so the original throwable is thrown unchanged. The
        // RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
