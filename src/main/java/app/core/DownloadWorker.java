/*
 * Drains DownloadInfo items from a queue it shares with its creator, making up to four HTTP
 * attempts per item and writing each body to a sibling .part file before renaming it onto dl.file.
 * Progress goes out through the shared bytesDownloaded and completedCount counters. An item's
 * final outcome can stop the loop by setting the shared paused or failed flag. Cancellation is
 * read from owner.cancelled before each item, each attempt and each buffer, and from the cancelled
 * flag before each item.
 */
package app.core;

import android.content.Context;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import com.bumptech.glide.e_2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

// Takes items off the shared queue and downloads each one to "<file>.part",
// renaming it to the target file once the transfer is complete.
public final class DownloadWorker implements Runnable {
    public final DownloadItem owner;
    public final AtomicBoolean failed;
    public final AtomicBoolean paused;
    public final AtomicBoolean cancelled;
    /**
     * This is a raw queue, and every polled element is cast to DownloadInfo, so only those may be
     * added. Items that end unfinished are added back at the tail.
     */
    public final ConcurrentLinkedQueue pending;
    public final Context context;
    public final AtomicLong bytesDownloaded;
    public final AtomicInteger completedCount;

    public DownloadWorker(DownloadItem owner, AtomicBoolean failed, AtomicBoolean paused,
                   AtomicBoolean cancelled, ConcurrentLinkedQueue pending, Context context,
                   AtomicLong bytesDownloaded, AtomicInteger completedCount) {
        this.owner = owner;
        this.failed = failed;
        this.paused = paused;
        this.cancelled = cancelled;
        this.pending = pending;
        this.context = context;
        this.bytesDownloaded = bytesDownloaded;
        this.completedCount = completedCount;
    }

    @Override
    public final void run() {
            DownloadItem state = owner;
            AtomicBoolean failed = this.failed;
            AtomicBoolean paused = this.paused;
            AtomicBoolean cancelled = this.cancelled;
            ConcurrentLinkedQueue pending = this.pending;
            Context context = this.context;
            AtomicLong bytesDownloaded = this.bytesDownloaded;
            AtomicInteger completedCount = this.completedCount;
            // The loop also ends when the queue is empty. Setting paused or failed below ends this
            // loop, and any other loop reading the same flag objects stops at its next item.
            while (!state.cancelled && !failed.get() && !paused.get()
                    && !cancelled.get()) {
                DownloadInfo dl = (DownloadInfo) pending.poll();
                if (dl == null) break;

                int outcome = -1; // 0=done 1=offline 2=error 3=stopped, -1 while retrying
                // Attempts run from 0 to 3. Each one either breaks with a final outcome or
                // continues after a wait, which leaves outcome at -1.
                for (int attempt = 0; attempt < 4; attempt++) {
                    if (state.cancelled) {
                        outcome = 3;
                        break;
                    }
                    // The .part file is rewritten from offset zero on every attempt, since a
                    // FileOutputStream opened without append truncates it.
                    File part = new File(dl.file.getPath() + ".part");
                    // got counts only this attempt's bytes, so a failure path can take exactly
                    // that amount back out of the shared total.
                    long got = 0;
                    try {
                        OkHttpClient client = DownloadUtils.httpClient;
                        Request.Builder builder = new Request.Builder();
                        builder.url(dl.fileName);
                        Request request = builder.build();
                        Response resp = client.newCall(request).execute();
                        try {
                            if (resp.code() == 401 || resp.code() == 403
                                    || resp.code() == 404 || resp.code() == 410) {
                                // refused or gone: one more try unless the item is flagged, then give up
                                if (attempt >= 1 || dl.failed) { outcome = 2; break; }
                                DownloadUtils.waitUnlessStopped(state, 700);
                                continue;
                            }
                            if (!resp.isSuccessful() || resp.body() == null) {
                                // The backoff doubles per attempt: 1000, 2000, 4000 and 8000 ms
                                // for attempts 0 to 3. No bytes were counted yet, so nothing is
                                // taken back.
                                DownloadUtils.waitUnlessStopped(state, 1000L << attempt);
                                continue;
                            }
                            // with inProgress set, an HTML or JSON reply is not accepted as the file
                            String contentType = resp.header("Content-Type");
                            if (contentType == null) contentType = "";
                            contentType = contentType.toLowerCase(Locale.ROOT);
                            if (dl.inProgress && (contentType.startsWith("text/html")
                                    || contentType.startsWith("application/json"))) {
                                outcome = 2;
                                break;
                            }
                            // The length is compared below only when positive. A zero or negative
                            // value leaves only the empty-body check.
                            long total = resp.body().contentLength();
                            // The mkdirs result is not checked. If the folder is missing, opening
                            // the .part file throws and the catch treats it as a failed attempt.
                            dl.file.getParentFile().mkdirs();
                            try (InputStream in = resp.body().byteStream();
                                 FileOutputStream out = new FileOutputStream(part)) {
                                byte[] buf = new byte[65536];
                                int read;
                                while ((read = in.read(buf)) > 0) {
                                    if (state.cancelled) {
                                        // Cancelling mid-stream withdraws this attempt's bytes
                                        // from the shared total, drops the partial file and leaves
                                        // with outcome 3.
                                        bytesDownloaded.addAndGet(-got);
                                        part.delete();
                                        outcome = 3;
                                        break;
                                    }
                                    out.write(buf, 0, read);
                                    got += read;
                                    bytesDownloaded.addAndGet(read);
                                }
                            }
                            // This is needed because the break above only leaves the read loop,
                            // not the attempt loop.
                            if (outcome == 3) break;
                            // a stream that closes early is a failed attempt, not a
                            // completed download — retry instead of renaming a bad file.
                            if (got == 0 || (total > 0 && got != total))
                                throw new IOException("short read "
                                        + got + "/" + total);
                            // A failed rename is handled like any I/O error: the .part file is
                            // deleted and the attempt is retried.
                            if (!part.renameTo(dl.file)) throw new IOException("rename");
                            outcome = 0;
                            break;
                        } finally {
                            // Runs on every exit from the inner try, including the continue and
                            // break paths, so no response stays open.
                            resp.close();
                        }
                    } catch (IOException e) {
                        outcome = -1;
                        bytesDownloaded.addAndGet(-got);
                        part.delete();
                        // When e_2.q(context) is false, the item stops retrying at once with
                        // outcome 1. Otherwise it waits 800, 1600, 3200 or 6400 ms and tries
                        // again.
                        if (!e_2.q(context)) {
                            outcome = 1;
                            break;
                        }
                        DownloadUtils.waitUnlessStopped(state, 800L << attempt);
                    }
                }
                // Reached only when every attempt ended in a continue or in the catch's retry
                // path.
                if (outcome == -1) {
                    // every attempt used up: offline counts as a pause, anything else as an error
                    outcome = e_2.q(context) ? 2 : 1;
                }
                if (outcome == 0) {
                    // Only items with inProgress set count toward completedCount. Other finished
                    // items just move the loop on.
                    if (dl.inProgress) completedCount.incrementAndGet();
                    continue;
                }
                if (outcome == 3) {
                    pending.add(dl); // stopped: the item stays queued
                    // Returning instead of breaking skips the flag updates below, so a stop never
                    // marks the run as paused or failed.
                    return;
                }
                // An item whose own failed field is set is dropped on a non-zero outcome, and the
                // worker moves on. Otherwise the item is queued again and a shared flag is set,
                // which ends the loop. For example, outcome 2 on an unflagged item re-queues it
                // and sets failed.
                if (!dl.failed) {
                    pending.add(dl);
                    if (outcome == 1) paused.set(true);
                    else failed.set(true);
                }
            }
    }
}
