/*
 * Pure geometry and colour helpers for edge effects. band turns a mode and metric into a depth;
 * bandRect, captureRect and hairlineRect turn that depth into pixel rectangles along a side;
 * edgeLine and levelMaskLine give gradient endpoints; softTintStops and withAlpha give the fade
 * colours. Each helper writes into a caller-supplied array rather than allocating one. The blur
 * ladder is computed once, in the static initializer, and shared.
 */
package dev.oneo.nsgo;

/**
 * Pure scroll-edge geometry: the band an effect paints along a side, the rect a
 * blur captures, and the colour stops its gradient fades through. Kept off any
 * render engine's types.
 *
 * <p>The soft blur is a ladder of levels, finest first, each blurring twice as
 * much as the one before, up to {@link #SOFT_BLUR}. Tinting ramps DOWN from the
 * edge to clear at the effect's reach; for a soft band in
 * {@link #SOFT_TINT_STEPS} sampled stops of a smoothstep.
 */
final class ScrollEdgeMath {
    /**
     * band returns 0 for this mode and for any unrecognised mode.
     */
    static final int NONE = 0;
    /** A blurred fade to clear, reaching {@link #SOFT_TAIL} beyond its metric. */
    static final int SOFT = 1;
    /** A band exactly its metric deep. */
    static final int HARD = 2;

    /**
     * Every switch below treats any value that is not right, bottom or left as top.
     */
    static final int SIDE_TOP = 0;
    static final int SIDE_RIGHT = 1;
    static final int SIDE_BOTTOM = 2;
    static final int SIDE_LEFT = 3;

    /**
     * The coarsest ladder level's blur; full and gone fractions are divided by it.
     */
    static final float SOFT_BLUR = 10f;
    /**
     * Added to the metric by band for SOFT. softTintStops subtracts it again to find where the
     * fade starts.
     */
    static final float SOFT_TAIL = 24f;
    static final float HARD_BLUR = 6.4f;
    static final float EDGE_TINT = 0.8f;
    /** Tint alpha of a soft band drawn without its blur backdrop. */
    static final float UNBLURRED_SOFT_TINT = 0.85f;
    /** The hard band's analogue of {@link #UNBLURRED_SOFT_TINT}. */
    static final float UNBLURRED_HARD_TINT = 0.95f;
    /** The separated edge's hairline width. */
    static final float HAIRLINE_WIDTH = 0.5f;
    /**
     * The number of intervals; the stop and colour arrays hold one more entry than this.
     */
    static final int SOFT_TINT_STEPS = 8;

    /** The ladder halves its blur until a level is at or below this. */
    private static final float FINEST_LEVEL = 1.5f;

    private ScrollEdgeMath() {
    }

    /** One ladder level: its blur, and the two fractions of the band depth its
     *  mask runs between. */
    static final class Level {
        /**
         * total is the level's blur; full and gone are fractions of the band depth, as listed for
         * LEVELS.
         */
        final float total;
        final float full;
        final float gone;

        Level(float total, float full, float gone) {
            this.total = total;
            this.full = full;
            this.gone = gone;
        }
    }

    /** The ladder, finest first: {@link #SOFT_BLUR} halved until at or below
     *  {@link #FINEST_LEVEL}. A level's {@code full} is {@code 1 - blur/SOFT_BLUR},
     *  its {@code gone} the same for the next finer level's blur (0 for the finest). */
    private static final Level[] LEVELS = buildSoftLevels();

    private static Level[] buildSoftLevels() {
        // Counts the coarsest level, plus one for each halving step taken while still above
        // FINEST_LEVEL. With 10 and 1.5 that gives 10, 5, 2.5 and 1.25, which is 4 levels.
        int count = 1;
        for (float q = SOFT_BLUR; q > FINEST_LEVEL; q /= 2f) {
            count++;
        }
        float[] totals = new float[count];
        totals[0] = SOFT_BLUR;
        for (int k = 1; k < count; k++) {
            totals[k] = totals[k - 1] / 2f;
        }
        Level[] levels = new Level[count];
        float previous = 0f;
        // totals run coarsest first, while the output runs finest first; previous carries the
        // finer level's blur. The result is (1.25, 0.875, 1), (2.5, 0.75, 0.875), (5, 0.5, 0.75)
        // and (10, 0, 0.5), so the level ranges tile the band from 0 to 1.
        for (int k = count - 1, out = 0; k >= 0; k--, out++) {
            float t = totals[k];
            float start = 1f - t / SOFT_BLUR;
            levels[out] = new Level(t, start, 1f - previous / SOFT_BLUR);
            previous = t;
        }
        return levels;
    }

    static Level[] softLevels() {
        // Returns the shared array itself, so callers must not modify it.
        return LEVELS;
    }

    /** The band depth for a mode at a metric -- 0 (nothing) when off or zero. */
    static float band(int mode, float metric) {
        // NaN fails every comparison, so it needs its own check. Example: band(SOFT, 16) = 40 and
        // band(HARD, 16) = 16.
        if (Float.isNaN(metric) || metric <= 0f) {
            return 0f;
        }
        if (mode == SOFT) {
            return metric + SOFT_TAIL;
        }
        if (mode == HARD) {
            return metric;
        }
        return 0f;
    }

    /** The {@code out} rectangle ([left, top, right, bottom], content px) of the
     *  tint band along a side. */
    static void bandRect(int side, int w, int h, int band, int[] out) {
        // Writes all zeros for any empty input, so callers can skip drawing.
        if (w <= 0 || h <= 0 || band <= 0) {
            out[0] = out[1] = out[2] = out[3] = 0;
            return;
        }
        switch (side) {
            case SIDE_BOTTOM:
                // The depth is clamped to the side's extent. For w=300, h=100: band 40 gives
                // [0,60,300,100], and band 150 is clamped to the full [0,0,300,100].
                band = Math.min(band, h);
                out[0] = 0;
                out[1] = h - band;
                out[2] = w;
                out[3] = h;
                return;
            case SIDE_LEFT:
                band = Math.min(band, w);
                out[0] = 0;
                out[1] = 0;
                out[2] = band;
                out[3] = h;
                return;
            case SIDE_RIGHT:
                band = Math.min(band, w);
                out[0] = w - band;
                out[1] = 0;
                out[2] = w;
                out[3] = h;
                return;
            default:
                band = Math.min(band, h);
                out[0] = 0;
                out[1] = 0;
                out[2] = w;
                out[3] = band;
                return;
        }
    }

    /** The capture rect per side [left, top, right, bottom]: {@code band} plus a
     *  non-negative {@code inset} deep along the edge, clamped to the size, full
     *  across; all zero when anything is empty. */
    static void captureRect(int side, int w, int h, int band, int inset, int[] out) {
        if (w <= 0 || h <= 0 || band <= 0) {
            out[0] = out[1] = out[2] = out[3] = 0;
            return;
        }
        // A negative inset counts as 0. Unlike bandRect, the clamp is applied to the coordinate.
        // Example: right side, w=300, band 40, inset 15 gives reach 55 and left 245.
        int reach = band + Math.max(0, inset);
        switch (side) {
            case SIDE_BOTTOM:
                out[0] = 0;
                out[1] = Math.max(0, h - reach);
                out[2] = w;
                out[3] = h;
                return;
            case SIDE_LEFT:
                out[0] = 0;
                out[1] = 0;
                out[2] = Math.min(reach, w);
                out[3] = h;
                return;
            case SIDE_RIGHT:
                out[0] = Math.max(0, w - reach);
                out[1] = 0;
                out[2] = w;
                out[3] = h;
                return;
            default:
                out[0] = 0;
                out[1] = 0;
                out[2] = w;
                out[3] = Math.min(reach, h);
        }
    }

    /** The separated edge's hairline [left, top, right, bottom] for a band at
     *  [left, top, right, bottom]: {@code width} deep, just outside the band's
     *  inner edge (the one facing the content). */
    static void hairlineRect(
            int side, int left, int top, int right, int bottom, float width, float[] out) {
        // No clamping is applied, so the line can reach past the content bounds. Example: top band
        // [0,0,300,40] with width 0.5 gives [0,40,300,40.5].
        switch (side) {
            case SIDE_RIGHT:
                out[0] = left - width;
                out[1] = top;
                out[2] = left;
                out[3] = bottom;
                return;
            case SIDE_BOTTOM:
                out[0] = left;
                out[1] = top - width;
                out[2] = right;
                out[3] = top;
                return;
            case SIDE_LEFT:
                out[0] = right;
                out[1] = top;
                out[2] = right + width;
                out[3] = bottom;
                return;
            default:
                out[0] = left;
                out[1] = bottom;
                out[2] = right;
                out[3] = bottom + width;
        }
    }

    /** The fade gradient LINE {@code {fromX, fromY, toX, toY}} across the band
     *  [left, top, right, bottom]: from the side's edge to the opposite edge,
     *  through the band's middle. */
    static void edgeLine(int side, float left, float top, float right, float bottom, float[] out) {
        // Starts at the outer edge, so gradient position 0 is the edge. Example: bottom band
        // [0,60,300,100] runs from (150,100) to (150,60).
        switch (side) {
            case SIDE_RIGHT:
                out[0] = right;
                out[1] = (top + bottom) * 0.5f;
                out[2] = left;
                out[3] = out[1];
                return;
            case SIDE_BOTTOM:
                out[0] = (left + right) * 0.5f;
                out[1] = bottom;
                out[2] = out[0];
                out[3] = top;
                return;
            case SIDE_LEFT:
                out[0] = left;
                out[1] = (top + bottom) * 0.5f;
                out[2] = right;
                out[3] = out[1];
                return;
            default:
                out[0] = (left + right) * 0.5f;
                out[1] = top;
                out[2] = out[0];
                out[3] = bottom;
        }
    }

    /** A level's mask gradient line {@code {fromX, fromY, toX, toY}}: from
     *  {@code start} to {@code end} times {@code step}, measured from the side's
     *  edge along the axis. */
    static void levelMaskLine(
            int side, int w, int h, int step, float start, float end, float[] out) {
        // Only the axis coordinate varies; the other stays 0. Example: bottom, h=100, step 40,
        // start 0.5, end 0.75 runs from y=80 to y=70.
        switch (side) {
            case SIDE_BOTTOM:
                out[0] = 0f;
                out[1] = h - start * step;
                out[2] = 0f;
                out[3] = h - end * step;
                return;
            case SIDE_LEFT:
                out[0] = start * step;
                out[1] = 0f;
                out[2] = end * step;
                out[3] = 0f;
                return;
            case SIDE_RIGHT:
                out[0] = w - start * step;
                out[1] = 0f;
                out[2] = w - end * step;
                out[3] = 0f;
                return;
            default:
                out[0] = 0f;
                out[1] = start * step;
                out[2] = 0f;
                out[3] = end * step;
        }
    }

    /** Gradient stops for a soft band: {@code color} at {@code edgeAlpha} up to
     *  {@code (band - SOFT_TAIL) / length} along the gradient, then eased to clear
     *  at its end. Output arrays length {@code SOFT_TINT_STEPS + 1}. */
    static void softTintStops(
            float band, float length, int color, float edgeAlpha,
            int[] colors, float[] stops) {
        // edge is the fraction where the fade begins. For band 40 and length 40 it is 16/40 = 0.4.
        // A non-positive length gives 0, and edge is capped at 1.
        float edge = length > 0f ? Math.max(band - SOFT_TAIL, 0f) / length : 0f;
        if (edge > 1f) edge = 1f;
        // Example with edge 0.4: stops go 0.4, 0.475 … 1.0. The alpha is edgeAlpha at stop 0, half
        // of it at i=4 (smoothstep 0.5), and 0 at the end. The arrays must hold SOFT_TINT_STEPS +
        // 1 entries.
        for (int i = 0; i <= SOFT_TINT_STEPS; i++) {
            float t = (float) i / SOFT_TINT_STEPS;
            float eased = t * t * (3f - 2f * t); // smoothstep
            float a = edgeAlpha * (1f - eased);
            stops[i] = edge + (1f - edge) * t;
            colors[i] = withAlpha(color, a);
        }
    }

    /** {@code color} with its alpha scaled to {@code alpha} in [0, 1]. */
    static int withAlpha(int color, float alpha) {
        // NaN and negatives become 0, and anything above 1 becomes 1.
        if (Float.isNaN(alpha) || alpha <= 0f) alpha = 0f;
        else if (alpha > 1f) alpha = 1f;
        // Scales the colour's existing alpha rather than replacing it: alpha 0x80 at 0.5 becomes
        // 64. >>> keeps the top byte unsigned.
        int a = Math.round(((color >>> 24) & 0xFF) * alpha);
        return (a << 24) | (color & 0x00FFFFFF);
    }

    /** The capture margin a blurred band needs around itself. */
    static int blurMarginPx(float blur) {
        float radius = Math.max(0f, blur);
        // Example: blur 10 gives 25 and blur 3 gives ceil(7.5) = 8. Blur 0 and negatives still get
        // a 1 px margin.
        return Math.max(1, (int) Math.ceil(radius * 2.5f));
    }
}
