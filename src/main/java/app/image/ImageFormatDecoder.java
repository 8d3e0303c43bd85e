/*
 * Wraps one image-format Extractor chosen at construction and forwards sniff, init, read and seek to
 * it unchanged, so callers can treat it like the delegate itself. The byte constructor takes the
 * mode directly and picks a PNG or BMP single-image filter from it. The flags constructor always
 * uses mode 2 and picks a JPEG filter. Mode matters only in release: the delegate is released for
 * every mode except 0 and 1.
 */
package app.image;

import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.PositionHolder;
import androidx.media3.extractor.SingleSampleExtractor;

import androidx.media3.extractor.jpeg.JpegExtractor;

import java.io.IOException;

public final class ImageFormatDecoder implements Extractor {
    public final Extractor delegate;
    public final int mode;

    // The byte parameter only tells this constructor apart from the flags one.
    public ImageFormatDecoder(int mode, byte tag) {
        this.mode = mode;
        // Mode 1 selects the PNG filter; 0, 2 and any other value select the BMP filter.
        switch (mode) {
            case 1 -> {
                this.delegate = new SingleSampleExtractor(35152, 2, "image/png");
            }
            default -> {
                this.delegate = new SingleSampleExtractor(16973, 2, "image/bmp");
            }
        }
    }

    public ImageFormatDecoder(int flags) {
        this.mode = 2;
        // If bit 0 is set, a JPEG SingleSampleExtractor is used; if it is clear, JpegExtractor(0) is used.
        // The other flag bits are ignored.
        if ((flags & 1) != 0) {
            this.delegate = new SingleSampleExtractor(65496, 2, "image/jpeg");
        } else {
            this.delegate = new JpegExtractor(0);
        }
    }

    @Override
    public boolean sniff(ExtractorInput input) throws IOException {
        // Every mode takes the same path, so the result is always the delegate's.
        switch (mode) {
            case 0 -> {
                return delegate.sniff(input);
            }
            case 1 -> {
                return delegate.sniff(input);
            }
            default -> {
                return delegate.sniff(input);
            }
        }
    }

    @Override
    public void init(ExtractorOutput options) {
        switch (mode) {
            case 0 -> {
                delegate.init(options);
            }
            case 1 -> {
                delegate.init(options);
            }
            default -> {
                delegate.init(options);
            }
        }
    }

    @Override
    public int read(ExtractorInput input, PositionHolder output) throws IOException {
        switch (mode) {
            case 0 -> {
                return delegate.read(input, output);
            }
            case 1 -> {
                return delegate.read(input, output);
            }
            default -> {
                return delegate.read(input, output);
            }
        }
    }

    @Override
    public void seek(long position, long timeUs) {
        switch (mode) {
            case 0 -> {
                delegate.seek(position, timeUs);
            }
            case 1 -> {
                delegate.seek(position, timeUs);
            }
            default -> {
                delegate.seek(position, timeUs);
            }
        }
    }

    @Override
    public void release() {
        // For modes 0 and 1 this returns without touching the delegate.
        switch (mode) {
            case 0 -> {
            }
            case 1 -> {
            }
            default -> delegate.release();
        }
    }
}
