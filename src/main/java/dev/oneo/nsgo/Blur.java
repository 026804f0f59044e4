/*
 * Blurs an Android bitmap with a stack blur. The pixels of a copy are converted to premultiplied
 * ARGB, and each row and then each column goes through a sliding window with triangular weights.
 * The pixels are then converted back. One stack buffer sized for the radius is reused by every
 * call to line, so those calls must run one after another. stackRadius turns a CSS-style blur
 * radius into the integer radius that blurred takes.
 */
package dev.oneo.nsgo;

import android.graphics.Bitmap;

final class Blur {

    private Blur() {
    }

    static Bitmap blurred(Bitmap bitmap, int radius) {
        radius = Math.min(254, radius);
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        // A radius below 1 or an empty bitmap returns the input object itself, not a copy.
        if (radius < 1 || width == 0 || height == 0) {
            return bitmap;
        }
        // Works on a mutable ARGB_8888 copy so that setPixels succeeds and the input stays
        // unchanged.
        final Bitmap out = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        final int[] pixels = new int[width * height];
        out.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            // Premultiplying keeps the colour of transparent pixels from bleeding into their
            // neighbours, e.g. 0x80FF0000 becomes 0x80800000.
            pixels[i] = premultiplied(pixels[i]);
        }
        final int[] stack = new int[(2 * radius + 1) * 4];
        for (int y = 0; y < height; y++) {
            line(pixels, y * width, 1, width, radius, stack);
        }
        for (int x = 0; x < width; x++) {
            line(pixels, x, width, height, radius, stack);
        }
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = unpremultiplied(pixels[i]);
        }
        out.setPixels(pixels, 0, width, 0, 0, width, height);
        return out;
    }

    static int stackRadius(float cssRadius) {
        // For example, cssRadius 10 gives 2.449 * 6.27 - 1 ≈ 14.37, which rounds to 14.
        return Math.round((float) Math.sqrt(6.0) * (0.57735f * cssRadius + 0.5f) - 1.0f);
    }

    private static int premultiplied(int color) {
        final int a = color >>> 24;
        if (a == 255) {
            return color;
        }
        return a << 24
                | ((color >> 16 & 0xff) * a / 255) << 16
                | ((color >> 8 & 0xff) * a / 255) << 8
                | (color & 0xff) * a / 255;
    }

    private static int unpremultiplied(int color) {
        final int a = color >>> 24;
        if (a == 255) {
            return color;
        }
        // Zero alpha gives transparent black, which also avoids dividing by zero.
        if (a == 0) {
            return 0;
        }
        return a << 24
                | Math.min(255, ((color >> 16 & 0xff) * 255 / a)) << 16
                | Math.min(255, ((color >> 8 & 0xff) * 255 / a)) << 8
                | Math.min(255, ((color & 0xff) * 255 / a));
    }

    private static int channel(int color, int index) {
        // Index 0 is alpha and index 3 is blue, matching the shifts in line.
        return color >>> (24 - index * 8) & 0xff;
    }

    // One stack-blur pass over a row or column, in place; edge pixels are repeated past the ends.
    private static void line(int[] pixels, int start, int step, int count, int radius, int[] stack) {
        final int span = 2 * radius + 1;
        final int limit = count - 1;
        final long[] sum = new long[4];
        final long[] sumIn = new long[4];
        final long[] sumOut = new long[4];
        // The first pixel fills the left half plus the centre with weights 1..radius+1, and sumOut
        // holds that half.
        for (int i = 0; i <= radius; i++) {
            final int color = pixels[start];
            for (int c = 0; c < 4; c++) {
                final int value = channel(color, c);
                stack[i * 4 + c] = value;
                sum[c] += (long) value * (i + 1);
                sumOut[c] += value;
            }
        }
        for (int i = 1; i <= radius; i++) {
            // The right half gets weights radius..1, and indexes past the end clamp to the last
            // pixel.
            final int color = pixels[start + Math.min(i, limit) * step];
            for (int c = 0; c < 4; c++) {
                final int value = channel(color, c);
                stack[(i + radius) * 4 + c] = value;
                sum[c] += (long) value * (radius + 1 - i);
                sumIn[c] += value;
            }
        }
        // This is the total weight, e.g. radius 1 gives weights 1,2,1 and a divisor of 4.
        final long divisor = (long) (radius + 1) * (radius + 1);
        int stackPointer = radius;
        for (int x = 0; x < count; x++) {
            int output = 0;
            for (int c = 0; c < 4; c++) {
                output |= (int) (sum[c] / divisor) << (24 - c * 8);
                sum[c] -= sumOut[c];
            }
            pixels[start + x * step] = output;
            // The oldest slot leaves the window and is overwritten by the incoming pixel.
            final int left = (stackPointer + span - radius) % span;
            final int color = pixels[start + Math.min(x + radius + 1, limit) * step];
            for (int c = 0; c < 4; c++) {
                final int value = channel(color, c);
                sumOut[c] -= stack[left * 4 + c];
                stack[left * 4 + c] = value;
                sumIn[c] += value;
                sum[c] += sumIn[c];
            }
            // Moving the pointer shifts the new centre entry from the incoming half to the
            // outgoing half.
            stackPointer = (stackPointer + 1) % span;
            for (int c = 0; c < 4; c++) {
                sumOut[c] += stack[stackPointer * 4 + c];
                sumIn[c] -= stack[stackPointer * 4 + c];
            }
        }
    }
}
