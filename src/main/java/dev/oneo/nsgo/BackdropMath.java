/*
 * Decodes a backdrop spec from the stream and computes the integer surface a blur needs, using
 * only plain numbers and no Android drawing state.
 */
package dev.oneo.nsgo;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

/** Backdrop-specific protocol extraction and pure geometry. */
final class BackdropMath {
    private BackdropMath() {}

    /**
     * A spec is active when it blurs or color-filters; sameAs compares the blur and the matrix
     * contents by value.
     */
    static final class Spec {
        final float[] colorMatrix;
        final float blur;
        Spec(float[] colorMatrix, float blur) {
            this.colorMatrix = colorMatrix;
            this.blur = blur;
        }
        boolean active() { return blur > 0f || colorMatrix != null; }
        boolean sameAs(Spec other) {
            return other != null && blur == other.blur && Arrays.equals(colorMatrix, other.colorMatrix);
        }
    }

    /**
     * Reads one flags byte, then twenty color-matrix floats only when flag 0 is set, then the blur
     * radius times blurScale; negative radii clamp to 0, while NaN passes Math.max and is skipped
     * later by the finiteness checks.
     */
    static Spec read(DataInputStream in, float blurScale) throws IOException {
        int flags = in.readUnsignedByte();
        float[] color = null;
        if (Protocol.flag(flags, 0)) {
            color = new float[20];
            for (int i = 0; i < 20; i++) color[i] = in.readFloat();
        }
        return new Spec(color, Math.max(0f, in.readFloat() * blurScale));
    }

    /**
     * Scales the offset column (indices 4, 9, 14, 19) by 255, because ColorMatrix offsets are in
     * 0–255 units; an offset of 0.5 becomes 127.5, and the input array is cloned rather than
     * changed.
     */
    static float[] colorMatrix255(float[] floatMatrix) {
        float[] matrix = floatMatrix.clone();
        for (int i = 4; i < 20; i += 5) matrix[i] *= 255f;
        return matrix;
    }

    /**
     * Pads by three times the blur radius, rounds outward, and clamps to the allowed rect. For
     * example, left 10 and right 110 with blur 4 give a margin of 12, so left max(0, -2) = 0 and
     * right min(200, 122) = 122 inside an allowed 0..200; returns null when nothing remains.
     */
    static int[] paddedBounds(float boundsLeft, float boundsTop, float boundsRight, float boundsBottom,
            float blur, float allowedLeft, float allowedTop, float allowedRight, float allowedBottom) {
        int margin = blur > 0f && Float.isFinite(blur) ? (int) Math.ceil(blur * 3f) : 0;
        int left = Math.max((int) Math.floor(allowedLeft),
                (int) Math.floor(boundsLeft - margin));
        int top = Math.max((int) Math.floor(allowedTop),
                (int) Math.floor(boundsTop - margin));
        int right = Math.min((int) Math.ceil(allowedRight),
                (int) Math.ceil(boundsRight + margin));
        int bottom = Math.min((int) Math.ceil(allowedBottom),
                (int) Math.ceil(boundsBottom + margin));
        return right > left && bottom > top
                ? new int[] { left, top, right, bottom } : null;
    }
}
