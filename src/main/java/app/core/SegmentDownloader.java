/*
 * Downloads one part of a download into a file, resuming from the written count kept in item.parts
 * and trying at most five times. The downloaded counter and the failed and stalled flags are
 * passed in, so the caller can read shared progress and whether a part gave up. Every access to
 * item.parts is synchronized on item, because the same JSON array is updated while bytes arrive.
 */
package app.core;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;

public final class SegmentDownloader implements Runnable {
    public final Context context;
    public final DownloadItem item;
    public final SearchState request;
    public final File file;
    /**
     * Selects this part's [lower, upper, written] entry in item.parts.
     */
    public final int index;
    public final AtomicLong downloaded;
    public final AtomicBoolean failed;
    public final AtomicBoolean stalled;

    public SegmentDownloader(Context context, DownloadItem item, SearchState request,
                             File file, int index, AtomicLong downloaded,
                             AtomicBoolean failed, AtomicBoolean stalled) {
        this.context = context;
        this.item = item;
        this.request = request;
        this.file = file;
        this.index = index;
        this.downloaded = downloaded;
        this.failed = failed;
        this.stalled = stalled;
    }

    @Override
    public final void run() {
        Context context = this.context;
        DownloadItem item = this.item;
        SearchState request = this.request;
        File file = this.file;
        int index = this.index;
        AtomicLong downloaded = this.downloaded;
        AtomicBoolean failed = this.failed;
        AtomicBoolean stalled = this.stalled;
        int k = 0;

        // 0 完成，1 failed，2 stalled，3 取消
        int fail;
        // 重试 5次
        while (true) {
            // After five attempts, the part is marked stalled when e_2.q is true and failed when
            // it is false.
            if (k >= 5) {
                if (com.bumptech.glide.e_2.q(context)) {
                    fail = 2;
                } else {
                    fail = 1;
                }
                break;
            }

            if (item.cancelled) {
                fail = 3;
                break;
            }

            long lower;
            long upper;
            long written;
            // Reads the part bounds under the item lock. lower and upper are inclusive offsets,
            // and written counts the bytes already stored from lower.
            synchronized (item) {
                JSONArray part = item.parts.optJSONArray(index);
                lower = part.optLong(0);
                upper = part.optLong(1);
                written = part.optLong(2);
            }

            // part 获取完毕
            if (upper >= 0 && lower + written > upper) {
                fail = 0;
                break;
            }

            // 请求构建
            Request.Builder b = new Request.Builder();
            b.url(request.url);
            // The Range header is sent only when request.done is set, and it asks for the rest of
            // the part, from lower + written to upper.
            if (request.done) {
                b.header("Range", "bytes=" + (lower + written) + "-" + upper);
            }

            // 读写
            try (Response r = DownloadUtils.httpClient.newCall(b.build()).execute()) {
                int status = r.code();
                // These statuses wait 700 ms and retry once; the same kind of status on a later
                // attempt ends the part as stalled.
                if (status == 401 || status == 403 || status == 404 || status == 410 || status == 416) {
                    if (k >= 1) {
                        fail = 2;
                        break;
                    }
                    DownloadUtils.waitUnlessStopped(item, 700L);
                } else if (!r.isSuccessful() || r.body() == null || request.done && status != 206) {
                    DownloadUtils.waitUnlessStopped(item, 1000L << Math.min(k, 3));
                } else {
                    // 成功请求
                    boolean cancelled = false;
                    try (InputStream in = r.body().byteStream()) {
                        // 写入文件
                        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
                            // 从已写入的位置继续写入
                            raf.seek(lower + written);
                            byte[] buffer = new byte[65536];

                            while (true) {
                                int read = in.read(buffer);
                                if (read <= 0) {
                                    break;
                                }

                                // 下载已取消
                                if (item.cancelled) {
                                    cancelled = true;
                                    break;
                                }

                                raf.write(buffer, 0, read);
                                written += (long) read;
                                downloaded.addAndGet(read);

                                // The written count is stored after every buffer, so the next
                                // attempt resumes after the last full write.
                                synchronized (item) {
                                    try {
                                        item.parts.optJSONArray(index).put(2, written);
                                    } catch (Exception ignored) {
                                    }
                                }
                            }
                        }
                    }

                    if (cancelled) {
                        fail = 3;
                        break;
                    }

                    // With a range, a stream that ends before upper is thrown as an IOException,
                    // so the catch below handles it like any other I/O failure.
                    if (request.done && lower + written <= upper) {
                        throw new IOException("part ended early");
                    }

                    // 写入完成
                    fail = 0;
                    break;
                }
            } catch (IOException ignored) {
                // Without a range the part cannot resume, so written and the shared downloaded
                // counter are reset to zero and the next attempt starts over.
                if (!request.done) {
                    synchronized (item) {
                        try {
                            item.parts.optJSONArray(index).put(2, 0);
                        } catch (Exception ignoredPut) {
                        }
                    }
                    downloaded.set(0L);
                }

                // When e_2.q is false, the part fails at once; otherwise it backs off 800 to 6400
                // ms.
                if (!com.bumptech.glide.e_2.q(context)) {
                    fail = 1;
                    break;
                }

                DownloadUtils.waitUnlessStopped(item, 800L << Math.min(k, 3));
            }
            ++k;
        }

        // Completion and cancellation leave both flags untouched.
        if (fail == 1) {
            failed.set(true);
        } else if (fail == 2) {
            stalled.set(true);
        }
    }
}
