/*
 * Holds a download's byte counts and identity; getProgress gives a fraction clamped to 1, or 0
 * while the total is unknown.
 */
package app.core;

/**
 *  下载进度
 */
public final class DownloadProgress {
    public long bytesDone;
    public long totalBytes;

    public MediaItem server; // 服务器

    public int tmdbId;
    public int episodeNumber;

    public float getProgress() {
        return totalBytes > 0 ? Math.min(1.0f, (float) bytesDone / totalBytes) : 0.0f;
    }
}
