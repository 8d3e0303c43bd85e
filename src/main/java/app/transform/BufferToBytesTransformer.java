/*
 * Turns a resource either into itself (mode 0) or, for any other mode, into a BytesResource
 * holding the bytes of a ByteBuffer reached through the resource's value.
 */
package app.transform;

import L1.CacheCleaner;

import M0.Options;

import O0.Resource;

import V0.BytesResource;

import Z0.NamedThreadFactory;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class BufferToBytesTransformer implements ResourceTransformer {
    /**
     * Shared mode-0 instance that returns every resource unchanged.
     */
    public static final BufferToBytesTransformer IDENTITY = new BufferToBytesTransformer(0);
    public final int mode;

    public BufferToBytesTransformer(int mode) {
        this.mode = mode;
    }

    @Override
    public Resource transform(Resource resource, Options options) {
        switch (this.mode) {
            case 0 -> {
                return resource;
            }
            default -> {
                // The resource's value must be a NamedThreadFactory, or this cast throws
                // ClassCastException.
                ByteBuffer buffer = ((NamedThreadFactory) resource.get()).state.loader.decoder.buffer.asReadOnlyBuffer();
                CacheCleaner backing;
                if (!buffer.isReadOnly() && buffer.hasArray()) {
                    backing = new CacheCleaner(buffer.array(), buffer.arrayOffset(), buffer.limit());
                } else {
                    backing = null;
                }
                byte[] bytes;
                // Reuse the backing array only when it covers the whole buffer; otherwise copy.
                if (backing != null && backing.offset == 0 && backing.limit == ((byte[]) backing.data).length) {
                    bytes = buffer.array();
                } else {
                    // The copy is taken from a separate read-only view, so setting its position to
                    // 0 does not move the source buffer. Every byte from index 0 up to the limit
                    // is copied, whatever the source's current position.
                    ByteBuffer copy = buffer.asReadOnlyBuffer();
                    bytes = new byte[copy.limit()];
                    ((Buffer) copy).position(0);
                    copy.get(bytes);
                }
                return new BytesResource(bytes);
            }
        }
    }
}
