/*
 * Gathers static helpers used across the app: a non-negative check, arithmetic on multi-limb
 * numbers, EXIF-aware bitmap decoding, and methods that build Intents for the app's screens and
 * for external links. The limb routines share one layout in which every limb below the top holds
 * 30 unsigned bits and the top limb carries the sign, so every call on a number must use the same
 * len. Instances add font loading: subclasses supply the abstract c and d hooks, while shared code
 * writes font data to a temporary file and builds a Typeface from it.
 */
package android.support.v4.media.session;

import app.core.DownloadIndex;
import app.core.DownloadItem;
import app.core.MediaItem;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.core.graphics.TypefaceCompatUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import online.bravoza.app.DetailActivity;
import online.bravoza.app.DownloadsActivity;
import online.bravoza.app.ListActivity;
import online.bravoza.app.MainActivity;
import online.bravoza.app.PlayerActivity;

import org.json.JSONObject;

import androidx.exifinterface.media.ExifInterface;

import androidx.media3.common.ParserException;

public abstract class b_2 {
    public b_2() {
        new ConcurrentHashMap<>();
    }

    /**
     * Zero passes and only negatives throw; for example, b("count", -3) throws with the message
     * "count (-3) must be >= 0".
     */
    public static void b(String name, long value) {
        if (value < 0L) {
            throw new IllegalArgumentException(name + " (" + value + ") must be >= 0");
        }
    }

    // Returns -1 when the 30-bit limbs equal the single value x, else 0.
    public static int k(int len, int x, int[] y) {
        // The XOR is zero only when the low limb equals x, and OR-ing in the higher limbs keeps r
        // zero only if all of them are zero.
        int r = x ^ y[0];

        for (int i = 1; i < len; ++i) {
            r |= y[i];
        }

        // Branch-free zero test: r == 0 gives 0 - 1 = -1, whose sign shift is -1. Any nonzero r
        // makes (r>>>1 | r&1) at least 1, so the shift gives 0.
        r = (r >>> 1 | r & 1) - 1;

        return r >> 31;
    }

    // Negates a number stored in 30-bit limbs in place and returns the sign of the top limb.
    public static int q(int len, int[] x) {
        int msw = len - 1;
        int c = 0;

        for (int i = 0; i < msw; ++i) {
            // The borrow moves down as a signed carry. For example, negating a limb of 5 gives c =
            // -5, stores 2^30 - 5, and carries -1 into the next limb.
            c = c - x[i];
            x[i] = c & 0x3fffffff;
            c >>= 30;
        }

        c = c - x[msw];
        // The top limb is stored unmasked so it keeps the sign. c >> 30 is then -1 for a small
        // negative result and 0 for a small non-negative one.
        x[msw] = c;

        return c >> 30;
    }

    // Adds y to x (both in 30-bit limbs) in place and returns the sign of the top limb.
    public static int a(int len, int[] x, int[] y) {
        int msw = len - 1;
        int c = 0;

        for (int i = 0; i < msw; ++i) {
            // Each limb sum is split into its low 30 bits and an arithmetic-shifted carry, so
            // negative limbs propagate as borrows.
            c += x[i] + y[i];
            x[i] = c & 0x3fffffff;
            c >>= 30;
        }

        c += x[msw] + y[msw];
        x[msw] = c;

        return c >> 30;
    }

    // Applies the 2x2 matrix t to (a, b) modulo r, dividing by 2^30; t0 is the limb inverse for r.
    public static void x(int len, int[] a, int[] b, int[] t, int t0, int[] r) {
        int v1 = t[0];
        int v2 = t[1];
        int u1 = t[2];
        int u2 = t[3];

        int msw = len - 1;
        // sa and sb are all ones when a or b is negative, which adds the matching matrix
        // coefficients into md and me as sign corrections.
        int sa = a[msw] >> 31;
        int sb = b[msw] >> 31;

        int md = (v1 & sa) + (v2 & sb);
        int me = (sa & u1) + (sb & u2);

        long cd = (long) v2 * b[0] + (long) v1 * a[0];
        long ce = (long) b[0] * u2 + (long) a[0] * u1;

        long m0 = r[0];
        // Treat t0 as the inverse of r[0] modulo 2^30. Then adding mda times r to the d
        // combination clears the low 30 bits of its limb 0, and the same holds for mea and e. This
        // makes the >> 30 shifts below exact divisions.
        long mda = md - ((int) cd * t0 + md & 0x3fffffff);
        long mea = me - ((int) ce * t0 + me & 0x3fffffff);

        long carryE = m0 * mea + ce >> 30;
        long carryD = m0 * mda + cd >> 30;

        // Each pass writes limb k-1 from the terms of limb k, so the result moves down one limb.
        // The final carries become the signed top limbs.
        for (int k = 1; k < len; ++k) {
            long mk = r[k];
            long ak = a[k];
            long bk = b[k];
            long nd = mk * mda + (v2 * bk + v1 * ak) + carryD;
            long ne = mk * mea + (bk * u2 + ak * u1) + carryE;
            a[k - 1] = (int) nd & 0x3fffffff;
            carryD = nd >> 30;
            b[k - 1] = (int) ne & 0x3fffffff;
            carryE = ne >> 30;
        }
        a[msw] = (int) carryD;
        b[msw] = (int) carryE;
    }

    // Applies the 2x2 matrix r to (a, t) and divides both by 2^30.
    public static void y(int len, int[] a, int[] t, int[] r) {
        long v1 = r[0];
        long v2 = r[1];
        long u1 = r[2];
        long u2 = r[3];

        long a0 = a[0];
        long t0 = t[0];

        // Only the carry of each limb-0 combination is kept and its low 30 bits are dropped; this
        // shift is where the division by 2^30 happens.
        long c1 = v2 * t0 + v1 * a0 >> 30;
        long c2 = t0 * u2 + a0 * u1 >> 30;

        for (int k = 1; k < len; ++k) {
            long ak = a[k];
            long tk = t[k];
            long n1 = v2 * tk + v1 * ak + c1;
            long n2 = u2 * tk + u1 * ak + c2;
            a[k - 1] = (int) n1 & 0x3fffffff;
            t[k - 1] = 0x3fffffff & (int) n2;
            c2 = n2 >> 30;
            c1 = n1 >> 30;
        }
        a[len - 1] = (int) c1;
        t[len - 1] = (int) c2;
    }

    // Repacks 30-bit limbs into 32-bit words; len is the bit count.
    public static void h(int len, int[] src, int[] dst) {
        int i = 0;
        // Bits collect in a 64-bit spill, and each output word takes its low 32 bits. For example,
        // len 64 reads limbs 0 and 1 (60 bits) for word 0, which leaves 28 bits, then limb 2 for
        // word 1.
        long spill = 0L;
        int spillLen = 0;
        int out = 0;

        while (len > 0) {
            int toSpill = Math.min(32, len);

            for (; spillLen < toSpill; spillLen += 30) {
                spill |= (long) src[i] << spillLen;
                ++i;
            }

            dst[out] = (int) spill;
            spill >>>= 32;
            spillLen -= 32;
            len -= 32;
            ++out;
        }
    }

    // Repacks 32-bit words into 30-bit limbs; len is the bit count.
    public static void j(int len, int[] src, int[] dst) {
        int i = 0;
        long spill = 0L;
        int spillLen = 0;
        int out = 0;

        while (len > 0) {
            int toSpill = Math.min(30, len);

            while (spillLen < toSpill) {
                // The mask keeps each word unsigned so its sign bit does not spread into the
                // higher spill bits. For example, len 60 takes word 0 for limb 0, which leaves 2
                // bits, then adds word 1 shifted by 2 for limb 1.
                spill |= (src[i] & 4294967295L) << spillLen;
                spillLen += 32;
                ++i;
            }

            dst[out] = (int) spill & 0x3fffffff;
            spill >>>= 30;
            spillLen -= 30;
            len -= 30;
            ++out;
        }
    }

    public static Bitmap g(byte[] data, int max) throws IOException {
        // Decodes only the first max bytes; a null bitmap becomes a ParserException before any
        // EXIF parsing.
        Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, max, null);

        if (bmp == null) {
            throw ParserException.createForMalformedContainer("Could not decode image data", new IllegalStateException());
        }

        ExifInterface exif;

        try (InputStream inputStream = new ByteArrayInputStream(data)) {
            exif = new ExifInterface(inputStream);
        }

        String tag = exif.getAttribute("Orientation");
        // A missing or non-numeric Orientation tag leaves the default of 1, which means no
        // rotation.
        int orientation = 1;

        if (tag != null) {
            try {
                orientation = Integer.parseInt(tag);
            } catch (NumberFormatException ignored) {
            }
        }

        int degrees = 0;

        // Maps the orientation to degrees: 3 and 4 give 180, 6 and 7 give 90, 5 and 8 give 270,
        // and any other value gives 0.
        switch (orientation) {
            case 3:
            case 4:
                degrees = 180;
                break;
            case 5:
            case 8:
                degrees = 270;
                break;

            case 6:
            case 7:
                degrees = 90;
                break;
            default:
                break;
        }

        if (degrees != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            // A rotated copy is made; for 90 or 270 degrees its width and height are swapped.
            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, false);
        }

        return bmp;
    }

    public static void i(Activity activity) {
        activity.startActivity(new Intent(activity, DownloadsActivity.class));
    }

    public static void l(Activity activity, String url) {
        // A null or empty url does nothing. When no activity can handle the link, a toast is shown
        // instead of the exception propagating.
        if (url != null && !url.isEmpty()) {
            try {
                activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)).addFlags(268435456));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(activity, "No app can open this link", 0).show();
            }
        }
    }

    public static boolean n(Uri uri) {
        return uri != null && "content".equals(uri.getScheme()) && "media".equals(uri.getAuthority());
    }

    public static void o(Activity activity, String title, String spec) {
        activity.startActivity(new Intent(activity, ListActivity.class).putExtra("title", title).putExtra("spec", spec));
    }

    public static void p(MainActivity activity, JSONObject channel) {
        // optString returns an empty string for missing keys, so a channel without an id, name or
        // logo still launches with empty extras.
        activity.startActivity(new Intent(activity, PlayerActivity.class).putExtra("live", channel.optString("id"))
                .putExtra("liveName", channel.optString("name")).putExtra("liveLogo", channel.optString("logo")));
    }

    public static void r(Activity activity, MediaItem item, int season, int episode) {
        // A null item is ignored. If DownloadIndex finds a download for this item, season and
        // episode, its id is added as dl.
        if (item == null) {
            return;
        }
        Intent intent = new Intent(activity, PlayerActivity.class).putExtra("item", item.toJson().toString())
                .putExtra("season", season).putExtra("episode", episode);
        DownloadItem download = DownloadIndex.findReady(activity, item, season, episode);
        if (download != null) {
            intent.putExtra("dl", download.itemId);
        }
        activity.startActivity(intent);
    }

    public static void s(Activity activity, DownloadItem download) {
        // Season and episode are raised to at least 1, so stored values of 0 or below open episode
        // 1 of season 1.
        activity.startActivity(new Intent(activity, PlayerActivity.class).putExtra("item", download.itemJson)
                .putExtra("season", Math.max(1, download.season)).putExtra("episode", Math.max(1, download.episode))
                .putExtra("dl", download.itemId));
    }

    public static final void t(Object result) {
        // A Failure's exception is rethrown unchecked through sneakyThrow; any other result
        // returns normally.
        if (result instanceof kotlin.Result.Failure) {
            throw sneakyThrow(((kotlin.Result.Failure) result).exception);
        }
    }

    public static void u(Activity activity, MediaItem item) {
        // Detail opens only for a non-null item whose id is positive.
        if (item != null && item.id > 0) {
            activity.startActivity(new Intent(activity, DetailActivity.class).putExtra("item", item.toJson().toString()));
        }
    }

    public static String v(int color) {
        // Alpha is scaled to 0..1 with three decimals. For example, opaque red gives
        // rgba(255,0,0,1.000). Locale.US keeps the decimal separator a dot.
        Object[] args = {Color.red(color), Color.green(color), Color.blue(color), Color.alpha(color) / 255.0};
        return String.format(Locale.US, "rgba(%d,%d,%d,%.3f)", args);
    }

    public static Bundle w(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        // The class loader is set before the contents are touched so parcelled classes in the
        // bundle can be resolved. A bad parcel is logged and returns null.
        bundle.setClassLoader(b_2.class.getClassLoader());
        try {
            // Forces unparcelling so a bad parcel is caught here.
            bundle.isEmpty();
            return bundle;
        } catch (BadParcelableException e) {
            Log.e("MediaSessionCompat", "Could not unparcel the data.");
            return null;
        }
    }

    public Typeface f(PlayerActivity ctx, Resources resources, int id, String outPath) {
        Typeface t;
        // Gets a temp file from getTempFile and builds the Typeface from its path only when copyToFile
        // succeeds for this resources and id. A missing file, a false result or a RuntimeException
        // gives null, and the file is always deleted.
        File tempFile = TypefaceCompatUtil.getTempFile(ctx);

        if (tempFile == null) {
            return null;
        }

        try {
            if (TypefaceCompatUtil.copyToFile(tempFile, resources, id)) {
                t = Typeface.createFromFile(tempFile.getPath());
            } else {
                t = null;
            }
        } catch (RuntimeException ex) {
            t = null;
        } finally {
            tempFile.delete();
        }
        return t;
    }

    public abstract Typeface c(PlayerActivity ctx, androidx.core.content.res.FontResourcesParserCompat.FontFamilyFilesResourceEntry family, Resources resources);
    public abstract Typeface d(PlayerActivity ctx, androidx.core.provider.FontsContractCompat.FontInfo[] fonts);

    // Picks the font closest to regular weight, preferring upright styles.
    public androidx.core.provider.FontsContractCompat.FontInfo m(androidx.core.provider.FontsContractCompat.FontInfo[] fonts) {
        androidx.core.provider.FontsContractCompat.FontInfo bestFont = null;
        int bestScore = Integer.MAX_VALUE;

        for (int i = 0; i < fonts.length; ++i) {
            androidx.core.provider.FontsContractCompat.FontInfo font = fonts[i];
            // The score doubles the distance from weight 400 and adds 1 for italic, so italic only
            // breaks ties. For example, 400 italic (1) beats 500 upright (200), and 400 upright
            // (0) beats 400 italic.
            int score = Math.abs(font.getWeight() - 400) * 2;
            if (font.isItalic()) {
                score += 1;
            }
            // The strict comparison keeps the first font when scores are equal; an empty array
            // returns null.
            if (bestFont == null || bestScore > score) {
                bestFont = font;
                bestScore = score;
            }
        }
        return bestFont;
    }

    public Typeface e(PlayerActivity ctx, InputStream stream) {
        Typeface t;
        // Same flow as f, except copyToFile fills the temp file from the stream. The file is deleted
        // whether or not a Typeface was created.
        File tempFile = TypefaceCompatUtil.getTempFile(ctx);

        if (tempFile == null) {
            return null;
        }

        try {
            if (TypefaceCompatUtil.copyToFile(tempFile, stream)) {
                t = Typeface.createFromFile(tempFile.getPath());
            } else {
                t = null;
            }
        } catch (RuntimeException ex) {
            t = null;
        } finally {
            tempFile.delete();
        }
        return t;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T lets a checked exception escape without being declared. The
        // RuntimeException return type only lets callers write throw in front of the call.
        throw (T) thrown;
    }
}
