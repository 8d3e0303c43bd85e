/*
 * Feeds decoded sample chunks into a track output and, in its other role, forwards a chunk
 * notification to a listener. accept decodes each chunk's payload with its key, appends the bytes
 * to the source's buffer and hands that many bytes to the output. It then records one sample's
 * metadata at a computed time. The constructor decides which role works: accept needs a
 * SampleSource as source, while dispatch needs a CompositeKey.
 */
package app.dispatch;

import app.extractor.TrackOutput;

import app.crypto.ChunkCipher;

import app.sample.SampleChunk;
import app.sample.SampleSource;

import app.util.ByteCursor;
import app.util.Consumer2;
import app.util.Dispatchable;
import app.util.Preconditions;

public final class SampleWriter implements Consumer2, Dispatchable {
    public final Object source;
    public final int track;
    public final long offsetUs;

    public SampleWriter(CompositeKey source, int track, long offsetUs, long duration) {
        this.source = source;
        this.track = track;
        this.offsetUs = offsetUs;
    }

    @Override // app.util.Consumer2
    public void accept(Object item) {
        SampleChunk sampleChunk = (SampleChunk) item;
        SampleSource sampleSource = (SampleSource) this.source;
        Preconditions.checkNotNull(sampleSource.track);
        byte[] data = ChunkCipher.decode(sampleChunk.payload, sampleChunk.key);
        ByteCursor byteCursor = sampleSource.buffer;
        byteCursor.getClass();
        byteCursor.write(data, data.length);
        TrackOutput output = sampleSource.output;
        output.sampleData(byteCursor, data.length, 0);
        long timeUs = sampleChunk.timeUs;
        long sampleTimeUs = this.offsetUs;
        // With the sentinel chunk time, the track's startUs must still be Long.MAX_VALUE and
        // offsetUs is used alone. When startUs is Long.MAX_VALUE, the chunk time is added to
        // offsetUs; otherwise startUs replaces offsetUs. E.g. offsetUs 1000 and timeUs 500 give
        // 1500, or 2500 when startUs is 2000.
        if (timeUs == -9223372036854775807L) {
            Preconditions.checkArgument(sampleSource.track.startUs == Long.MAX_VALUE);
        } else if (sampleSource.track.startUs == Long.MAX_VALUE) {
            sampleTimeUs += timeUs;
        } else {
            sampleTimeUs = timeUs + sampleSource.track.startUs;
        }
        sampleSource.output.sampleMetadata(sampleTimeUs, this.track, data.length, 0, null);
    }

    @Override // app.util.Dispatchable
    public void dispatch(Object listener) {
        ((ResultListener) listener).onChunk((CompositeKey) this.source, this.track, this.offsetUs);
    }

    public SampleWriter(SampleSource sampleSource, long offsetUs, int track) {
        this.source = sampleSource;
        this.offsetUs = offsetUs;
        this.track = track;
    }
}
