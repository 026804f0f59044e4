/*
 * Reads one pixel frame whose header is two ints followed by RGBA8 bytes, and wraps the tail of
 * the caller's payload array without copying it. copyInto then fills a Bitmap of ARGB_8888 from
 * those bytes, reusing the given bitmap when its dimensions match. size packs the two dimensions
 * into one long key.
 */
package dev.oneo.nsgo;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/** One RGBA8 image frame, copied once into a returned bitmap. */
final class PixelFrame {
    private final int width;
    private final int height;
    private final ByteBuffer rgba;

    private PixelFrame(int width, int height, ByteBuffer rgba) {
        this.width = width;
        this.height = height;
        this.rgba = rgba;
    }

    /**
     * Reads width, height and the rgba8 bytes. A payload must be exactly
     * width x height x 4, so a lying header cannot allocate beyond what was
     * actually sent.
     */
    static PixelFrame read(DataInputStream input, byte[] payload) throws java.io.IOException {
        int width = input.readInt();
        int height = input.readInt();
        // The stream must read from payload, so the bytes left after both ints are exactly the
        // image tail that is wrapped below.
        int length = input.available();
        // The product is taken in long so that large sides cannot overflow; for example 2x3 needs
        // exactly 24 bytes.
        if (width <= 0 || height <= 0 || length % 4 != 0
                || (long) width * (long) height != length / 4) {
            throw new java.io.IOException("wrong dimensions for a pixel frame");
        }
        /* The trailing bytes are the rgba8 image; the rest is our own header. */
        ByteBuffer rgba = ByteBuffer.wrap(payload, payload.length - length, length);
        return new PixelFrame(width, height, rgba);
    }

    /** Packs dimensions into one key: neither can alias the other. */
    long size() {
        return size(width, height);
    }

    /** Packs dimensions into one key: neither can alias the other. */
    static long size(int width, int height) {
        // For example, 2x3 packs to 0x0000000200000003; toUnsignedLong keeps a negative height
        // from sign-extending into the width bits.
        return ((long) width << 32) | Integer.toUnsignedLong(height);
    }

    /** Copies the image into a bitmap, reusing it when the size still matches. */
    Bitmap copyInto(Bitmap reusable) {
        try {
            Bitmap target = reusable;
            // A new bitmap is made whenever there is none or either side differs; otherwise the
            // same object is returned, filled again.
            if (target == null || target.getWidth() != width || target.getHeight() != height) {
                target = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                /* A renderer frame is pixels, not a displayed density. */
                target.setDensity(Bitmap.DENSITY_NONE);
            }
            // Buffers carry a shared position; copying through a duplicate
            // keeps this reader from moving any later reader's source cursor.
            target.copyPixelsFromBuffer(rgba.duplicate());
            return target;
        } catch (RuntimeException | OutOfMemoryError allocation) {
            // A large frame can exceed the app's heap: a failed copy is
            // logged and yields no bitmap instead of throwing.
            android.util.Log.w("nsgo", "pixel frame " + width + "x" + height + ": " + allocation);
            // Callers must treat null as a frame that could not be shown.
            return null;
        }
    }
}
