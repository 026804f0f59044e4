/*
 * Pure functions that pick raster scale factors. They round a density up to a half step, multiply
 * two scales, and bound a scale so that the surface stays within MAX_STEP, MAX_PIXELS and
 * MAX_SIDE. They also map logical extents to whole pixels.
 */
package dev.oneo.nsgo;

/** Pure raster-geometry policy. */
final class RasterScale {
    /** The largest raster scale. */
    static final float MAX_STEP = 4.0f;
    /** The largest raster area, in pixels. */
    static final long MAX_PIXELS = 16L * 1024 * 1024;
    /** The longest raster edge, in pixels. */
    static final int MAX_SIDE = 16 * 1024;

    private RasterScale() {
    }

    /** Rounds a density up to the next half step, capped at the fixed
     *  ceiling; densities up to one map to one. */
    static float step(float density) {
        // The negated test also sends NaN to 1.
        if (!(density > 1.0f)) {
            return 1.0f;
        }
        // For example, 1.3 gives ceil(2.6)/2 = 1.5, 2.6 gives 3.0, and 5 is capped to 4.
        double doubling = Math.ceil(density * 2.0) / 2.0;
        return (float) Math.min(doubling, MAX_STEP);
    }

    /** A viewport's start-time scale times one capability scale per axis,
     *  never below one and never above the fixed ceiling. */
    static float combine(float viewport, float capability) {
        // Values at or below one, and NaN, count as one, so the product is never below one.
        float left = viewport > 1.0f ? viewport : 1.0f;
        float right = capability > 1.0f ? capability : 1.0f;
        return (float) Math.min(left * right, (double) MAX_STEP);
    }

    /** Bounds a requested density by the fixed ceiling, finite surface
     *  area, and finite edges for the supplied logical size. */
    static float boundedScale(int width, int height, float requested) {
        if (!(requested > 1.0f) || width <= 0 || height <= 0) {
            return 1.0f;
        }
        // For example, 1000x1000 allows sqrt(16777216/1000000), about 4.096, before the area limit
        // is reached.
        double area = Math.sqrt((double) MAX_PIXELS / ((double) width * height));
        // For example, a longest side of 1000 allows 16.384 before an edge would pass 16384.
        double edge = MAX_SIDE / (double) Math.max(width, height);
        double effective = Math.min(requested, MAX_STEP);
        effective = Math.min(effective, area);
        effective = Math.min(effective, edge);
        // Rounding up the scaled sides can still overshoot: step down until both bounds hold.
        while (effective > 1.0) {
            // The products are in long, so the check cannot overflow even for large sides.
            long pixels = (long) Math.ceil(width * effective)
                    * (long) Math.ceil(height * effective);
            if (pixels <= MAX_PIXELS
                    && Math.ceil(Math.max(width, height) * effective) <= MAX_SIDE) {
                break;
            }
            // Steps down by 0.01 until the rounded-up sides fit; if it reaches 1, the loop ends
            // and 1 is returned.
            effective -= 0.01;
        }
        return effective > 1.0 ? (float) effective : 1.0f;
    }

    /** Applies a frame's zoom and screen fit.
     *  A fit only ever contracts, and fit = 1.0 is the no-op case. */
    static float canvasScale(int width, int height, float zoom, float fit) {
        float scale = zoom > 1.0f ? boundedScale(width, height, zoom) : 1.0f;
        // A fit outside the open range 0 to 1 is ignored, and a fit inside it can bring the result
        // below one.
        return fit > 0.0f && fit < 1.0f ? scale * fit : scale;
    }

    /** Maps one logical screen extent into a positive pixel extent, rounded up. */
    static int scaledPixels(int logical, float appliedScale) {
        if (logical <= 0) {
            return 0;
        }
        // For example, logical 101 at scale 1.5 gives ceil(151.5) = 152; a positive extent never
        // maps below one pixel.
        return Math.max(1, (int) Math.ceil((double) logical * appliedScale));
    }
}
