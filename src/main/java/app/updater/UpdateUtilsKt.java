/*
 * Gathers static helpers for an in-app update and for an HTTP/TLS stack. startUpdate builds a
 * non-cancelable progress dialog, collects candidate APK URLs from a JSON object and hands them to
 * a worker thread. downloadApk, sha256Hex and installApk stream an APK to disk, hash it and commit
 * it through a PackageInstaller session. The other methods stand alone: byte-range and bounds
 * checks, ASCII case folding and comparison, TLS handshake capture from an SSLSession, scrollbar
 * metrics for a layout manager, and integer range helpers. The only shared
 * state is the updateStarted flag, which makes repeated startUpdate calls return at once.
 */
package app.updater;

import E.InstallSessionCompat;

import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import okhttp3.CipherSuite;
import okhttp3.Handshake;
import okhttp3.TlsVersion;
import okhttp3.internal.Util;

import kotlin.ranges.IntProgression;
import kotlin.ranges.IntRange;

import app.core.SpeedCheckTask;
import app.core.UpdateDownloadTask;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import online.bravoza.app.InstallReceiver;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class UpdateUtilsKt {
    /**
     * Set to true by startUpdate before any work is done; while it is true, further startUpdate
     * calls build no dialog and start no thread.
     */
    public static volatile boolean updateStarted = false;

    /**
     * Compares byteCount bytes from each array, starting at the given offsets, and stops at the
     * first difference. No bounds are checked, so callers must make sure both ranges fit or an
     * ArrayIndexOutOfBoundsException escapes.
     */
    public static final boolean regionMatches(int aOffset, int bOffset, int byteCount, byte[] a, byte[] b) {
        Intrinsics.checkNotNullParameter(a, "a");
        Intrinsics.checkNotNullParameter(b, "b");
        for (int i = 0; i < byteCount; i++) {
            if (a[i + aOffset] != b[i + bOffset]) {
                return false;
            }
        }
        return true;
    }

    public static final void checkOffsetAndCount(long size, long offset, long byteCount) {
        // OR-ing offset and byteCount gives a negative value if either one is negative, so one
        // test covers both. Writing size - offset < byteCount avoids the overflow that offset +
        // byteCount could hit. Example: size=10, offset=4, byteCount=7 leaves 6 < 7 and throws.
        if ((offset | byteCount) < 0 || offset > size || size - offset < byteCount) {
            throw new ArrayIndexOutOfBoundsException("size=" + size + " offset=" + offset + " byteCount=" + byteCount);
        }
    }

    /**
     * Returns 0 when there are no children, no items or a missing edge child. Without
     * childrenStartAtEnd it counts adapter positions from one child to the other, inclusive:
     * positions 3 and 7 give 5. With the flag it returns the pixel span from child1's decorated
     * start to child2's decorated end, capped at the helper's total space.
     */
    public static int countItemsBetween(RecyclerView.State state, OrientationHelper helper, View child1, View child2, RecyclerView.LayoutManager layoutManager, boolean childrenStartAtEnd) {
        if (layoutManager.getChildCount() == 0 || state.getItemCount() == 0 || child1 == null || child2 == null) {
            return 0;
        }
        if (!childrenStartAtEnd) {
            return Math.abs(layoutManager.getPosition(child1) - layoutManager.getPosition(child2)) + 1;
        }
        return Math.min(helper.getTotalSpace(), helper.getDecoratedEnd(child2) - helper.getDecoratedStart(child1));
    }

    /**
     * The offset is the number of items before the first visible one, or, with
     * smoothScrollbarEnabled, the number after the last. With 50 items and positions 10 and 14
     * that is 10, or 50-14-1=35. With childrenStartAtEnd the count is converted to pixels: it is
     * multiplied by the average decorated size of the visible items, and the distance child1 sits
     * before the start padding is added. A 500px span over 5 items turns 35 into 3500 plus that
     * shift.
     */
    public static int computeScrollOffset(RecyclerView.State state, OrientationHelper helper, View child1, View child2, RecyclerView.LayoutManager layoutManager, boolean childrenStartAtEnd, boolean smoothScrollbarEnabled) {
        if (layoutManager.getChildCount() == 0 || state.getItemCount() == 0 || child1 == null || child2 == null) {
            return 0;
        }
        int min = Math.min(layoutManager.getPosition(child1), layoutManager.getPosition(child2));
        int max = Math.max(layoutManager.getPosition(child1), layoutManager.getPosition(child2));
        int max2 = smoothScrollbarEnabled ? Math.max(0, (state.getItemCount() - max) - 1) : Math.max(0, min);
        if (!childrenStartAtEnd) {
            return max2;
        }
        return Math.round(max2 * ((float) Math.abs(helper.getDecoratedEnd(child2) - helper.getDecoratedStart(child1)) / (Math.abs(layoutManager.getPosition(child1) - layoutManager.getPosition(child2)) + 1)) + (helper.getStartAfterPadding() - helper.getDecoratedStart(child1)));
    }

    /**
     * Without smoothScrollbarEnabled this returns the item count itself. With it, it returns the
     * average pixel size of the items from child1 to child2 multiplied by the item count: 500px
     * over 5 items with 50 items gives 5000. The float result is truncated, not rounded.
     */
    public static int computeScrollExtent(RecyclerView.State state, OrientationHelper helper, View child1, View child2, RecyclerView.LayoutManager layoutManager, boolean smoothScrollbarEnabled) {
        if (layoutManager.getChildCount() == 0 || state.getItemCount() == 0 || child1 == null || child2 == null) {
            return 0;
        }
        if (!smoothScrollbarEnabled) {
            return state.getItemCount();
        }
        return (int) (((float) (helper.getDecoratedEnd(child2) - helper.getDecoratedStart(child1)) / (Math.abs(layoutManager.getPosition(child1) - layoutManager.getPosition(child2)) + 1)) * state.getItemCount());
    }

    /**
     * Blocks on network I/O, so it must run off the main thread, and progress reaches the UI
     * through runOnUiThread. Any status other than 200 throws, including a redirect the connection
     * did not follow. The connection is always disconnected in the finally block.
     */
    public static void downloadApk(Activity activity, String urlStr, File dest, ProgressBar progressBar, TextView statusText) throws Exception {
        int code;
        long total;
        long downloaded = 0;
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(30000);
        conn.setInstanceFollowRedirects(true);
        conn.setRequestProperty("User-Agent", "BravoZaApp/6.3");
        try {
            code = conn.getResponseCode();
            if (code != 200) {
                throw new Exception("HTTP " + code);
            }
            // This is -1 when the server sends no length. In that case pct stays -1, which equals
            // lastPct's starting value, so no progress update is ever posted.
            total = conn.getContentLengthLong();
            InputStream in = conn.getInputStream();
            try {
                OutputStream out = new FileOutputStream(dest);
                try {
                    byte[] buf = new byte[65536];
                    int lastPct = -1;
                    while (true) {
                        int n = in.read(buf);
                        if (n <= 0) {
                            break;
                        }
                        out.write(buf, 0, n);
                        downloaded += n;
                        // Progress is posted only when the whole percentage changes, so at most
                        // about 101 UI tasks run however many chunks arrive. Example: 3,000,000 of
                        // 12,000,000 bytes gives 25.
                        final int pct = total > 0 ? (int) ((100 * downloaded) / total) : -1;
                        if (pct != lastPct) {
                            lastPct = pct;
                            final long finalDownloaded = downloaded;
                            final long finalTotal = total;
                            activity.runOnUiThread(new SpeedCheckTask(progressBar, pct, statusText, finalTotal, finalDownloaded));
                        }
                    }
                } catch (Throwable th) {
                    try {
                        out.close();
                    } catch (Throwable th3) {
                        // A failure while closing is attached as a suppressed exception, so the
                        // original failure is the one rethrown.
                        th.addSuppressed(th3);
                    }
                    throw th;
                }
                out.close();
            } catch (Throwable th2) {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Throwable th4) {
                        th2.addSuppressed(th4);
                    }
                }
                throw th2;
            }
            in.close();
            // Checked only after both streams are closed. A short body with a known length throws,
            // and the partly written dest file is left in place.
            if (total > 0 && downloaded != total) {
                throw new Exception("incomplete");
            }
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Identical references match at once, and strings of different lengths never match. Characters
     * that are not letters must be equal exactly; letters pass when they differ only in ASCII
     * case, and non-ASCII characters are compared exactly.
     */
    public static boolean equalsIgnoreCase(String str, String str2) {
        int length = str.length();
        if (str == str2) {
            return true;
        }
        if (length != str2.length()) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            char charAt = str.charAt(i);
            char charAt2 = str2.charAt(i);
            // Unsigned char arithmetic: only ASCII letters may differ by case
            if (charAt != charAt2 && ((char) ((charAt | ' ') - 97) >= 26 || (char) ((charAt | ' ') - 97) != (char) ((charAt2 | ' ') - 97))) {
                return false;
            }
        }
        return true;
    }

    /**
     * A missing cipher suite or protocol fails with IllegalStateException, and the null suite or
     * protocol NONE fails with IOException, so no handshake is built for a session that never
     * negotiated. Both certificate arrays are copied into immutable lists, and an absent array
     * becomes an empty list.
     */
    public static Handshake readHandshake(SSLSession session) throws IOException {
        List peerCertificatesList;
        List emptyList = CollectionsKt.emptyList();
        String cipherSuite = session.getCipherSuite();
        if (cipherSuite == null) {
            throw new IllegalStateException("cipherSuite == null");
        }
        if (cipherSuite.equals("TLS_NULL_WITH_NULL_NULL") || cipherSuite.equals("SSL_NULL_WITH_NULL_NULL")) {
            throw new IOException("cipherSuite == ".concat(cipherSuite));
        }
        CipherSuite cipherSuiteForJavaName = CipherSuite.Companion.forJavaName(cipherSuite);
        String protocol = session.getProtocol();
        if (protocol == null) {
            throw new IllegalStateException("tlsVersion == null");
        }
        if ("NONE".equals(protocol)) {
            throw new IOException("tlsVersion == NONE");
        }
        TlsVersion forJavaName = TlsVersion.Companion.forJavaName(protocol);
        try {
            Certificate[] peerCertificates = session.getPeerCertificates();
            List copied = peerCertificates != null ? Util.immutableListOf(Arrays.copyOf(peerCertificates, peerCertificates.length)) : null;
            peerCertificatesList = copied == null ? emptyList : copied;
        } catch (SSLPeerUnverifiedException unused) {
            peerCertificatesList = emptyList;
        }
        Certificate[] localCertificates = session.getLocalCertificates();
        List finalPeerCertificates = peerCertificatesList;
        return new Handshake(forJavaName, cipherSuiteForJavaName, localCertificates != null ? Util.immutableListOf(Arrays.copyOf(localCertificates, localCertificates.length)) : emptyList, () -> finalPeerCertificates);
    }

    /**
     * XORs the high 32 bits into the low 32, the same result as Long.hashCode: 1L << 32 gives 1,
     * and -1L gives 0.
     */
    public static int longHashCode(long value) {
        return (int) (value ^ (value >>> 32));
    }

    /**
     * Streams the APK into a full-install session (mode 1) limited to this app's own package, then
     * commits it, with the outcome broadcast to InstallReceiver. The file I/O blocks. Any failure
     * before commit closes the session and rethrows.
     */
    public static void installApk(Activity activity, File apkFile) throws IOException {
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(1);
        params.setAppPackageName(activity.getPackageName());
        if (Build.VERSION.SDK_INT >= 31) {
            InstallSessionCompat.configureSessionParams(params);
        }
        int sessionId = installer.createSession(params);
        PackageInstaller.Session session = installer.openSession(sessionId);
        try {
            InputStream in = new FileInputStream(apkFile);
            try {
                OutputStream out = session.openWrite("update.apk", 0, apkFile.length());
                try {
                    byte[] buf = new byte[65536];
                    while (true) {
                        int n = in.read(buf);
                        if (n <= 0) {
                            break;
                        }
                        out.write(buf, 0, n);
                    }
                    // fsync pushes the written bytes to storage. The stream is closed before
                    // commit below, because all session writes must be finished first.
                    session.fsync(out);
                } catch (Throwable th2) {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (Throwable th3) {
                            th2.addSuppressed(th3);
                        }
                    }
                    throw th2;
                }
                if (out != null) {
                    out.close();
                }
            } catch (Throwable th4) {
                try {
                    in.close();
                } catch (Throwable th5) {
                    th4.addSuppressed(th5);
                }
                throw th4;
            }
            in.close();
            // From API 31 a PendingIntent must declare its mutability. It is made mutable so the
            // installer can add status extras to the broadcast Intent. Using the session id as
            // request code keeps a separate PendingIntent for each session.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= 31) {
                flags |= PendingIntent.FLAG_MUTABLE;
            }
            session.commit(PendingIntent.getBroadcast(activity, sessionId, new Intent(activity, InstallReceiver.class), flags).getIntentSender());
        } catch (Throwable th) {
            if (session != null) {
                try {
                    session.close();
                } catch (Throwable th6) {
                    th.addSuppressed(th6);
                }
            }
            throw th;
        }
        // This releases only this session handle; the commit has already been handed to the
        // installer.
        session.close();
    }

    public static boolean isDebugBuild() {
        return BuildConfig.debug;
    }

    /**
     * Wraps Collections.singletonList, which returns an immutable one-element list and accepts a
     * null element.
     */
    public static List singletonList2(Object obj) {
        List singletonList = Collections.singletonList(obj);
        Intrinsics.checkNotNullExpressionValue(singletonList, "singletonList(element)");
        return singletonList;
    }

    /**
     * Reads the file in 64 KiB chunks, so a large APK is hashed without being loaded whole. The
     * 32-byte digest is returned as 64 lower-case hex characters.
     */
    public static String sha256Hex(File f) throws IOException, NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        InputStream in = new FileInputStream(f);
        try {
            byte[] buf = new byte[65536];
            while (true) {
                int n = in.read(buf);
                if (n <= 0) {
                    break;
                }
                md.update(buf, 0, n);
            }
        } catch (Throwable th) {
            try {
                in.close();
            } catch (Throwable th2) {
                th.addSuppressed(th2);
            }
            throw th;
        }
        in.close();
        StringBuilder sb = new StringBuilder();
        for (byte b : md.digest()) {
            // Formatter treats a negative Byte as unsigned, so (byte) -1 becomes ff. Locale.ROOT
            // keeps the output in ASCII digits.
            sb.append(String.format(Locale.ROOT, "%02x", Byte.valueOf(b)));
        }
        return sb.toString();
    }

    /**
     * Must be called on the UI thread, since it builds and shows a dialog. It then hands the URLs,
     * views, expected hash and dialog to an UpdateDownloadTask on a new thread.
     */
    public static void startUpdate(Activity activity, JSONObject upd) {
        if (updateStarted) {
            return;
        }
        updateStarted = true;
        // URLs keep the order of the apk array, with empty entries skipped, followed by apkUrl
        // when that is non-empty and not already listed.
        ArrayList urls = new ArrayList();
        JSONArray arr = upd.optJSONArray("apk");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                if (!arr.optString(i).isEmpty()) {
                    urls.add(arr.optString(i));
                }
            }
        }
        String single = upd.optString("apkUrl");
        if (!single.isEmpty() && !urls.contains(single)) {
            urls.add(single);
        }
        // Lower-cased into the same form that sha256Hex returns.
        final String sha = upd.optString("sha256").toLowerCase(Locale.ROOT);
        final Dialog dialog = new Dialog(activity);
        // Window feature 1 removes the title bar. The dialog is not cancelable, so neither back
        // nor an outside tap can dismiss it during the update.
        dialog.requestWindowFeature(1);
        dialog.setCancelable(false);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(1);
        root.setBackground(com.bumptech.glide.f_2.n(com.bumptech.glide.f_2.i(activity, 20.0f), -15657956, com.bumptech.glide.f_2.i(activity, 1.0f), -14275782));
        int pad = com.bumptech.glide.f_2.i(activity, 22.0f);
        root.setPadding(pad, pad, pad, pad);
        final TextView title = new TextView(activity);
        title.setText("Updating BravoZa");
        title.setTextColor(-1249548);
        title.setTextSize(18.0f);
        title.setTypeface(Typeface.create("sans-serif-medium", 1));
        root.addView(title);
        final TextView status = new TextView(activity);
        status.setText("Starting download\u2026");
        status.setTextColor(-7366999);
        status.setTextSize(14.0f);
        status.setPadding(0, com.bumptech.glide.f_2.i(activity, 6.0f), 0, com.bumptech.glide.f_2.i(activity, 14.0f));
        root.addView(status);
        final ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        // Starts indeterminate because the download size is not yet known.
        bar.setIndeterminate(true);
        bar.setProgressTintList(ColorStateList.valueOf(-608196));
        bar.setIndeterminateTintList(ColorStateList.valueOf(-608196));
        bar.setProgressBackgroundTintList(ColorStateList.valueOf(-15131352));
        root.addView(bar, new LinearLayout.LayoutParams(-1, com.bumptech.glide.f_2.i(activity, 6.0f)));
        dialog.setContentView(root);
        // A transparent window background leaves only the root's own background visible. The
        // window spans 88% of the screen width (1080 px gives 950), wraps its height and is
        // centered.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            android.util.DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            dialog.getWindow().setLayout((int) (dm.widthPixels * 0.88f), -2);
            dialog.getWindow().setGravity(17);
        }
        dialog.show();
        // Started after show, so the views the task receives are already attached.
        new Thread(new UpdateDownloadTask(activity, urls, bar, status, sha, dialog)).start();
    }

    /**
     * Keeps the range's endpoints and direction but replaces the step size: a range with step -1
     * and a step of 3 give a progression with step -3. A zero or negative step throws.
     */
    public static IntProgression withStep(IntRange range, int step) {
        Intrinsics.checkNotNullParameter(range, "<this>");
        if (step <= 0) {
            throw new IllegalArgumentException("Step must be positive, was: " + step + ".");
        }
        return new IntProgression(range.getFirst(), range.getLast(), range.getStep() > 0 ? step : -step);
    }

    /**
     * Returns the same String instance when it contains no A-Z. Otherwise it copies the string
     * once and converts from the first uppercase letter on. XOR with 0x20 flips the case bit, so
     * 'A' (65) becomes 'a' (97). Non-ASCII letters are never changed.
     */
    public static String toLowerAscii(String str) {
        int length = str.length();
        for (int i = 0; i < length; i++) {
            char charAt = str.charAt(i);
            if ('A' <= charAt && charAt <= 'Z') {
                char[] charArray = str.toCharArray();
                for (int j = i; j < length; j++) {
                    char ch = charArray[j];
                    if ('A' <= ch && ch <= 'Z') {
                        charArray[j] = (char) (ch ^ ' ');
                    }
                }
                return String.valueOf(charArray);
            }
        }
        return str;
    }

    /**
     * Works the same way as toLowerAscii for a-z: 'q' (113) XOR 0x20 gives 'Q' (81).
     */
    public static String toUpperAscii(String str) {
        int length = str.length();
        for (int i = 0; i < length; i++) {
            char charAt = str.charAt(i);
            if ('a' <= charAt && charAt <= 'z') {
                char[] charArray = str.toCharArray();
                for (int j = i; j < length; j++) {
                    char ch = charArray[j];
                    if ('a' <= ch && ch <= 'z') {
                        charArray[j] = (char) (ch ^ ' ');
                    }
                }
                return String.valueOf(charArray);
            }
        }
        return str;
    }

    /**
     * Builds the ascending range start..end-1 with step 1. When end is Integer.MIN_VALUE it
     * returns the empty range, because end - 1 would wrap to Integer.MAX_VALUE.
     */
    public static IntRange downTo(int start, int end) {
        return end <= Integer.MIN_VALUE ? IntRange.Companion.getEMPTY() : new IntRange(start, end - 1);
    }
}
