/*
 * Compares two recorded command logs of one canvas and computes a canvas-space rectangle that
 * covers every pixel whose output may differ between them, or gives up with a full-canvas answer.
 * scan wraps both logs in a Scanner, which reads one opcode from each big-endian buffer per step,
 * decodes both sides' operands in step, and keeps one drawing State per log plus a shared save
 * stack of State pairs. Path ops grow per-log path boxes, and drawing ops compare their operands
 * and the sticky difference flags; when anything differs, the old and new draw boxes, widened for
 * shadow, are unioned into a running total. A mismatched opcode, unknown op, non-default
 * composite, non-finite bound or decoding exception ends the scan with FULL. pixelClip turns a
 * bounded Result into a padded, clamped device-pixel rectangle.
 */
package dev.oneo.nsgo;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Bounds the pixels that differ between two recorded command logs of one canvas.
 *
 * <p>{@link #scan} walks the two logs in lock-step and bounds every command whose
 * output may differ. Logs that do not line up op for op, ops that cannot be
 * bounded, and bounds that are not finite collapse the answer to unbounded, which
 * means a full-canvas repaint.
 */
final class CanvasDamage
{
    /**
     * Holds only static members, so it is never instantiated.
     */
    private CanvasDamage()
    {
    }

    /** The damage bound, in canvas space. */
    static final class Result
    {
        /** No usable bound: repaint the whole canvas. */
        static final Result FULL = new Result(false, false, 0.0, 0.0, 0.0, 0.0);
        /** Nothing differs between the two logs. */
        static final Result EMPTY = new Result(true, true, 0.0, 0.0, 0.0, 0.0);

        /**
         * False only for FULL; when false the coordinates carry no meaning.
         */
        final boolean bounded;
        /**
         * Read only when bounded is true; true means no command's output differs, so nothing needs
         * repainting.
         */
        final boolean empty;
        /** Canvas-space bounds of the union of the damaged commands. */
        final double x0, y0, x1, y1;

        /**
         * run builds bounded results only from finite coordinates with x0 <= x1 and y0 <= y1; the
         * constructor itself checks nothing.
         */
        Result(boolean bounded, boolean empty, double x0, double y0, double x1, double y1)
        {
            this.bounded = bounded;
            this.empty = empty;
            this.x0 = x0;
            this.y0 = y0;
            this.x1 = x1;
            this.y1 = y1;
        }
    }

    /** A rectangle in device pixels; right and bottom are exclusive. */
    static final class PixelRect
    {
        /**
         * pixelClip only builds these with right > left and bottom > top, so width and height come
         * out positive.
         */
        final int left, top, right, bottom;

        PixelRect(int left, int top, int right, int bottom)
        {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }

        int width()
        {
            return right - left;
        }

        int height()
        {
            return bottom - top;
        }
    }

    /** Padding added around a damage bound, in canvas units (at least this many device pixels). */
    static final double PAD_POINTS = 2.0;

    /**
     * The device-pixel rectangle a damage bound asks to be repainted, or {@code null}
     * when there is no bound, nothing to repaint, the scales are not positive, or the
     * padded bound lies outside the frame.
     */
    static PixelRect pixelClip(Result d, float sx, float sy, int frameWidth, int frameHeight)
    {
        // A missing, unbounded or empty result, or a frame with no area, gives null: nothing
        // partial is clipped, and the caller is left to decide between no repaint and a full one.
        if (d == null || !d.bounded || d.empty || frameWidth <= 0 || frameHeight <= 0)
        {
            return null;
        }
        // Written as !(s > 0) so that a NaN scale is rejected too, since every comparison with NaN
        // is false.
        if (!(sx > 0) || !(sy > 0))
        {
            return null;
        }
        // The pad is the larger of two canvas points scaled to device pixels and two plain pixels.
        // Example at sx = sy = 2 with bound (10, 20)-(30, 40): pad = 4, so l = 16, t = 36, r = 64,
        // b = 84 before clamping; at sx = 0.5 the pad stays at 2 device pixels.
        double pad = Math.max(PAD_POINTS * sx, PAD_POINTS);
        double padY = Math.max(PAD_POINTS * sy, PAD_POINTS);
        // Round outward so partially covered pixels are included.
        int l = (int) Math.floor(d.x0 * sx - pad);
        int t = (int) Math.floor(d.y0 * sy - padY);
        int r = (int) Math.ceil(d.x1 * sx + pad);
        int b = (int) Math.ceil(d.y1 * sy + padY);
        // Clamping to the frame follows the outward rounding; a double far outside the int range
        // casts to Integer.MIN_VALUE or MAX_VALUE and is then clamped like any other value. With a
        // 50 x 50 frame, the example above becomes (16, 36, 50, 50).
        if (l < 0) l = 0;
        if (t < 0) t = 0;
        if (r > frameWidth) r = frameWidth;
        if (b > frameHeight) b = frameHeight;
        if (r <= l || b <= t)
        {
            // The bound lies entirely outside the frame.
            return null;
        }
        return new PixelRect(l, t, r, b);
    }

    /**
     * Scans two command logs of equal length. Any decoding failure yields
     * {@link Result#FULL}.
     */
    static Result scan(byte[] a, byte[] b)
    {
        // Logs of different lengths cannot line up op for op, so they are refused before any
        // decoding.
        if (a == null || b == null || a.length != b.length)
        {
            return Result.FULL;
        }
        Scanner s = new Scanner(a, b);
        try
        {
            // The buffers throw BufferUnderflowException on a short read, position() throws
            // IllegalArgumentException, and bad offsets into the arrays throw
            // IndexOutOfBoundsException subclasses; each of these means the log could not be
            // decoded and is turned into FULL.
            return s.run();
        }
        catch (BufferUnderflowException | IllegalArgumentException | IndexOutOfBoundsException ex)
        {
            return Result.FULL;
        }
    }

    /** Six-double affine transform. */
    private static final class Mat
    {
        /**
         * Maps (x, y) to (a*x + c*y + tx, b*x + d*y + ty), so (a, b) and (c, d) are the images of
         * the unit x and y vectors.
         */
        double a, b, c, d, tx, ty;

        Mat()
        {
            // The other four fields default to zero, so this is the identity.
            a = d = 1.0;
        }

        Mat(double a, double b, double c, double d, double tx, double ty)
        {
            this.a = a;
            this.b = b;
            this.c = c;
            this.d = d;
            this.tx = tx;
            this.ty = ty;
        }

        Mat copy()
        {
            return new Mat(a, b, c, d, tx, ty);
        }

        void set(double na, double nb, double nc, double nd, double ntx, double nty)
        {
            a = na;
            b = nb;
            c = nc;
            d = nd;
            tx = ntx;
            ty = nty;
        }

        /** this := this · (na nb nc nd ntx nty) */
        void then(double na, double nb, double nc, double nd, double ntx, double nty)
        {
            // The new transform acts first, in the current local space. Example: from identity,
            // translate(5, 7) gives tx = 5, ty = 7; a following scale(2, 2) gives a = d = 2 with
            // tx still 5, so local (1, 1) lands at (7, 9).
            double rA = a * na + c * nb,
                    rB = b * na + d * nb,
                    rC = a * nc + c * nd,
                    rD = b * nc + d * nd,
                    rTx = a * ntx + c * nty + tx,
                    rTy = b * ntx + d * nty + ty;
            a = rA;
            b = rB;
            c = rC;
            d = rD;
            tx = rTx;
            ty = rTy;
        }

        double x(double x, double y)
        {
            return a * x + c * y + tx;
        }

        double y(double x, double y)
        {
            return b * x + d * y + ty;
        }

        /**
         * The larger of the lengths of the transformed unit x and y vectors; for scale(3, 2) it is
         * 3. strokeReach uses it to turn a line width into canvas units.
         */
        double scale()
        {
            return Math.max(Math.hypot(a, b), Math.hypot(c, d));
        }
    }

    /** An axis-aligned bound that may be grown. */
    private static final class Box
    {
        /**
         * Starts inverted, with minimums at +infinity and maximums at -infinity, so the first add
         * sets all four edges and empty() can tell that nothing was added.
         */
        double x0, y0, x1, y1;

        Box()
        {
            reset();
        }

        void reset()
        {
            x0 = y0 = Double.POSITIVE_INFINITY;
            x1 = y1 = Double.NEGATIVE_INFINITY;
        }

        boolean empty()
        {
            return x0 > x1;
        }

        /**
         * NaN coordinates pass through Math.min and Math.max as NaN; the finite checks in paintOne
         * and run catch them later.
         */
        void add(double x, double y)
        {
            x0 = Math.min(x0, x);
            y0 = Math.min(y0, y);
            x1 = Math.max(x1, x);
            y1 = Math.max(y1, y);
        }

        void add(Mat m, double x, double y)
        {
            add(m.x(x, y), m.y(x, y));
        }

        /** Adds the axis-aligned bounds of the rectangle's affine image, from its four corners. */
        void addRect(Mat m, double rx0, double ry0, double rx1, double ry1)
        {
            // All four corners are added because a rotated or skewed transform can put any of them
            // at an extreme; negative widths or heights work too, since only the corners matter.
            add(m, rx0, ry0);
            add(m, rx1, ry0);
            add(m, rx0, ry1);
            add(m, rx1, ry1);
        }

        void unionWith(double ox0, double oy0, double ox1, double oy1)
        {
            // An empty source box (min above max) is skipped so its infinite sentinels never reach
            // the target.
            if (ox0 > ox1)
            {
                return;
            }
            x0 = Math.min(x0, ox0);
            y0 = Math.min(y0, oy0);
            x1 = Math.max(x1, ox1);
            y1 = Math.max(y1, oy1);
        }

        void unionWith(Box o)
        {
            unionWith(o.x0, o.y0, o.x1, o.y1);
        }

        void inflate(double pad)
        {
            // Growing an empty box would leave it empty but shift its sentinels, so it is left as
            // is.
            if (x0 > x1)
            {
                return;
            }
            x0 -= pad;
            y0 -= pad;
            x1 += pad;
            y1 += pad;
        }
    }

    /** The drawing state the commands of one log are bounded against. */
    private static final class State
    {
        /**
         * Each log's current transform, starting at identity and changed by the transform ops in
         * step.
         */
        Mat m = new Mat();
        /**
         * A line width of 1 and a miter limit of 10 are the starting values strokeReach uses until
         * the log sets its own.
         */
        double width = 1.0;
        double miter = 10.0;
        /**
         * Only compared and used by strokeReach; the values are the raw unsigned bytes from the
         * log.
         */
        int cap, join;
        /**
         * Set by the shadow op; paintOne widens a draw box by the offset and twice the radius
         * while shadow is true.
         */
        double shadowX, shadowY, shadowR;
        boolean shadow;
        /**
         * Any value other than 0 makes paintOne give up, since such a mode may touch pixels
         * outside the drawn box.
         */
        int composite;
        /** A transform op differed between the two logs. */
        boolean moved;
        /** A paint-state op differed between the two logs. */
        boolean painted;
        /** The composite mode differed between the two logs. */
        boolean composed;

        State copy()
        {
            // Copies the difference flags as well, so a restore also brings back whether
            // transforms or paint had diverged at the time of the matching save.
            State s = new State();
            s.m = m.copy();
            s.width = width;
            s.miter = miter;
            s.cap = cap;
            s.join = join;
            s.shadowX = shadowX;
            s.shadowY = shadowY;
            s.shadowR = shadowR;
            s.shadow = shadow;
            s.composite = composite;
            s.moved = moved;
            s.painted = painted;
            s.composed = composed;
            return s;
        }

        /** How far past the path a stroke of this state can reach, in canvas space. */
        double strokeReach()
        {
            // Half the width scaled to canvas units, then widened. Example: width 4 under a scale
            // of 2 gives 4; with join 0 and miter 10 it becomes 40, otherwise with cap 2 it
            // becomes about 5.66. A miter below 1 (below root two with cap 2) is raised to it, so
            // it never shrinks the pad.
            double pad = width / 2 * m.scale();
            if (join == 0)
            {
                pad *= Math.max(miter, cap == 2 ? Math.sqrt(2) : 1.0);
            }
            else if (cap == 2)
            {
                pad *= Math.sqrt(2);
            }
            return pad;
        }
    }

    /**
     * Owns the decoding cursors and every piece of mutable state for one comparison, so each scan
     * call builds a fresh Scanner and uses it once.
     */
    private static final class Scanner
    {
        /**
         * Nine floats per sprite; atlasBox reads the third to eighth as size, scaled rotation and
         * translation.
         */
        private static final int ATLAS_SPRITE_BYTES = 36;

        /**
         * The raw arrays are kept beside the buffers so that sameBytes and the box helpers can
         * read by absolute offset without moving the cursors.
         */
        private final byte[] a, b;
        /**
         * ByteBuffer.wrap gives big-endian buffers positioned at zero; step advances them, and
         * both must end together for a bounded result.
         */
        private final ByteBuffer ba, bb;

        /**
         * ca follows log a and cb follows log b. The flag fields in both are always set together,
         * so the draw ops test only cb's flags.
         */
        private State ca = new State(), cb = new State();
        /**
         * Holds states in pairs, ca's copy first and then cb's, so the size is always even.
         */
        private final ArrayList<State> stack = new ArrayList<>();

        /**
         * Bounds of the current path in each log, already in canvas space; cleared only by begin
         * path and not saved or restored with the drawing state.
         */
        private final Box pa = new Box(), pb = new Box();
        /**
         * True once any path op since the last begin path had differing operands or ran under a
         * differing transform.
         */
        private boolean changed;

        /**
         * Union of every damaged draw box so far, from both logs.
         */
        private final Box total = new Box();
        /** True while nothing has been painted into {@link #total}. */
        private boolean any = true;

        Scanner(byte[] a, byte[] b)
        {
            this.a = a;
            this.b = b;
            this.ba = ByteBuffer.wrap(a);
            this.bb = ByteBuffer.wrap(b);
        }

        Result run()
        {
            // Runs while both buffers have bytes; since scan checks that the lengths are equal, a
            // decoding step that consumes different amounts on the two sides shows up as one log
            // ending first.
            while (ba.hasRemaining() && bb.hasRemaining())
            {
                // Masking makes the opcode an unsigned 0-255 value for the switch.
                int opa = ba.get() & 0xff, opb = bb.get() & 0xff;
                if (opa != opb)
                {
                    // The logs diverge here: nothing beyond this point is comparable.
                    return Result.FULL;
                }
                // step returns false for any op it cannot follow or bound, so one failure makes
                // the whole answer FULL.
                if (!step(opb))
                {
                    return Result.FULL;
                }
            }
            // Both logs must be used up exactly; leftover bytes on one side mean the ops did not
            // line up.
            if (ba.hasRemaining() || bb.hasRemaining())
            {
                return Result.FULL;
            }
            // No draw op ever reached paintOne with a non-empty box, so nothing differs.
            if (any)
            {
                return Result.EMPTY;
            }
            // Shadow offsets or huge transforms can still overflow the sum to infinity, which
            // cannot be used as a bound.
            if (!finite(total.x0) || !finite(total.y0) || !finite(total.x1) || !finite(total.y1))
            {
                return Result.FULL;
            }
            return new Result(true, false, total.x0, total.y0, total.x1, total.y1);
        }

        private boolean step(int op)
        {
            switch (op)
            {
                case 0x01: // save
                {
                    // Pushes a copy of each state, so later changes to ca and cb do not reach the
                    // saved pair.
                    stack.add(ca.copy());
                    stack.add(cb.copy());
                    return true;
                }
                case 0x02: // restore
                {
                    int n = stack.size();
                    // A restore with no matching save is ignored, leaving the current states in
                    // place.
                    if (n >= 2)
                    {
                        // Popped in reverse push order: cb was pushed last, so it sits at the top.
                        cb = stack.remove(n - 1);
                        ca = stack.remove(n - 2);
                    }
                    return true;
                }
                case 0x03: // translate(x, y)
                {
                    // Both sides' operands are always read, even when the op is equal, so that
                    // both cursors stay on the same op boundary.
                    float xa = ba.getFloat(), ya = ba.getFloat(), xb = bb.getFloat(), yb = bb.getFloat();
                    // Float != is true when either value is NaN, so a NaN argument always counts
                    // as a difference.
                    boolean p = xa != xb || ya != yb;
                    ca.m.then(1, 0, 0, 1, xa, ya);
                    cb.m.then(1, 0, 0, 1, xb, yb);
                    // moved stays set until a restore brings back an earlier state, since every
                    // later path or draw is placed by the diverged transform.
                    ca.moved |= p;
                    cb.moved |= p;
                    return true;
                }
                case 0x04: // scale(sx, sy)
                {
                    float ax = ba.getFloat(), ay = ba.getFloat(), bx = bb.getFloat(), by = bb.getFloat();
                    boolean p = ax != bx || ay != by;
                    ca.m.then(ax, 0, 0, ay, 0, 0);
                    cb.m.then(bx, 0, 0, by, 0, 0);
                    ca.moved |= p;
                    cb.moved |= p;
                    return true;
                }
                case 0x05: // rotate(angle)
                {
                    float aa = ba.getFloat(), bb2 = bb.getFloat();
                    boolean p = aa != bb2;
                    // Math.sin and Math.cos take radians; the matrix (cos, sin, -sin, cos) turns
                    // local axes by that angle.
                    double sa = Math.sin(aa), ca2 = Math.cos(aa);
                    double sb = Math.sin(bb2), cb2 = Math.cos(bb2);
                    ca.m.then(ca2, sa, -sa, ca2, 0, 0);
                    cb.m.then(cb2, sb, -sb, cb2, 0, 0);
                    ca.moved |= p;
                    cb.moved |= p;
                    return true;
                }
                case 0x06: // begin path
                    // Emptying both path boxes and clearing changed starts a new comparison for
                    // the next fill, stroke or clip.
                    pa.reset();
                    pb.reset();
                    changed = false;
                    return true;
                case 0x07: // move to
                case 0x08: // line to
                {
                    float xa = ba.getFloat(), ya = ba.getFloat(), xb = bb.getFloat(), yb = bb.getFloat();
                    // Points are mapped through the current transform at once, so a later
                    // transform op does not move points already added.
                    pa.add(ca.m, xa, ya);
                    pb.add(cb.m, xb, yb);
                    // Equal local coordinates still land in different places when the transforms
                    // differ, hence cb.moved here.
                    changed |= xa != xb || ya != yb || cb.moved;
                    return true;
                }
                case 0x09: // quadratic curve: bounded by the hull of its points
                {
                    float aa = ba.getFloat(), bb2 = ba.getFloat(), ca2 = ba.getFloat(), da = ba.getFloat();
                    float ab = bb.getFloat(), bb3 = bb.getFloat(), cb2 = bb.getFloat(), db = bb.getFloat();
                    // Only the control and end points are added; the start point is already in the
                    // box from the previous path op, and a quadratic curve stays inside the hull
                    // of its points.
                    pa.add(ca.m, aa, bb2);
                    pa.add(ca.m, ca2, da);
                    pb.add(cb.m, ab, bb3);
                    pb.add(cb.m, cb2, db);
                    changed |= aa != ab || bb2 != bb3 || ca2 != cb2 || da != db || cb.moved;
                    return true;
                }
                case 0x0a: // cubic curve: bounded by the hull of its points
                {
                    float aa = ba.getFloat(), bb2 = ba.getFloat(), ca2 = ba.getFloat(), da = ba.getFloat();
                    float ea = ba.getFloat(), fa = ba.getFloat();
                    float ab = bb.getFloat(), bb3 = bb.getFloat(), cb2 = bb.getFloat(), db = bb.getFloat();
                    float eb = bb.getFloat(), fb = bb.getFloat();
                    // As with the quadratic, the start point comes from the earlier op, and the
                    // curve stays within the hull of its four points.
                    pa.add(ca.m, aa, bb2);
                    pa.add(ca.m, ca2, da);
                    pa.add(ca.m, ea, fa);
                    pb.add(cb.m, ab, bb3);
                    pb.add(cb.m, cb2, db);
                    pb.add(cb.m, eb, fb);
                    changed |= aa != ab || bb2 != bb3 || ca2 != cb2 || da != db || ea != eb || fa != fb || cb.moved;
                    return true;
                }
                case 0x0b: // centre and radius, two more floats and a flag: bounded by the circle's square
                {
                    // Each side is read as centre x, y, radius, two further floats and a flag
                    // byte; all of them are compared, but only the centre and radius shape the
                    // box.
                    float xa = ba.getFloat(), ya = ba.getFloat(), ra = ba.getFloat();
                    float sa = ba.getFloat(), ea = ba.getFloat();
                    byte dirA = ba.get();
                    float xb = bb.getFloat(), yb = bb.getFloat(), rb = bb.getFloat();
                    float sb = bb.getFloat(), eb = bb.getFloat();
                    byte dirB = bb.get();
                    // The absolute value keeps the square the right way round for a negative
                    // radius.
                    float absA = Math.abs(ra);
                    float absB = Math.abs(rb);
                    pa.addRect(ca.m, xa - absA, ya - absA, xa + absA, ya + absA);
                    pb.addRect(cb.m, xb - absB, yb - absB, xb + absB, yb + absB);
                    changed |= xa != xb || ya != yb || ra != rb || sa != sb || ea != eb || dirA != dirB || cb.moved;
                    return true;
                }
                case 0x0c: // rectangle path (x, y, w, h)
                {
                    // The box spans (x, y) to (x + w, y + h), so negative sizes work through the
                    // corners.
                    float xa = ba.getFloat(), ya = ba.getFloat(), wa = ba.getFloat(), ha = ba.getFloat();
                    float xb = bb.getFloat(), yb = bb.getFloat(), wb = bb.getFloat(), hb = bb.getFloat();
                    pa.addRect(ca.m, xa, ya, xa + wa, ya + ha);
                    pb.addRect(cb.m, xb, yb, xb + wb, yb + hb);
                    changed |= xa != xb || ya != yb || wa != wb || ha != hb || cb.moved;
                    return true;
                }
                case 0x0d: // rectangle path (x, y, w, h) with one more parameter
                {
                    float xa = ba.getFloat(), ya = ba.getFloat(), wa = ba.getFloat(), ha = ba.getFloat();
                    float ra = ba.getFloat();
                    float xb = bb.getFloat(), yb = bb.getFloat(), wb = bb.getFloat(), hb = bb.getFloat();
                    float rb = bb.getFloat();
                    pa.addRect(ca.m, xa, ya, xa + wa, ya + ha);
                    pb.addRect(cb.m, xb, yb, xb + wb, yb + hb);
                    // The fifth float is compared but does not grow the box, which stays the plain
                    // rectangle.
                    changed |= xa != xb || ya != yb || wa != wb || ha != hb || ra != rb || cb.moved;
                    return true;
                }
                case 0x0e: // centre and two radii
                {
                    float xa = ba.getFloat(), ya = ba.getFloat(), rxa = ba.getFloat(), rya = ba.getFloat();
                    float xb = bb.getFloat(), yb = bb.getFloat(), rxb = bb.getFloat(), ryb = bb.getFloat();
                    float absXa = Math.abs(rxa);
                    float absYa = Math.abs(rya);
                    float absXb = Math.abs(rxb);
                    float absYb = Math.abs(ryb);
                    // Bounded by the rectangle of half-sizes |rx| and |ry| around the centre.
                    pa.addRect(ca.m, xa - absXa, ya - absYa, xa + absXa, ya + absYa);
                    pb.addRect(cb.m, xb - absXb, yb - absYb, xb + absXb, yb + absYb);
                    changed |= xa != xb || ya != yb || rxa != rxb || rya != ryb || cb.moved;
                    return true;
                }
                // Close path has no operands and adds no points, since the closing segment joins
                // two points already in the box.
                case 0x0f: // close path
                    return true;
                case 0x10: // fill(rule)
                {
                    // The fill-rule byte is the only operand of fill.
                    boolean p = ba.get() != bb.get();
                    // Nothing to repaint when the rule, the paint flags, the path, the transform
                    // and the composite flag all match.
                    if (!(p || cb.painted || changed || cb.moved || cb.composed))
                    {
                        return true;
                    }
                    // The path boxes are passed directly; paintOne reads them and does not change
                    // them.
                    return paint(pa, pb);
                }
                case 0x11: // stroke
                {
                    // Stroke has no operands, so only the flags and the path decide whether it
                    // differs.
                    if (!(cb.painted || changed || cb.moved || cb.composed))
                    {
                        return true;
                    }
                    // Copied into the scratch boxes so the inflation does not alter pa and pb,
                    // which a later fill or stroke of the same path still needs.
                    ta.x0 = pa.x0;
                    ta.y0 = pa.y0;
                    ta.x1 = pa.x1;
                    ta.y1 = pa.y1;
                    tb.x0 = pb.x0;
                    tb.y0 = pb.y0;
                    tb.x1 = pb.x1;
                    tb.y1 = pb.y1;
                    // Each side is widened by its own stroke reach, so a width change between the
                    // logs grows each box by its own width.
                    ta.inflate(ca.strokeReach());
                    tb.inflate(cb.strokeReach());
                    return paint(ta, tb);
                }
                case 0x12: // a differing clip cannot be bounded
                {
                    // The clip-rule byte is the only operand of clip.
                    byte ra = ba.get(), rb = bb.get();
                    // A clip that is the same in both logs is passed over; a differing path or
                    // rule gives FULL, since a changed clip can change pixels outside any drawn
                    // box.
                    return !changed && ra == rb;
                }
                case 0x13:
                case 0x14: // an int paint setting
                {
                    // Only whether the value differs is kept; the value itself does not affect any
                    // bound.
                    boolean p = ba.getInt() != bb.getInt();
                    ca.painted |= p;
                    cb.painted |= p;
                    return true;
                }
                case 0x15: // line width
                {
                    float aa = ba.getFloat(), ab = bb.getFloat();
                    boolean p = aa != ab;
                    // The new width is stored even when equal, since strokeReach and textBox read
                    // it.
                    ca.width = aa;
                    cb.width = ab;
                    ca.painted |= p;
                    cb.painted |= p;
                    return true;
                }
                case 0x16: // line cap
                {
                    int aa = ba.get() & 0xff, ab = bb.get() & 0xff;
                    boolean p = aa != ab;
                    ca.cap = aa;
                    cb.cap = ab;
                    ca.painted |= p;
                    cb.painted |= p;
                    return true;
                }
                case 0x17: // line join
                {
                    int aa = ba.get() & 0xff, ab = bb.get() & 0xff;
                    boolean p = aa != ab;
                    ca.join = aa;
                    cb.join = ab;
                    ca.painted |= p;
                    cb.painted |= p;
                    return true;
                }
                case 0x18:
                case 0x21: // a float paint setting
                {
                    // As with the int settings, only the difference is kept.
                    boolean p = ba.getFloat() != bb.getFloat();
                    ca.painted |= p;
                    cb.painted |= p;
                    return true;
                }
                case 0x19: // text
                case 0x24: // stroked text
                {
                    // The text is on the log, not its glyphs, so it is bounded by a
                    // generous box per code point.
                    int ka = ba.getInt();
                    // Records where the first counted byte block starts; textBox decodes it later
                    // from the raw array, while skip moves the cursor past it and throws on a
                    // negative or overlong length.
                    int pka = ba.position();
                    skip(ba, ka);
                    float xa = ba.getFloat(), ya = ba.getFloat();
                    // The second counted byte block is only compared, never decoded.
                    int sa = ba.getInt();
                    int psa = ba.position();
                    skip(ba, sa);
                    float fa = ba.getFloat();
                    short alA = ba.getShort();
                    byte alignA = ba.get(), baseA = ba.get();
                    int kb = bb.getInt();
                    int pkb = bb.position();
                    skip(bb, kb);
                    float xb = bb.getFloat(), yb = bb.getFloat();
                    int sb = bb.getInt();
                    int psb = bb.position();
                    skip(bb, sb);
                    float fb = bb.getFloat();
                    short alB = bb.getShort();
                    byte alignB = bb.get(), baseB = bb.get();
                    // sameBytes runs after the length checks; with ka != kb already true the ||
                    // stops before comparing blocks of different lengths.
                    boolean p = xa != xb || ya != yb || fa != fb || alA != alB || alignA != alignB || baseA != baseB
                            || ka != kb || sa != sb || !sameBytes(pka, pkb, ka) || !sameBytes(psa, psb, sa);
                    // Text does not depend on the current path, so changed is not part of this
                    // test.
                    if (!(p || cb.painted || cb.moved || cb.composed))
                    {
                        return true;
                    }
                    // Op 0x24 also widens the box by the stroke reach.
                    boolean stroked = op == 0x24;
                    textBox(ta, ca, a, pka, ka, xa, ya, fa, stroked);
                    textBox(tb, cb, b, pkb, kb, xb, yb, fb, stroked);
                    return paint(ta, tb);
                }
                case 0x1a: // rectangle drawn directly (x, y, w, h)
                {
                    float xa = ba.getFloat(), ya = ba.getFloat(), wa = ba.getFloat(), ha = ba.getFloat();
                    float xb = bb.getFloat(), yb = bb.getFloat(), wb = bb.getFloat(), hb = bb.getFloat();
                    boolean p = xa != xb || ya != yb || wa != wb || ha != hb;
                    if (!(p || cb.painted || cb.moved || cb.composed))
                    {
                        return true;
                    }
                    ta.reset();
                    ta.addRect(ca.m, xa, ya, xa + wa, ya + ha);
                    tb.reset();
                    tb.addRect(cb.m, xb, yb, xb + wb, yb + hb);
                    return paint(ta, tb);
                }
                case 0x1b:
                case 0x1c: // gradient paint settings
                {
                    // The starting positions let the whole span, fixed part and list together, be
                    // compared as bytes afterwards.
                    int aa = ba.position(), ab = bb.position();
                    // A negative list count cannot be skipped past, so the scan gives up.
                    if (!skipGradient(ba) || !skipGradient(bb))
                    {
                        return false;
                    }
                    // The lengths are compared first, so sameBytes only runs over spans of equal
                    // length.
                    boolean p = ba.position() - aa != bb.position() - ab
                            || !sameBytes(aa, ab, ba.position() - aa);
                    ca.painted |= p;
                    cb.painted |= p;
                    return true;
                }
                case 0x1d: // transform: composes
                case 0x1e: // set transform: assigns
                {
                    float a0 = ba.getFloat(), a1 = ba.getFloat(), a2 = ba.getFloat(), a3 = ba.getFloat();
                    float a4 = ba.getFloat(), a5 = ba.getFloat();
                    float b0 = bb.getFloat(), b1 = bb.getFloat(), b2 = bb.getFloat(), b3 = bb.getFloat();
                    float b4 = bb.getFloat(), b5 = bb.getFloat();
                    boolean p = a0 != b0 || a1 != b1 || a2 != b2 || a3 != b3 || a4 != b4 || a5 != b5;
                    // 0x1e replaces the matrix while 0x1d composes onto it; either way a differing
                    // matrix sets moved.
                    if (op == 0x1e)
                    {
                        ca.m.set(a0, a1, a2, a3, a4, a5);
                        cb.m.set(b0, b1, b2, b3, b4, b5);
                    }
                    else
                    {
                        ca.m.then(a0, a1, a2, a3, a4, a5);
                        cb.m.then(b0, b1, b2, b3, b4, b5);
                    }
                    ca.moved |= p;
                    cb.moved |= p;
                    return true;
                }
                case 0x1f: // composite mode
                {
                    // Stored per log because paintOne refuses any non-zero mode on either side,
                    // even when both logs agree.
                    int oa = ba.get() & 0xff, ob = bb.get() & 0xff;
                    boolean p = oa != ob;
                    ca.composite = oa;
                    cb.composite = ob;
                    ca.composed |= p;
                    cb.composed |= p;
                    return true;
                }
                case 0x20: // a counted list of floats
                {
                    // The span starts at the count, so a differing count or any differing float
                    // shows up in the byte comparison.
                    int aa = ba.position(), ab = bb.position();
                    int na = ba.getInt(), nb = bb.getInt();
                    if (na < 0 || nb < 0)
                    {
                        return false;
                    }
                    // The long product keeps a large count from overflowing before skip checks it
                    // against the remaining bytes.
                    skip(ba, na * 4L);
                    skip(bb, nb * 4L);
                    boolean p = (ba.position() - aa) != (bb.position() - ab)
                            || !sameBytes(aa, ab, ba.position() - aa);
                    ca.painted |= p;
                    cb.painted |= p;
                    return true;
                }
                case 0x22: // miter limit
                {
                    float aa = ba.getFloat(), ab = bb.getFloat();
                    boolean p = aa != ab;
                    // Stored even when equal, for strokeReach.
                    ca.miter = aa;
                    cb.miter = ab;
                    ca.painted |= p;
                    cb.painted |= p;
                    return true;
                }
                case 0x23: // shadow(flag, x, y, radius)
                {
                    // Laid out as an int flag and three floats; only the low byte of the flag
                    // turns the shadow on.
                    int fa = ba.getInt();
                    float xa = ba.getFloat(), ya = ba.getFloat(), ra = ba.getFloat();
                    int fb = bb.getInt();
                    float xb = bb.getFloat(), yb = bb.getFloat(), rb = bb.getFloat();
                    boolean p = fa != fb || xa != xb || ya != yb || ra != rb;
                    ca.shadow = (fa & 0xff) != 0;
                    ca.shadowX = xa;
                    ca.shadowY = ya;
                    ca.shadowR = ra;
                    ca.painted |= p;
                    cb.shadow = (fb & 0xff) != 0;
                    cb.shadowX = xb;
                    cb.shadowY = yb;
                    cb.shadowR = rb;
                    cb.painted |= p;
                    return true;
                }
                case 0x25: // image, bounded by its destination rectangle
                {
                    // Layout per side: a counted byte block, one float, a destination rectangle, a
                    // source rectangle, a flag byte, and an int that is present only when flag bit
                    // 0x02 is set.
                    int ka = ba.getInt();
                    int pka = ba.position();
                    skip(ba, ka);
                    float firstA = ba.getFloat();
                    float xa = ba.getFloat(), ya = ba.getFloat(), wa = ba.getFloat(), ha = ba.getFloat();
                    float sxa = ba.getFloat(), sya = ba.getFloat(), swa = ba.getFloat(), sha = ba.getFloat();
                    byte flagsA = ba.get();
                    // A missing extra int reads as 0, so a side without it matches only another
                    // side without it.
                    int extraA = (flagsA & 0x02) != 0 ? ba.getInt() : 0;
                    int kb = bb.getInt();
                    int pkb = bb.position();
                    skip(bb, kb);
                    float firstB = bb.getFloat();
                    float xb = bb.getFloat(), yb = bb.getFloat(), wb = bb.getFloat(), hb = bb.getFloat();
                    float sxb = bb.getFloat(), syb = bb.getFloat(), swb = bb.getFloat(), shb = bb.getFloat();
                    byte flagsB = bb.get();
                    int extraB = (flagsB & 0x02) != 0 ? bb.getInt() : 0;
                    boolean p = ka != kb || firstA != firstB || xa != xb || ya != yb || wa != wb || ha != hb
                            || sxa != sxb || sya != syb || swa != swb || sha != shb
                            || flagsA != flagsB || extraA != extraB || !sameBytes(pka, pkb, ka);
                    // As with text, the current path does not take part in this test.
                    if (!(p || cb.painted || cb.moved || cb.composed))
                    {
                        return true;
                    }
                    // A zero-sized destination on either side makes the scan give up with FULL
                    // instead of bounding it.
                    if (wb == 0 || hb == 0 || wa == 0 || ha == 0)
                    {
                        return false;
                    }
                    // Only the destination rectangle is bounded; the source rectangle is compared
                    // but not bounded.
                    ta.reset();
                    ta.addRect(ca.m, xa, ya, xa + wa, ya + ha);
                    tb.reset();
                    tb.addRect(cb.m, xb, yb, xb + wb, yb + hb);
                    return paint(ta, tb);
                }
                case 0x28: // vertices, 20 bytes each
                {
                    // Layout per side: a counted byte block, a mode byte, then a vertex count and
                    // 20 bytes per vertex.
                    int ka = ba.getInt();
                    int pka = ba.position();
                    skip(ba, ka);
                    byte modeA = ba.get();
                    int na = ba.getInt();
                    int pna = ba.position();
                    // A negative count is refused before it reaches skip.
                    if (na < 0)
                    {
                        return false;
                    }
                    // The long product keeps the size from overflowing; skip then proves the
                    // records are there, so the int product na * 20 used later fits.
                    skip(ba, na * 20L);
                    int kb = bb.getInt();
                    int pkb = bb.position();
                    skip(bb, kb);
                    byte modeB = bb.get();
                    int nb = bb.getInt();
                    int pnb = bb.position();
                    if (nb < 0)
                    {
                        return false;
                    }
                    skip(bb, nb * 20L);
                    // sameBytes over the vertex records runs only when na == nb, because the count
                    // check comes first.
                    boolean p = ka != kb || modeA != modeB || na != nb || !sameBytes(pka, pkb, ka)
                            || !sameBytes(pna, pnb, na * 20);
                    if (!(p || cb.painted || cb.moved || cb.composed))
                    {
                        return true;
                    }
                    // Only vertex positions are bounded; the remaining bytes of each record are
                    // compared but not used in the box.
                    verticesBox(ta, ca.m, a, pna, na);
                    verticesBox(tb, cb.m, b, pnb, nb);
                    return paint(ta, tb);
                }
                case 0x29: // atlas sprites
                {
                    int ka = ba.getInt();
                    int pka = ba.position();
                    skip(ba, ka);
                    byte modeA = ba.get();
                    int na = ba.getInt();
                    int pna = ba.position();
                    if (na < 0)
                    {
                        return false;
                    }
                    // Same checks as for vertices, with 36-byte sprite records.
                    skip(ba, na * (long) ATLAS_SPRITE_BYTES);
                    int kb = bb.getInt();
                    int pkb = bb.position();
                    skip(bb, kb);
                    byte modeB = bb.get();
                    int nb = bb.getInt();
                    int pnb = bb.position();
                    if (nb < 0)
                    {
                        return false;
                    }
                    skip(bb, nb * (long) ATLAS_SPRITE_BYTES);
                    boolean p = ka != kb || modeA != modeB || na != nb || !sameBytes(pka, pkb, ka)
                            || !sameBytes(pna, pnb, na * ATLAS_SPRITE_BYTES);
                    if (!(p || cb.painted || cb.moved || cb.composed))
                    {
                        return true;
                    }
                    // Each sprite's box comes from its own placement composed onto the current
                    // transform.
                    atlasBox(ta, ca.m, a, pna, na);
                    atlasBox(tb, cb.m, b, pnb, nb);
                    return paint(ta, tb);
                }
                default:
                    // An unknown op has no known operand length, so the cursors cannot move on and
                    // the scan gives up.
                    return false;
            }
        }

        private static boolean skipGradient(ByteBuffer buf)
        {
            // A fixed 54-byte head, then an int count of 8-byte entries; the count is not masked,
            // so a negative one fails.
            skip(buf, 54L);
            int n = buf.getInt();
            if (n < 0)
            {
                return false;
            }
            // The long product keeps the size from overflowing before skip checks it.
            skip(buf, n * 8L);
            return true;
        }

        private boolean paint(Box x, Box y)
        {
            // Both the old and the new box are added, since the pixels differ wherever either log
            // draws. The || stops after the first failure, so b's box is skipped once a's fails.
            if (!paintOne(ca, x) || !paintOne(cb, y))
            {
                return false;
            }
            return true;
        }

        private boolean paintOne(State s, Box r)
        {
            // Tested per side, so a non-zero mode in either log gives FULL.
            if (s.composite != 0)
            {
                // A non-default composite mode may touch pixels outside the box.
                return false;
            }
            // Copied into locals so that widening for the shadow never changes the caller's box.
            double x0 = r.x0, y0 = r.y0, x1 = r.x1, y1 = r.y1;
            // An empty box draws nothing and is skipped, and it does not clear any.
            if (x0 > x1)
            {
                return true;
            }
            if (s.shadow)
            {
                // Widen by the shadow offset and twice its blur radius.
                double blur = 2.0 * s.shadowR;
                // Each edge moves only outward. Example: x from 10 to 20 with shadowX 5 and radius
                // 3 gives blur 6, so x0 = min(10, 9) = 9 and x1 = max(20, 31) = 31.
                x0 = Math.min(x0, x0 + s.shadowX - blur);
                y0 = Math.min(y0, y0 + s.shadowY - blur);
                x1 = Math.max(x1, x1 + s.shadowX + blur);
                y1 = Math.max(y1, y1 + s.shadowY + blur);
            }
            // Catches NaN and infinities from the transform or the shadow, which cannot be part of
            // a usable bound.
            if (!finite(x0) || !finite(y0) || !finite(x1) || !finite(y1))
            {
                return false;
            }
            // Both logs' boxes go into the same total, so the result covers old and new output
            // together.
            total.unionWith(x0, y0, x1, y1);
            any = false;
            return true;
        }

        /**
         * Scratch boxes shared by the draw ops; every use resets or overwrites them first, so
         * nothing is left over between ops.
         */
        private final Box ta = new Box(), tb = new Box();

        /**
         * A rough bound from the font size and the number of code points, not from glyph shapes.
         */
        private static void textBox(Box out, State s, byte[] log, int textOffset, int textLen,
                                    float x, float y, float fontSize, boolean spread)
        {
            out.reset();
            // A size of zero, a negative size or NaN (NaN > 0 is false) falls back to 10.
            float glyph = fontSize > 0 ? fontSize : 10.0F;
            // Decoded as UTF-8 only to count code points; malformed bytes are replaced rather than
            // rejected.
            String text = new String(log, textOffset, textLen, StandardCharsets.UTF_8);
            // At least one character, so empty text still gets a glyph-sized box.
            float chars = Math.max(text.codePointCount(0, text.length()), 1);
            // Example: glyph 10, three code points at (0, 0) under identity gives (-45, -15) to
            // (45, 15); the left and right edges grow with the count while the top and bottom stay
            // 1.5 glyphs from the anchor.
            out.addRect(s.m, x - 1.5F * glyph * chars, y - 1.5F * glyph, x + 1.5F * glyph * chars, y + 1.5F * glyph);
            if (spread)
            {
                out.inflate(s.strokeReach());
            }
        }

        private static void verticesBox(Box out, Mat m, byte[] log, int offset, int count)
        {
            out.reset();
            // With no vertices the box stays empty and paintOne skips it.
            if (count == 0)
            {
                return;
            }
            // The view starts at offset with a limit of count * 20; the caller has already checked
            // that many bytes with skip.
            ByteBuffer buf = ByteBuffer.wrap(log, offset, count * 20);
            for (int index = 0; index < count; index++)
            {
                // The first two floats of each record are its position.
                double x = buf.getFloat(), y = buf.getFloat();
                // Steps past the other 12 bytes of the record.
                buf.position(buf.position() + 12);
                out.add(m, x, y);
            }
        }

        private static void atlasBox(Box out, Mat m, byte[] log, int offset, int count)
        {
            out.reset();
            if (count == 0)
            {
                return;
            }
            // Same view over the sprite records, already checked by skip in step.
            ByteBuffer buf = ByteBuffer.wrap(log, offset, count * ATLAS_SPRITE_BYTES);
            // One matrix reused for every sprite, reloaded from m each time.
            Mat atlas = new Mat();
            for (int index = 0; index < count; index++)
            {
                // The first two floats of the record are read and dropped.
                buf.getFloat();
                buf.getFloat();
                // Width and height of the sprite in its own space.
                double w = buf.getFloat(), h = buf.getFloat();
                double scos = buf.getFloat(), ssin = buf.getFloat();
                double tx = buf.getFloat(), ty = buf.getFloat();
                buf.getFloat();
                // Each sprite is placed by a scaled rotation plus translation.
                atlas.set(m.a, m.b, m.c, m.d, m.tx, m.ty);
                // Composes (scos, ssin, -ssin, scos, tx, ty) onto the canvas transform. Example:
                // scos 1, ssin 0, tx 5, ty 7 with w 4, h 3 under identity puts the corners at (5,
                // 7) to (9, 10).
                atlas.then(scos, ssin, -ssin, scos, tx, ty);
                // All four corners are added, since the rotation can make any of them an extreme.
                out.add(atlas, 0, 0);
                out.add(atlas, w, 0);
                out.add(atlas, 0, h);
                out.add(atlas, w, h);
            }
        }

        /**
         * Works on the raw arrays by absolute offset; callers call it only after skip has
         * confirmed both spans, and a length of zero matches.
         */
        private boolean sameBytes(int offsetA, int offsetB, int len)
        {
            for (int i = 0; i < len; i++)
            {
                if (a[offsetA + i] != b[offsetB + i])
                {
                    return false;
                }
            }
            return true;
        }

        private static void skip(ByteBuffer buf, long len)
        {
            // A negative or overlong length throws the same BufferUnderflowException a short read
            // would, so scan turns it into FULL.
            if (len < 0 || len > buf.remaining())
            {
                throw new BufferUnderflowException();
            }
            // The cast is exact because len is at most remaining(), which is an int.
            buf.position(buf.position() + (int) len);
        }

        /**
         * True for every value except NaN and the two infinities.
         */
        private static boolean finite(double value)
        {
            return !Double.isNaN(value) && !Double.isInfinite(value);
        }
    }
}
