/*
 * Stand-in for media3's HLS module (media3-exoplayer-hls), which no registry here serves.
 * DefaultMediaSourceFactory loads HlsMediaSource.Factory by name for .m3u8 items; this one reads the
 * playlist (a master playlist's first variant, or a media playlist) and plays its segments in order
 * through media3's own progressive source and TS extractor. Live reloading, alternate renditions
 * and encryption are not covered.
 */
package androidx.media3.exoplayer.hls;

import android.net.Uri;
import android.os.Handler;
import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Timeline;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSourceInputStream;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import androidx.media3.exoplayer.source.CompositeMediaSource;
import androidx.media3.exoplayer.source.ConcatenatingMediaSource2;
import androidx.media3.exoplayer.source.MediaPeriod;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.upstream.Allocator;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ts.TsExtractor;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Fetches the playlist on a background thread, then on the preparing thread makes the built
 * concatenation of segment sources its only child, passing that child's timeline and periods
 * through; a fetch or parse IOException is kept and rethrown from
 * maybeThrowSourceInfoRefreshError.
 */
public final class HlsMediaSource extends CompositeMediaSource<Void> {

    public static final class Factory implements MediaSource.Factory {
        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        @Override
        public Factory setDrmSessionManagerProvider(DrmSessionManagerProvider provider) { return this; }

        @Override
        public Factory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy policy) { return this; }

        @Override
        public int[] getSupportedTypes() { return new int[]{C.CONTENT_TYPE_HLS}; }

        @Override
        public HlsMediaSource createMediaSource(MediaItem mediaItem) {
            return new HlsMediaSource(mediaItem, dataSourceFactory);
        }
    }

    private final MediaItem mediaItem;
    private final DataSource.Factory dataSourceFactory;
    @Nullable private MediaSource segments;
    @Nullable private IOException loadError;

    private HlsMediaSource(MediaItem mediaItem, DataSource.Factory dataSourceFactory) {
        this.mediaItem = mediaItem;
        this.dataSourceFactory = dataSourceFactory;
    }

    @Override
    public MediaItem getMediaItem() { return mediaItem; }

    @Override
    protected void prepareSourceInternal(@Nullable TransferListener transferListener) {
        super.prepareSourceInternal(transferListener);
        Handler handler = Util.createHandlerForCurrentLooper();
        Uri uri = mediaItem.localConfiguration.uri;
        new Thread(() -> {
            try {
                MediaSource source = load(uri);
                handler.post(() -> { segments = source; prepareChildSource(null, source); });
            } catch (IOException e) {
                handler.post(() -> loadError = e);
            }
        }, "hls-playlist").start();
    }

    @Override
    public void maybeThrowSourceInfoRefreshError() throws IOException {
        if (loadError != null) throw loadError;
        super.maybeThrowSourceInfoRefreshError();
    }

    /** Reads the playlist; a master playlist is followed to its first variant. */
    private MediaSource load(Uri uri) throws IOException {
        String text = read(uri);
        String[] lines = text.split("\r?\n");
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].startsWith("#EXT-X-STREAM-INF") && i + 1 < lines.length) {
                return load(resolve(uri, lines[i + 1].trim()));
            }
        }
        ConcatenatingMediaSource2.Builder builder = new ConcatenatingMediaSource2.Builder();
        ProgressiveMediaSource.Factory progressive = new ProgressiveMediaSource.Factory(dataSourceFactory,
                () -> new Extractor[]{new TsExtractor()});
        long durationUs = C.TIME_UNSET;
        for (String line : lines) {
            line = line.trim();
            if (line.startsWith("#EXTINF:")) {
                durationUs = (long) (Double.parseDouble(line.substring(8).split(",")[0]) * C.MICROS_PER_SECOND);
            } else if (!line.isEmpty() && !line.startsWith("#")) {
                builder.add(progressive.createMediaSource(MediaItem.fromUri(resolve(uri, line))), Util.usToMs(durationUs));
            }
        }
        return builder.setMediaItem(mediaItem).build();
    }

    private String read(Uri uri) throws IOException {
        DataSource dataSource = dataSourceFactory.createDataSource();
        try (InputStream in = new DataSourceInputStream(dataSource, new DataSpec(uri))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static Uri resolve(Uri base, String ref) {
        return Uri.parse(java.net.URI.create(base.toString()).resolve(ref).toString());
    }

    @Override
    protected void onChildSourceInfoRefreshed(Void id, MediaSource mediaSource, Timeline timeline) {
        refreshSourceInfo(timeline);
    }

    @Override
    public MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator, long startPositionUs) {
        return segments.createPeriod(id, allocator, startPositionUs);
    }

    @Override
    public void releasePeriod(MediaPeriod mediaPeriod) {
        segments.releasePeriod(mediaPeriod);
    }
}
