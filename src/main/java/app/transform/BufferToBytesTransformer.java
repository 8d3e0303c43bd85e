/*
 * Turns a resource either into itself (mode 0) or, for any other mode, into a BytesResource
 * holding the bytes of a ByteBuffer reached through the resource's value.
 */
package app.transform;

import com.bumptech.glide.load.Options;

import com.bumptech.glide.load.engine.Resource;

import com.bumptech.glide.load.resource.bytes.BytesResource;

import com.bumptech.glide.load.resource.gif.GifDrawable;

import com.bumptech.glide.util.ByteBufferUtil;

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
                // The resource's value must be a GifDrawable, or this cast throws
                // ClassCastException.
                ByteBuffer buffer = ((GifDrawable) resource.get()).getBuffer();
                byte[] bytes;
                // Every byte from index 0 up to the limit is copied, whatever the source's
                // current position.
                bytes = ByteBufferUtil.toBytes(buffer);
                return new BytesResource(bytes);
            }
        }
    }
}
