/*
 * Keeps a graph of numeric nodes keyed by int id and moves them over time. The graph is built and
 * changed by ops decoded from a DataInputStream, and it is animated by runs: trees of timing,
 * spring and decay leaves combined into sequences, parallel groups, staggers, delays and loops.
 * Derived nodes (math, interpolate, diff clamp, rubber band) are evaluated lazily and cached
 * against a generation counter that every change advances through touch(). Views and canvases bind
 * node ids, and changed() and changedCanvases() hand only differing results to a consumer.
 * Gesture, scroll and pull input writes straight into value nodes and ends any run driving them.
 * step(nanos) advances runs and snap settles, and a Reporter receives READ results and run
 * endings.
 */
package dev.oneo.nsgo;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Ids are plain ints. Node ids key `nodes`, run ids key `runs` and `runStarts`, and view handles
 * key the view, gesture and canvas maps. In bindings and math operands, id 0 means "no node".
 */
final class Animator {

    /**
     * Receives READ results as (request id, value, true) and run endings as (run id, 0, finished).
     * finished is true only when step() saw the run complete on its own, not when it was stopped,
     * reset or interrupted.
     */
    interface Reporter { void report(int run, float now, boolean finished); }

    /**
     * One graph node whose `kind` is the CREATE_* code that made it; the fields in use depend on
     * it. Value nodes use value, offset, vel and driver. Derived nodes read their inputs through
     * op. gen and num cache the last eval. color is filled only by interpolations with color
     * stops. last, lastIn, primed and the settle fields serve diff clamps.
     */
    private static final class Node {
        int kind;
        double value;
        double offset;
        double vel;
        /**
         * The animation leaf currently writing this node; interrupt() clears it and ends that
         * leaf's whole run.
         */
        Leaf driver;
        Op op;
        /**
         * The Animator generation at which num was computed; eval reuses num while the two match.
         */
        long gen;
        double num;
        int color;
        /**
         * A diff clamp's current clamped output, carried from one evaluation to the next.
         */
        double last;
        /**
         * Input seen at the previous eval, so the next eval can add only the change since then.
         */
        double lastIn;
        boolean primed;
        double settleFrom, settleTo, settleStarted;
    }

    private final Map<Integer, Node> nodes = new HashMap<>();
    /**
     * Live runs in start order. A run leaves this map when it ends, so being present here means it
     * is still live.
     */
    private final Map<Integer, Run> runs = new LinkedHashMap<>();

    /**
     * Holds only views with at least one binding. A view whose bindings all become 0 is removed
     * and queued in `unbound`.
     */
    private final Map<Integer, View> views = new HashMap<>();

    /**
     * Per view handle, the x and y value-node ids that this gesture kind writes.
     */
    private final java.util.Map<Integer, int[]> pans = new HashMap<>();
    private final java.util.Map<Integer, int[]> scrolls = new HashMap<>();
    private final java.util.Map<Integer, Integer> pinches = new HashMap<>();
    private final java.util.Map<Integer, Integer> rotations = new HashMap<>();
    private final java.util.Map<Integer, Integer> pulls = new HashMap<>();
    /**
     * Per handle, node values captured at a gesture's first phase: slots 0 and 1 for pan x and y,
     * 2 for pinch, 3 for rotation.
     */
    private final java.util.Map<Integer, double[]> starts = new HashMap<>();
    /**
     * Handles whose last binding was cleared. changed() ships each one a single all-unset Values,
     * then drops it.
     */
    private final LinkedHashSet<Integer> unbound = new LinkedHashSet<>();
    private boolean viewsStale;
    /**
     * Reused buffer for view evaluation, so a view with no change allocates nothing; a copy is
     * made only when something is shipped.
     */
    private final Values scratchValues = new Values();

    private final java.util.Map<Integer, ACanvas> canvases = new HashMap<>();
    private boolean canvasesStale;

    /**
     * Per run id, flat (node id, start value) pairs captured at START for RESET. They outlive the
     * run until FORGET_RUN removes them.
     */
    private final java.util.Map<Integer, double[]> runStarts = new HashMap<>();

    /**
     * Snapping diff clamps easing toward min or max after settle(). While a node is in here, eval
     * leaves its `last` to step().
     */
    private final LinkedHashSet<Node> settling = new LinkedHashSet<>();
    /**
     * Length in seconds of a snap settle.
     */
    private static final double SETTLE = 0.2;

    private final Reporter report;
    /**
     * Advanced by touch() on every change. Node caches compare against it to tell fresh results
     * from stale ones.
     */
    private long gen;
    private double now;

    /**
     * Tolerance in seconds when throttling runs to a frame rate, so a frame arriving slightly
     * early is not skipped. At 60 fps a run steps once 1/60 - 0.002 ≈ 0.0147 s have passed.
     */
    private static final double FRAME_SLACK = 0.002;

    Animator(Reporter report) { this.report = report; }

    /**
     * Evaluated view properties ready to ship. Bit p of `set` is on for each PROP_* index p that
     * had a live node; fields of unset props stay 0.
     */
    static final class Values {
        int set;
        float opacity;
        float translateX;
        float translateY;
        float scale;
        float scaleX;
        float scaleY;
        float rotate;
        float shadowRadius;
        float shadowOpacity;
        float rotateX;
        float rotateY;
        int background;
        int borderColor;
        int shadowColor;
        int textColor;

        boolean has(int prop) { return (set & (1 << prop)) != 0; }

        void reset() {
            set = 0;
            opacity = translateX = translateY = scale = scaleX = scaleY = rotate = 0;
            shadowRadius = shadowOpacity = rotateX = rotateY = 0;
            background = borderColor = shadowColor = textColor = 0;
        }

        Values copy() {
            Values copy = new Values();
            copy.set = set;
            copy.opacity = opacity;
            copy.translateX = translateX;
            copy.translateY = translateY;
            copy.scale = scale;
            copy.scaleX = scaleX;
            copy.scaleY = scaleY;
            copy.rotate = rotate;
            copy.shadowRadius = shadowRadius;
            copy.shadowOpacity = shadowOpacity;
            copy.rotateX = rotateX;
            copy.rotateY = rotateY;
            copy.background = background;
            copy.borderColor = borderColor;
            copy.shadowColor = shadowColor;
            copy.textColor = textColor;
            return copy;
        }

        /**
         * Compares every field with ==, so any float change, however small, counts as a change.
         * 0.0f equals -0.0f, and a NaN field never equals itself, so a view holding NaN is shipped
         * again on every pass.
         */
        @Override public boolean equals(Object other) {
            if (!(other instanceof Values v)) return false;
            return set == v.set
                    && opacity == v.opacity && translateX == v.translateX && translateY == v.translateY
                    && scale == v.scale && scaleX == v.scaleX && scaleY == v.scaleY
                    && rotate == v.rotate && shadowRadius == v.shadowRadius
                    && background == v.background && borderColor == v.borderColor
                    && shadowColor == v.shadowColor && shadowOpacity == v.shadowOpacity
                    && rotateX == v.rotateX && rotateY == v.rotateY && textColor == v.textColor;
        }

        /**
         * Uses only the set mask. This is consistent with equals, because equal objects always
         * have equal masks.
         */
        @Override public int hashCode() { return set; }
    }

    /**
     * Holds a node id per prop index (0 when unbound) and the Values last shipped, which changed()
     * compares against.
     */
    private static final class View {
        final int[] nodes = new int[PROP_COUNT];
        Values sent = new Values();
        boolean empty() {
            for (int n : nodes) if (n != 0) return false;
            return true;
        }
    }

    /**
     * Splits off whole seconds before dividing, so large nanosecond counts keep their sub-second
     * precision in the double. For example, 1_500_000_000 becomes 1 + 0.5 = 1.5.
     */
    static double seconds(long nanos) {
        return (nanos / 1_000_000_000L) + (nanos % 1_000_000_000L) / 1_000_000_000.0;
    }

    /**
     * Maps progress x through a cubic Bezier with endpoints (0,0) and (1,1). It bisects the curve
     * parameter u until the curve's x coordinate reaches x, then returns the y coordinate at that
     * u; forty halvings narrow u to about 1e-12. Bisection relies on x(u) rising with u, which
     * holds when x1 and x2 lie in [0,1].
     */
    static double bezier(float x1, float y1, float x2, float y2, double x) {
        // All-zero control points mean linear. Inputs at or beyond the ends return x clamped to
        // [0,1], so 1.3 gives 1.
        if ((x1 == 0 && y1 == 0 && x2 == 0 && y2 == 0) || x <= 0 || x >= 1) {
            return Math.min(Math.max(x, 0), 1);
        }
        double ax1 = x1, ay1 = y1, ax2 = x2, ay2 = y2;
        double lo = 0, hi = 1;
        for (int i = 0; i < 40; i++) {
            double mid = (lo + hi) / 2;
            if (bezierCoord(mid, ax1, ax2) < x) lo = mid; else hi = mid;
        }
        return bezierCoord((lo + hi) / 2, ay1, ay2);
    }

    /**
     * One coordinate at parameter u with P0 = 0 and P3 = 1. For u = 0.5, p1 = 0.25, p2 = 0.75:
     * 0.09375 + 0.28125 + 0.125 = 0.5.
     */
    private static double bezierCoord(double u, double p1, double p2) {
        double omt = 1 - u;
        return 3 * omt * omt * u * p1 + 3 * omt * u * u * p2 + u * u * u;
    }

    /**
     * Interpolates each 8-bit channel of a packed int on its own, with t clamped to [0,1] and each
     * channel rounded. For example, a channel going from 0x00 to 0xFF at t = 0.5 gives
     * round(127.5) = 128.
     */
    static int lerpColor(int from, int to, double t) {
        double k = Math.min(Math.max(t, 0), 1);
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            double a = (from >>> shift) & 0xFF;
            double b = (to >>> shift) & 0xFF;
            // The top channel, shifted by 24, may land in the sign bit; the OR still assembles the
            // right bit pattern.
            result |= (int) Math.round(a + (b - a) * k) << shift;
        }
        return result;
    }

    /**
     * Op kind codes, read as one unsigned byte by readOp. The CREATE_* codes double as Node.kind.
     */
    static final int CREATE_VALUE = 1;
    static final int CREATE_INTERPOLATE = 2;
    static final int CREATE_MATH = 3;
    static final int CREATE_DIFF_CLAMP = 4;
    static final int SET = 5;
    static final int SET_OFFSET = 6;
    static final int FLATTEN_OFFSET = 7;
    static final int EXTRACT_OFFSET = 8;
    static final int STOP_VALUE = 9;
    static final int READ = 10;
    static final int START = 11;
    static final int STOP = 12;
    static final int BIND = 13;
    static final int BIND_PAN = 14;
    static final int BIND_SCROLL = 15;
    static final int RELEASE = 16;
    static final int BIND_PINCH = 17;
    static final int BIND_ROTATION = 18;
    static final int RESET = 19;
    static final int FORGET_RUN = 20;
    static final int BIND_PULL = 21;

    static final int CREATE_RUBBER_BAND = 22;

    /**
     * Property indices into View.nodes and bit positions in Values.set. PROP_COUNT must stay one
     * past the highest index.
     */
    static final int PROP_OPACITY = 0;
    static final int PROP_TRANSLATE_X = 1;
    static final int PROP_TRANSLATE_Y = 2;
    static final int PROP_SCALE = 3;
    static final int PROP_SCALE_X = 4;
    static final int PROP_SCALE_Y = 5;
    static final int PROP_ROTATE = 6;
    static final int PROP_BACKGROUND = 7;
    static final int PROP_BORDER_COLOR = 8;
    static final int PROP_SHADOW_COLOR = 9;
    static final int PROP_SHADOW_RADIUS = 10;
    static final int PROP_SHADOW_OPACITY = 11;
    static final int PROP_TEXT_COLOR = 12;
    static final int PROP_ROTATE_X = 13;
    static final int PROP_ROTATE_Y = 14;
    static final int PROP_COUNT = 15;

    static final int MATH_ADD = 1;
    static final int MATH_SUB = 2;
    static final int MATH_MUL = 3;
    static final int MATH_DIV = 4;
    static final int MATH_MOD = 5;

    /**
     * Extrapolation modes for Interpolation. A mode of 0 means unset and acts like clamp.
     */
    static final int EXTRAPOLATE_CLAMP = 1;
    static final int EXTRAPOLATE_EXTEND = 2;
    static final int EXTRAPOLATE_IDENTITY = 3;

    /**
     * One decoded command; only the fields its kind reads in readOp are filled. For derived nodes
     * the Op is kept as the node's definition.
     */
    static final class Op {
        int kind;
        int node;
        int input;
        int math;
        int id;
        int view;
        int prop;
        int x;
        int y;
        double value;
        double min;
        double max;
        boolean snap;
        int aNode;
        int bNode;
        double aConst;
        double bConst;
        Interpolation interpolation;
        Spec animation;
        double frameRate;
    }

    /**
     * Piecewise mapping from input stops to numeric outputs or packed colors. When nonzero, left
     * and right override extrapolate for their side.
     */
    static final class Interpolation {
        double[] input;
        double[] output;
        int[] colors;
        int extrapolate;

        int left;
        int right;
        Easing easing;

        /**
         * Side output of the last at() call when color stops are used; eval copies it into the
         * node.
         */
        int color;

        /**
         * Reads three length-prefixed arrays (input doubles, output doubles, color ints), then the
         * extrapolate, left and right bytes, then an Easing, in exactly this order.
         */
        static Interpolation read(DataInputStream in) throws IOException {
            Interpolation interpolation = new Interpolation();
            interpolation.input = new double[in.readInt()];
            for (int i = 0; i < interpolation.input.length; i++) interpolation.input[i] = in.readDouble();
            interpolation.output = new double[in.readInt()];
            for (int i = 0; i < interpolation.output.length; i++) interpolation.output[i] = in.readDouble();
            interpolation.colors = new int[in.readInt()];
            for (int i = 0; i < interpolation.colors.length; i++) interpolation.colors[i] = in.readInt();
            interpolation.extrapolate = in.readUnsignedByte();
            interpolation.left = in.readUnsignedByte();
            interpolation.right = in.readUnsignedByte();
            interpolation.easing = Easing.read(in);
            return interpolation;
        }

        /**
         * Finds the segment holding x and turns x into progress within it. It applies
         * extrapolation outside the stops, eases progress only inside [0,1], and maps the result
         * to the segment's outputs. For input {0,100}, output {0,1}, x = 150: clamp turns progress
         * 1.5 into 1 and returns 1; extend keeps 1.5, skips easing and returns 1.5.
         */
        double at(double x) {
            // Cleared first, so a non-color interpolation always leaves color at 0.
            color = 0;
            double[] in = input;
            int n = in.length;
            // No stops passes the input through; a single stop always yields its one output or
            // color.
            if (n == 0) return x;
            if (n == 1) return output(0, 0, 0);

            int i = 0;
            while (i < n - 2 && x > in[i + 1]) i++;
            double span = in[i + 1] - in[i];
            // A zero-width segment (duplicate stops) gives progress 0 instead of dividing by zero.
            double progress = span == 0 ? 0 : (x - in[i]) / span;

            // unset (0) and clamp pin to the edge, extend keeps the raw progress
            if (x < in[0]) {
                switch (left != 0 ? left : extrapolate) {
                    case 0, EXTRAPOLATE_CLAMP -> progress = 0;
                    // Identity returns the raw input, bypassing outputs and easing; color stays 0.
                    case EXTRAPOLATE_IDENTITY -> { return x; }
                    default -> {}
                }
            } else if (x > in[n - 1]) {
                switch (right != 0 ? right : extrapolate) {
                    case 0, EXTRAPOLATE_CLAMP -> progress = 1;
                    case EXTRAPOLATE_IDENTITY -> { return x; }
                    default -> {}
                }
            }
            // Extended progress outside [0,1] skips easing, so beyond the stops the segment
            // continues linearly.
            if (progress >= 0 && progress <= 1) progress = easing.at(progress);
            return output(i, i + 1, progress);
        }

        /**
         * When color stops cover index j, the lerped color goes to `color` and the returned number
         * is just the progress t. Otherwise the outputs are lerped, and too few entries give 0.
         */
        private double output(int i, int j, double t) {
            if (colors.length > j) {
                color = lerpColor(colors[i], colors[j], t);
                return t;
            }
            if (output.length > j) return output[i] + (output[j] - output[i]) * t;
            return 0;
        }
    }

    /**
     * Easing kinds. QUAD through BOUNCE are ease-in curves that the mode reshapes; BEZIER and
     * STEPS ignore the mode.
     */
    static final int EASING_BEZIER = 0;
    static final int EASING_QUAD = 1;
    static final int EASING_CUBIC = 2;
    static final int EASING_POLY = 3;
    static final int EASING_SIN = 4;
    static final int EASING_CIRCLE = 5;
    static final int EASING_EXP = 6;
    static final int EASING_ELASTIC = 7;
    static final int EASING_BACK = 8;
    static final int EASING_BOUNCE = 9;
    static final int EASING_STEPS = 10;
    static final int JUMP_END = 0;
    static final int JUMP_START = 1;
    static final int JUMP_NONE = 2;
    static final int JUMP_BOTH = 3;

    static final int EASE_IN = 0;
    static final int EASE_OUT = 1;
    static final int EASE_IN_OUT = 2;

    static final class Easing {
        int kind;
        int mode;

        /**
         * Holds the JUMP_* setting; the number of steps comes from param.
         */
        int steps;
        float x1;
        float y1;
        float x2;
        float y2;
        double param;

        static Easing read(DataInputStream in) throws IOException {
            Easing easing = new Easing();
            easing.kind = in.readUnsignedByte();
            easing.mode = in.readUnsignedByte();
            easing.x1 = in.readFloat();
            easing.y1 = in.readFloat();
            easing.x2 = in.readFloat();
            easing.y2 = in.readFloat();
            easing.param = in.readDouble();
            easing.steps = in.readUnsignedByte();
            return easing;
        }

        /**
         * Ease-out mirrors the curve as 1 - easeIn(1 - x). Ease-in-out runs ease-in at double
         * speed for the first half and the mirror for the second. For quad, x = 0.25 gives
         * (0.5²)/2 = 0.125 and x = 0.75 gives 0.875.
         */
        double at(double x) {
            if (kind == EASING_BEZIER) return bezier(x1, y1, x2, y2, x);
            if (kind == EASING_STEPS) return steps(x);
            switch (mode) {
                case EASE_OUT -> { return 1 - easeIn(1 - x); }
                case EASE_IN_OUT -> {
                    if (x < .5) return easeIn(x * 2) / 2;
                    return 1 - easeIn((1 - x) * 2) / 2;
                }
                default -> { return easeIn(x); }
            }
        }

        /**
         * Uses param steps, rounded and at least 1. Jump-end divides floor(x*count) by count,
         * jump-start adds one step, jump-both adds a step and an extra division, and jump-none
         * divides by count - 1. With 4 steps and x = 0.6: end 2/4, start 3/4, both 3/5, none 2/3.
         */
        private double steps(double x) {
            double count = Math.max(Math.round(param), 1);
            double step = Math.floor(x * count);
            double total = count;
            if (steps == JUMP_START || steps == JUMP_BOTH) step += 1;
            if (steps == JUMP_BOTH) total += 1;
            else if (steps == JUMP_NONE) total = Math.max(count - 1, 1);
            // Clamps to [0, total] only while x is inside the range. So with 4 steps and
            // jump-start, x = 1 gives step 5, which is pinned to 4 and reads 1.
            if (x >= 0 && step < 0) step = 0;
            if (x <= 1 && step > total) step = total;
            return step / total;
        }

        /**
         * Each curve runs from 0 at t = 0 to 1 at t = 1. A param of 0 selects the default: poly
         * exponent 2, one elastic bounce, back overshoot 1.70158.
         */
        private double easeIn(double t) {
            switch (kind) {
                case EASING_QUAD -> { return t * t; }
                case EASING_CUBIC -> { return t * t * t; }
                case EASING_POLY -> { return Math.pow(t, param == 0 ? 2 : param); }
                case EASING_SIN -> { return 1 - Math.cos(t * Math.PI / 2); }
                // The max with 0 keeps sqrt from returning NaN when t slightly exceeds 1.
                case EASING_CIRCLE -> { return 1 - Math.sqrt(Math.max(1 - t * t, 0)); }
                case EASING_EXP -> {
                    // Returns exactly 0 at the start, where 2^(-10) ≈ 0.001 would otherwise leave
                    // a small jump.
                    if (t <= 0) return 0;
                    return Math.pow(2, 10 * (t - 1));
                }
                case EASING_ELASTIC -> {
                    double bounces = param == 0 ? 1 : param;
                    return 1 - Math.pow(Math.cos(t * Math.PI / 2), 3) * Math.cos(t * (bounces * Math.PI));
                }
                case EASING_BACK -> {
                    double amount = param == 0 ? 1.70158 : param;
                    return t * t * ((amount + 1) * t - amount);
                }
                case EASING_BOUNCE -> { return bounce(t); }
                default -> { return t; }
            }
        }

        /**
         * Four parabolic arcs, each peaking higher than the last. At t = 1 the offset is
         * 0.125/2.75, and 7.5625 times its square is 0.015625; adding 0.984375 gives exactly 1.
         */
        private static double bounce(double t) {
            double n = 7.5625;
            if (t < 1 / 2.75) return n * t * t;
            if (t < 2 / 2.75) {
                t -= 1.5 / 2.75;
                return n * t * t + .75;
            }
            if (t < 2.5 / 2.75) {
                t -= 2.25 / 2.75;
                return n * t * t + .9375;
            }
            t -= 2.625 / 2.75;
            return n * t * t + .984375;
        }
    }

    /**
     * Decoded animation description. kind picks a leaf (TIMING, SPRING, DECAY) or a composite
     * whose children are in steps. duration, timingDelay and delay are nanoseconds, converted with
     * seconds().
     */
    static final class Spec {
        int kind;
        /**
         * Id of the value node a leaf animates.
         */
        int value;
        double to;
        long duration;
        long timingDelay;
        Easing easing;
        double stiffness;
        double damping;
        double mass;
        double springVelocity;
        double decayVelocity;
        double deceleration;
        double min;
        double max;
        double bounce;
        boolean clamp;
        Spec[] steps;
        long delay;
        int iterations;
        boolean noReset;

        static Spec read(DataInputStream in) throws IOException {
            Spec spec = new Spec();
            spec.kind = in.readUnsignedByte();
            spec.value = in.readInt();
            spec.to = in.readDouble();
            spec.duration = in.readLong();
            spec.timingDelay = in.readLong();
            spec.easing = Easing.read(in);
            spec.stiffness = in.readDouble();
            spec.damping = in.readDouble();
            spec.mass = in.readDouble();
            spec.springVelocity = in.readDouble();
            spec.decayVelocity = in.readDouble();
            spec.deceleration = in.readDouble();
            spec.clamp = in.readUnsignedByte() != 0;
            spec.min = in.readDouble();
            spec.max = in.readDouble();
            spec.bounce = in.readDouble();
            spec.delay = in.readLong();
            // The top bit flags noReset and the low 31 bits give the count, so 0x80000003 decodes
            // to 3 iterations without reset.
            int encoded = in.readInt();
            spec.noReset = encoded < 0;
            spec.iterations = encoded & 0x7FFFFFFF;
            spec.steps = new Spec[in.readInt()];
            // Child specs are read recursively, depth first, in the same wire order.
            for (int i = 0; i < spec.steps.length; i++) spec.steps[i] = read(in);
            return spec;
        }
    }

    static final int TIMING = 1;
    static final int SPRING = 2;
    static final int DECAY = 3;
    static final int SEQUENCE = 4;
    static final int PARALLEL = 5;
    static final int STAGGER = 6;
    static final int DELAY = 7;
    static final int LOOP = 8;

    /**
     * Reads the kind byte and node id, then only the payload that kind carries. FLATTEN_OFFSET,
     * EXTRACT_OFFSET, STOP_VALUE and RELEASE end after the id. Any mismatch with the writer's
     * layout misparses every later op.
     */
    static Op readOp(DataInputStream in) throws IOException {
        Op op = new Op();
        op.kind = in.readUnsignedByte();
        op.node = in.readInt();
        switch (op.kind) {
            case CREATE_VALUE, SET, SET_OFFSET -> op.value = in.readDouble();
            case CREATE_MATH -> { op.math = in.readUnsignedByte(); op.aNode = in.readInt(); op.aConst = in.readDouble(); op.bNode = in.readInt(); op.bConst = in.readDouble(); }
            case CREATE_INTERPOLATE -> { op.input = in.readInt(); op.interpolation = Interpolation.read(in); }
            case CREATE_DIFF_CLAMP -> { op.input = in.readInt(); op.min = in.readDouble(); op.max = in.readDouble(); op.snap = in.readUnsignedByte() != 0; }
            case CREATE_RUBBER_BAND -> { op.input = in.readInt(); op.min = in.readDouble(); op.max = in.readDouble(); op.value = in.readDouble(); }
            // The spec follows a flag byte and may be absent, in which case apply ignores the
            // START.
            case START -> { op.id = in.readInt(); if (in.readUnsignedByte() != 0) { op.animation = Spec.read(in); op.frameRate = in.readDouble(); } }
            case STOP, READ, RESET, FORGET_RUN -> op.id = in.readInt();
            case BIND -> { op.view = in.readInt(); op.prop = in.readUnsignedByte(); }
            case BIND_PAN, BIND_SCROLL -> { op.view = in.readInt(); op.x = in.readInt(); op.y = in.readInt(); }
            // The view id comes first; op.node is then overwritten with the bound value-node id.
            case BIND_PINCH, BIND_ROTATION, BIND_PULL -> { op.view = in.readInt(); op.node = in.readInt(); }
            default -> {}
        }
        return op;
    }

    /**
     * Executes one decoded op. Creating a node replaces any node under the same id. Changes to
     * value nodes first interrupt their running animation, except SET_OFFSET. Every structural or
     * value change ends in touch(), so cached evals and shipped view values are recomputed.
     */
    void apply(Op op) {
        switch (op.kind) {
            case CREATE_VALUE -> {
                Node node = new Node();
                node.kind = CREATE_VALUE;
                node.value = op.value;
                nodes.put(op.node, node);
                touch();
            }
            // Derived nodes keep the Op as their definition and evaluate lazily. An input id with
            // no node behind it reads as 0 in eval.
            case CREATE_MATH, CREATE_INTERPOLATE, CREATE_DIFF_CLAMP, CREATE_RUBBER_BAND -> {
                Node node = new Node();
                node.kind = op.kind;
                node.op = op;
                nodes.put(op.node, node);
                touch();
            }
            case SET, SET_OFFSET, FLATTEN_OFFSET, EXTRACT_OFFSET, STOP_VALUE -> {
                Node node = value(op.node);
                // Only value nodes accept these ops; ids of derived or missing nodes are ignored.
                if (node == null) return;
                // SET_OFFSET leaves a running animation going, since it changes only offset while
                // animations write value.
                if (op.kind != SET_OFFSET) interrupt(node);
                // STOP_VALUE has no case below: interrupting the driver is its whole effect.
                switch (op.kind) {
                    case SET -> node.value = op.value;
                    case SET_OFFSET -> node.offset = op.value;
                    // Both keep value + offset constant. With value 3 and offset 2, flatten gives
                    // value 5, offset 0; extract gives value 0, offset 5.
                    case FLATTEN_OFFSET -> { node.value += node.offset; node.offset = 0; }
                    case EXTRACT_OFFSET -> { node.offset += node.value; node.value = 0; }
                }
                touch();
            }
            case READ -> {
                Node node = value(op.node);
                // Reports value plus offset, or 0 for a missing or derived node, with finished set
                // to true.
                report.report(op.id, (float) (node == null ? 0 : node.value + node.offset), true);
            }
            case START -> {
                if (op.animation == null) return;
                // Builds the step tree, then snapshots each animated node's value for RESET before
                // anything moves.
                Run run = new Run(op.id, build(op.animation), op.frameRate);
                List<Integer> ids = new ArrayList<>();
                run.root.values(ids);
                double[] initial = new double[ids.size() * 2];
                int count = 0;
                for (int id : ids) {
                    Node node = value(id);
                    // Missing ids are skipped, compacting the pairs; copyOf trims the unused tail.
                    if (node == null) continue;
                    initial[count++] = id;
                    initial[count++] = node.value;
                }
                runStarts.put(op.id, Arrays.copyOf(initial, count));
                runs.put(op.id, run);
                // bind must come before start, because an interrupt reaching any of these leaves
                // finds the run to end through leaf.run.
                run.root.bind(run);
                // A start time of -1 leaves the start unanchored; each leaf and wait takes its t0
                // from its first step() time instead.
                run.root.start(this, -1);
            }
            case STOP -> {
                Run run = runs.get(op.id);
                if (run != null) end(run, false);
            }
            // Ends the run, then restores each captured start value with zero velocity. interrupt
            // also covers nodes another run has since taken over.
            case RESET -> {
                Run run = runs.get(op.id);
                if (run != null) end(run, false);
                double[] initial = runStarts.get(op.id);
                if (initial != null) for (int i = 0; i + 1 < initial.length; i += 2) {
                    Node node = value((int) initial[i]);
                    if (node != null) {
                        interrupt(node);
                        node.value = initial[i + 1];
                        node.vel = 0;
                    }
                }
                touch();
            }
            case FORGET_RUN -> runStarts.remove(op.id);
            // A binding of 0 clears a prop, and clearing on an unknown view does nothing. Clearing
            // the last prop drops the view and queues it in `unbound`, so its properties are
            // shipped as unset.
            case BIND -> {
                View view = views.get(op.view);
                if (view == null) {
                    if (op.node == 0) return;
                    views.put(op.view, view = new View());
                }
                view.nodes[op.prop] = op.node;
                if (view.empty()) {
                    views.remove(op.view);
                    unbound.add(op.view);
                } else {
                    unbound.remove(op.view);
                    viewsStale = true;
                }
            }
            // Gesture bindings replace any earlier binding of the same kind for that handle.
            case BIND_PAN -> pans.put(op.view, new int[]{op.x, op.y});
            case BIND_SCROLL -> scrolls.put(op.view, new int[]{op.x, op.y});
            case BIND_PINCH -> pinches.put(op.view, op.node);
            case BIND_ROTATION -> rotations.put(op.view, op.node);
            case BIND_PULL -> pulls.put(op.view, op.node);
            // Ends any run driving the node, cancels its settle, and deletes it. View props bound
            // to it then read as unset, and inputs or operands naming it read 0.
            case RELEASE -> {
                Node node = nodes.get(op.node);
                if (node != null) {
                    interrupt(node);
                    settling.remove(node);
                    nodes.remove(op.node);
                    touch();
                }
            }
            default -> {}
        }
    }

    /**
     * Invalidates every eval cache at once by advancing gen, and marks views and canvases for
     * re-diffing.
     */
    private void touch() {
        gen++;
        viewsStale = true;
        canvasesStale = true;
    }

    /**
     * Replaces a canvas's node list; an empty list removes the canvas. A new ACanvas has sent
     * false, so the next changedCanvases ships it even if every value is 0.
     */
    void bindCanvas(int view, int[] nodes) {
        if (nodes.length == 0) {
            canvases.remove(view);
            return;
        }
        canvases.put(view, new ACanvas(nodes));
        canvasesStale = true;
    }

    /**
     * Runs only after a touch or bind. It evaluates each node of each canvas, keeping both number
     * and color, and hands the canvas over when any entry differs or it was never sent. The
     * shipper receives the live ACanvas, whose arrays later passes overwrite.
     */
    void changedCanvases(java.util.function.BiConsumer<Integer, ACanvas> shipper) {
        if (!canvasesStale) return;
        canvasesStale = false;
        for (java.util.Map.Entry<Integer, ACanvas> entry : canvases.entrySet()) {
            ACanvas canvas = entry.getValue();
            boolean changed = !canvas.sent;
            canvas.sent = true;
            for (int i = 0; i < canvas.nodes.length; i++) {
                Node node = nodes.get(canvas.nodes[i]);
                double num = node == null ? 0 : eval(node);
                int color = node == null ? 0 : node.color;
                if (num != canvas.nums[i] || color != canvas.colors[i]) {
                    canvas.nums[i] = num;
                    canvas.colors[i] = color;
                    changed = true;
                }
            }
            if (changed) shipper.accept(entry.getKey(), canvas);
        }
    }

    /**
     * nums and colors hold the values last shipped, compared entry by entry on the next pass.
     */
    static final class ACanvas {
        final int[] nodes;
        final double[] nums;
        final int[] colors;
        boolean sent;
        ACanvas(int[] nodes) { this.nodes = nodes; nums = new double[nodes.length]; colors = new int[nodes.length]; }
    }

    /**
     * Returns the node only for a plain value node. Derived kinds and missing ids give null, which
     * is how callers skip writes to computed nodes.
     */
    private Node value(int id) {
        Node node = nodes.get(id);
        return node != null && node.kind == CREATE_VALUE ? node : null;
    }

    /**
     * Detaches the node from its leaf and ends that leaf's whole run, reported as not finished.
     * The identity check skips runs already ended or replaced under the same id.
     */
    private void interrupt(Node node) {
        Leaf leaf = node.driver;
        if (leaf != null) {
            node.driver = null;
            Run run = leaf.run;
            if (run != null && runs.get(run.id) == run) end(run, false);
        }
    }

    /**
     * Removes the run, then lets its unfinished steps release their nodes with zero velocity, then
     * reports the run id with value 0.
     */
    private void end(Run run, boolean finished) {
        runs.remove(run.id);
        run.root.stop(this);
        report.report(run.id, 0, finished);
    }

    /**
     * True while any run or snap settle still needs step() calls.
     */
    boolean running() { return !runs.isEmpty() || !settling.isEmpty(); }

    /**
     * Advances every run to `now`, then advances snap settles. Runs are iterated over a copy
     * because stepping can end runs, including other runs through interrupt; the identity check
     * skips those.
     */
    void step(long nanos) {
        now = seconds(nanos);
        if (!runs.isEmpty()) {
            for (Run run : new ArrayList<>(runs.values())) {
                if (runs.get(run.id) != run) continue;
                // A rate-limited run steps only when at least one frame interval, minus slack, has
                // passed since its last step. Its first step always runs, which `moved` marks.
                if (run.rate > 0) {
                    if (run.moved && now - run.last < 1 / run.rate - FRAME_SLACK) continue;
                    run.last = now;
                    run.moved = true;
                }
                if (run.root.step(this, now)) end(run, true);
            }
        }
        // Each settle starts its clock on the first step after settle(), then follows ease-out
        // cubic 1 - (1 - p)³ over SETTLE seconds. At p = 0.5 it has covered 87.5% of the distance.
        if (!settling.isEmpty()) {
            for (Node node : new ArrayList<>(settling)) {
                if (node.settleStarted < 0) node.settleStarted = now;
                double p = (now - node.settleStarted) / SETTLE;
                if (p >= 1) {
                    node.last = node.settleTo;
                    settling.remove(node);
                } else {
                    double k = 1 - Math.pow(1 - Math.max(p, 0), 3);
                    node.last = node.settleFrom + (node.settleTo - node.settleFrom) * k;
                }
                // Touching once per settling node lets the next eval and view pass pick up the new
                // `last`.
                touch();
            }
        }
    }

    /**
     * For a scroll handle, schedules every snapping diff clamp that depends on its scroll nodes to
     * ease to min or max. The target is max only when the input has reached max and the clamp sits
     * at least halfway toward it. With min 0, max 100, lastIn 300: last 60 targets 100, while last
     * 40 targets 0.
     */
    void settle(int handle) {
        int[] source = scrolls.get(handle);
        if (source == null) return;
        for (Node node : nodes.values()) {
            if (node.kind != CREATE_DIFF_CLAMP || !node.op.snap) continue;
            if (!dependsOn(node.op.input, source)) continue;
            // Evaluates first, so last and lastIn reflect the latest input.
            eval(node);
            double min = node.op.min;
            double max = node.op.max;
            double target = min;
            if (node.lastIn >= max && node.last - min >= max - node.last) target = max;
            if (node.last == target) continue;
            node.settleFrom = node.last;
            node.settleTo = target;
            // A start of -1 lets step() take its next frame time as the settle's start.
            node.settleStarted = -1;
            settling.add(node);
        }
    }

    /**
     * Follows inputs recursively to see whether id reaches either scroll node; value nodes and
     * unknown kinds end the walk.
     */
    private boolean dependsOn(int id, int[] source) {
        if (id == 0) return false;
        if (id == source[0] || id == source[1]) return true;
        Node node = nodes.get(id);
        if (node == null) return false;
        switch (node.kind) {
            case CREATE_INTERPOLATE, CREATE_DIFF_CLAMP, CREATE_RUBBER_BAND: return dependsOn(node.op.input, source);
            case CREATE_MATH: return dependsOn(node.op.aNode, source) || dependsOn(node.op.bNode, source);
            default: return false;
        }
    }

    /**
     * NaN for a missing id; otherwise the cached or fresh eval.
     */
    double valueOf(int id) {
        Node node = nodes.get(id);
        return node == null ? Double.NaN : eval(node);
    }

    /**
     * First ships an all-unset Values to each handle that lost its last binding and was not
     * rebound. Then, if anything was touched, it re-evaluates every view and ships a copy only
     * when it differs from what that view last received.
     */
    void changed(java.util.function.BiConsumer<Integer, Values> shipper) {
        if (!viewsStale && unbound.isEmpty()) return;
        if (!unbound.isEmpty()) {
            for (int id : unbound) if (!views.containsKey(id)) shipper.accept(id, new Values());
            unbound.clear();
        }
        if (!viewsStale) return;
        viewsStale = false;
        for (java.util.Map.Entry<Integer, View> entry : views.entrySet()) {
            View view = entry.getValue();
            evalViewInto(view, scratchValues);
            if (scratchValues.equals(view.sent)) continue;
            // The copy keeps the shipped and stored Values apart from the scratch buffer reused
            // for the next view.
            Values snapshot = scratchValues.copy();
            view.sent = snapshot;
            shipper.accept(entry.getKey(), snapshot);
        }
    }

    /**
     * Fresh evaluation for one handle, or null when it has no bindings; it does not update `sent`.
     */
    Values values(int handle) {
        View view = views.get(handle);
        if (view == null) return null;
        Values result = new Values();
        evalViewInto(view, result);
        return result;
    }

    /**
     * Numeric props take the node's number, and color props take the node's color, which only
     * interpolations with color stops set. Opacities are clamped to [0,1] and shadow radius to at
     * least 0. Missing nodes leave the prop unset.
     */
    private void evalViewInto(View view, Values result) {
        result.reset();
        for (int prop = 0; prop < PROP_COUNT; prop++) {
            int id = view.nodes[prop];
            if (id == 0) continue;
            Node node = nodes.get(id);
            if (node == null) continue;
            double value = eval(node);
            // Read after eval, because eval is what fills the node's color.
            int color = node.color;
            result.set |= 1 << prop;
            switch (prop) {
                case PROP_OPACITY -> result.opacity = (float) Math.min(Math.max(value, 0), 1);
                case PROP_TRANSLATE_X -> result.translateX = (float) value;
                case PROP_TRANSLATE_Y -> result.translateY = (float) value;
                case PROP_SCALE -> result.scale = (float) value;
                case PROP_SCALE_X -> result.scaleX = (float) value;
                case PROP_SCALE_Y -> result.scaleY = (float) value;
                case PROP_ROTATE -> result.rotate = (float) value;
                case PROP_ROTATE_X -> result.rotateX = (float) value;
                case PROP_ROTATE_Y -> result.rotateY = (float) value;
                case PROP_BACKGROUND -> result.background = color;
                case PROP_BORDER_COLOR -> result.borderColor = color;
                case PROP_SHADOW_COLOR -> result.shadowColor = color;
                case PROP_TEXT_COLOR -> result.textColor = color;
                case PROP_SHADOW_RADIUS -> result.shadowRadius = (float) Math.max(value, 0);
                case PROP_SHADOW_OPACITY -> result.shadowOpacity = (float) Math.min(Math.max(value, 0), 1);
            }
        }
    }

    // kind 23 is a pan, 24 a pinch, 25 a rotation
    float[] gesture(int kind, int handle, int phase, float a, float b, float c) {
        // Allocates start slots on a handle's first gesture of any kind; forget() drops them.
        double[] st = starts.computeIfAbsent(handle, k -> new double[4]);
        // Phase 1 captures start values, interrupting any run on those nodes. Later phases apply
        // the gesture's totals relative to those starts.
        boolean first = phase == 1;
        // Returns an empty array normally, or null when the kind or handle has no binding.
        float[] out = new float[0];
        if (kind == 23) {
            int[] ids = pans.get(handle);
            if (ids == null) return null;
            // Pan captures x and y at phase 1, with 0 for missing nodes, then sets start plus
            // translation a and b.
            if (first) { st[0] = current(ids[0], 0); st[1] = current(ids[1], 0); }
            set(ids[0], st[0] + a);
            set(ids[1], st[1] + b);
            // Phases 1, 3 and 4 also return the resulting x and y. current() here also interrupts
            // any run started on these nodes mid-gesture.
            if (first || phase == 3 || phase == 4)
                out = new float[]{(float) current(ids[0], 0), (float) current(ids[1], 0)};
        } else if (kind == 24 || kind == 25) {
            boolean pinch = kind == 24;
            java.util.Map<Integer, Integer> slot = pinch ? pinches : rotations;
            Integer id = slot.get(handle);
            if (id == null) return null;
            int i = pinch ? 2 : 3;
            // Pinch falls back to 1 and multiplies the start by scale c; rotation falls back to 0
            // and adds c. A start scale of 2 with c = 1.5 sets 3.
            if (first) st[i] = current(id, pinch ? 1 : 0);
            set(id, pinch ? st[i] * c : st[i] + c);
        } else return null;
        // Touches even when the bound nodes are missing, which only forces a re-diff.
        touch();
        return out;
    }

    /**
     * Reading through here also ends any animation on the node, so the gesture takes it over.
     */
    private double current(int id, double fallback) {
        Node node = value(id);
        if (node == null) return fallback;
        interrupt(node);
        return node.value;
    }

    /**
     * Ignores derived and missing ids, leaving them unchanged.
     */
    private void set(int id, double value) {
        Node node = value(id);
        if (node != null) node.value = value;
    }

    /**
     * Writes absolute scroll offsets into the handle's x and y value nodes; returns false when no
     * scroll is bound.
     */
    boolean scroll(int handle, float x, float y) {
        return drive(scrolls, handle, x, y);
    }

    private boolean drive(java.util.Map<Integer, int[]> map, int handle, float x, float y) {
        int[] ids = map.get(handle);
        if (ids == null) return false;
        Node nx = value(ids[0]);
        if (nx != null) { interrupt(nx); nx.value = x; }
        Node ny = value(ids[1]);
        if (ny != null) { interrupt(ny); ny.value = y; }
        // New scroll input cancels settles fed by this handle, so those clamps resume tracking the
        // input.
        if (!settling.isEmpty()) settling.removeIf(n -> dependsOn(n.op.input, ids));
        touch();
        return true;
    }

    boolean pulls(int handle) { return pulls.containsKey(handle); }

    /**
     * Returns false when unbound, derived, or already at this value, so an unchanged input causes
     * no touch.
     */
    boolean pull(int handle, float value) {
        Integer binding = pulls.get(handle);
        Node node = binding == null ? null : value(binding);
        if (node == null || node.value == value) return false;
        interrupt(node);
        node.value = value;
        touch();
        return true;
    }

    /**
     * Drops every per-handle binding and cache for a handle. Nodes themselves stay, and nothing is
     * shipped for the removed view.
     */
    void forget(int id) {
        pulls.remove(id);
        canvases.remove(id);
        views.remove(id);
        pans.remove(id);
        scrolls.remove(id);
        pinches.remove(id);
        rotations.remove(id);
        starts.remove(id);
        unbound.remove(id);
    }

    /**
     * Memoized recursive evaluation: a node computes at most once per gen, so shared inputs are
     * not recomputed and a diff clamp advances once per change. The gen != 0 test stops a node
     * returning its unset num while both counters are still at their initial 0.
     */
    private double eval(Node node) {
        if (node.gen == gen && node.gen != 0) return node.num;
        // Marked before recursing, so a cycle reads this node's previous num instead of recursing
        // again.
        node.gen = gen;
        switch (node.kind) {
            case CREATE_VALUE -> node.num = node.value + node.offset;
            case CREATE_INTERPOLATE -> {
                double input = 0;
                Node source = nodes.get(node.op.input);
                if (source != null) input = eval(source);
                node.num = node.op.interpolation.at(input);
                node.color = node.op.interpolation.color;
            }
            case CREATE_MATH -> {
                double a = operand(node.op.aNode, node.op.aConst);
                double b = operand(node.op.bNode, node.op.bConst);
                switch (node.op.math) {
                    case MATH_ADD -> node.num = a + b;
                    case MATH_SUB -> node.num = a - b;
                    case MATH_MUL -> node.num = a * b;
                    // Division and modulo by zero yield 0 rather than infinity or NaN.
                    case MATH_DIV -> node.num = b == 0 ? 0 : a / b;
                    case MATH_MOD -> {
                        // Java % takes the dividend's sign; adding b and applying % again gives
                        // b's sign. For a = -7, b = 3: -7 % 3 = -1, then (-1 + 3) % 3 = 2.
                        double r = b == 0 ? 0 : fmod(a, b);
                        node.num = b == 0 ? 0 : fmod(r + b, b);
                    }
                }
            }
            // Accumulates changes in the input rather than its value, clamped to [min, max]. The
            // first eval clamps the input itself; later ones add x - lastIn. With min 0, max 50
            // and input 0 → 80 → 70, the output goes 0, 50, 40, so reversing direction moves it at
            // once.
            case CREATE_DIFF_CLAMP -> {
                double x = 0;
                Node source = nodes.get(node.op.input);
                if (source != null) x = eval(source);
                if (!node.primed) {
                    node.primed = true;
                    node.last = Math.min(Math.max(x, node.op.min), node.op.max);
                } else if (!settling.contains(node)) {
                    node.last = Math.min(Math.max(node.last + x - node.lastIn, node.op.min), node.op.max);
                }
                node.lastIn = x;
                node.num = node.last;
            }
            case CREATE_RUBBER_BAND -> {
                double value = 0;
                Node source = nodes.get(node.op.input);
                if (source != null) value = eval(source);
                node.num = rubberBand(value, node.op.min, node.op.max, node.op.value);
            }
            default -> {}
        }
        return node.num;
    }

    /**
     * Inside [min, max], v passes through; beyond it, the overshoot is compressed toward, but
     * never reaching, c past the edge. With max 100, c 50, v 150: over is 50, 1 - 1/1.55 ≈ 0.355,
     * times 50 ≈ 17.7, so the result is 117.7. A c of 0 or less pins at the edge.
     */
    static double rubberBand(double v, double min, double max, double c) {
        if (v >= min && v <= max) return v;
        double over = v < min ? min - v : v - max;
        double bounded = c <= 0 ? 0 : (1 - 1 / (over * 0.55 / c + 1)) * c;
        return v < min ? min - bounded : max + bounded;
    }

    private static double fmod(double a, double b) { return a % b; }

    /**
     * Id 0 selects the constant; a nonzero id with no node reads 0, not the constant.
     */
    private double operand(int id, double value) {
        if (id == 0) return value;
        Node node = nodes.get(id);
        return node == null ? 0 : eval(node);
    }

    /**
     * rate is frames per second, and 0 or less means every step. last is the time of the last
     * throttled step, and moved says whether one happened yet.
     */
    private static final class Run {
        final int id;
        final Step root;
        final double rate;
        double last;
        boolean moved;
        Run(int id, Step root, double rate) { this.id = id; this.root = root; this.rate = rate; }
    }

    /**
     * A node in an animation tree. start arms it at time `from`, or at its first step time when
     * `from` is negative. step advances to time t and returns true once finished, setting `end` to
     * the exact finish time so the next sibling starts there rather than at the frame time. stop
     * releases held nodes; bind and values pass down the run and collect animated node ids.
     */
    private abstract static class Step {
        double end;
        abstract void start(Animator d, double from);
        abstract boolean step(Animator d, double to);
        abstract void stop(Animator d);
        abstract void bind(Run run);
        abstract void values(List<Integer> out);
    }

    /**
     * Maps a Spec tree onto Steps; unknown kinds become an instant Wait(0).
     */
    private Step build(Spec spec) {
        switch (spec.kind) {
            case TIMING, SPRING, DECAY -> { return new Leaf(spec); }
            case SEQUENCE -> {
                Seq seq = new Seq();
                for (Spec child : spec.steps) seq.steps.add(build(child));
                return seq;
            }
            case PARALLEL, STAGGER -> {
                Par par = new Par();
                for (int i = 0; i < spec.steps.length; i++) {
                    Step step = build(spec.steps[i]);
                    if (spec.kind == STAGGER && i > 0) {
                        // each later child waits i times the stagger delay
                        Seq seq = new Seq();
                        // The wrapper sits inside the Par, so every child starts together and only
                        // the leading waits differ.
                        seq.steps.add(new Wait(seconds(spec.delay) * i));
                        seq.steps.add(step);
                        step = seq;
                    }
                    par.steps.add(step);
                }
                return par;
            }
            case DELAY -> { return new Wait(seconds(spec.delay)); }
            case LOOP -> {
                Loop loop = new Loop(spec.iterations, spec.noReset);
                // Only the first child is repeated; with no child the loop finishes on its first
                // step.
                if (spec.steps.length > 0) loop.body = build(spec.steps[0]);
                return loop;
            }
            default -> { return new Wait(0); }
        }
    }

    /**
     * Drives one value node along a timing, spring or decay curve. from and vel are the node's
     * value and velocity at start; the seg fields hold the current decay segment, rebuilt at each
     * bounce.
     */
    private static final class Leaf extends Step {
        final Spec spec;
        Run run;
        Node node;
        double from;
        double vel;
        double t0;
        boolean started;
        double segFrom;
        double segVel;
        double segT0;
        boolean done;

        Leaf(Spec spec) { this.spec = spec; }

        @Override void bind(Run run) { this.run = run; }

        @Override void values(List<Integer> out) { out.add(spec.value); }

        /**
         * Claims the node, interrupting another leaf's run if that leaf drives it. A spec velocity
         * of 0 inherits the node's current velocity, so a spring or decay started mid-motion
         * continues from it.
         */
        @Override void start(Animator d, double from) {
            node = d.value(spec.value);
            done = false;
            // A missing or derived target makes the leaf finish on its first step.
            if (node == null) {
                done = true;
                return;
            }
            if (node.driver != null && node.driver != this) d.interrupt(node);
            node.driver = this;
            this.from = node.value;
            vel = node.vel;
            if (spec.kind == SPRING && spec.springVelocity != 0) vel = spec.springVelocity;
            if (spec.kind == DECAY && spec.decayVelocity != 0) vel = spec.decayVelocity;
            t0 = from;
            started = from >= 0;
            segFrom = this.from;
            segVel = vel;
            segT0 = from;
        }

        /**
         * Releases the node only while still its driver, so a leaf that took over meanwhile is
         * left alone.
         */
        @Override void stop(Animator d) {
            if (node != null && node.driver == this) {
                node.driver = null;
                node.vel = 0;
            }
        }

        /**
         * Finishes at once when done, unclaimed, or taken over by another driver. Otherwise it
         * computes value, velocity and a finished flag for time t, writes them to the node and
         * touches. TIMING also reports its exact scheduled finish as `end`; other kinds report the
         * frame time.
         */
        @Override boolean step(Animator d, double t) {
            Node node = this.node;
            if (done || node == null || node.driver != this) {
                end = t;
                return true;
            }
            // The first step anchors the start time when start() received a negative time.
            if (!started) {
                t0 = t;
                segT0 = t;
                started = true;
            }
            double[] result;
            switch (spec.kind) {
                case TIMING -> result = timing(t);
                case SPRING -> result = spring(t);
                default -> result = decay(t);
            }
            boolean finished = result[2] != 0;
            end = spec.kind == TIMING ? result[3] : t;
            node.value = result[0];
            node.vel = result[1];
            d.touch();
            if (finished) {
                done = true;
                node.driver = null;
                node.vel = 0;
            }
            return finished;
        }

        /**
         * Holds `from` through the delay, then eases from `from` to spec.to over the duration.
         * With from 0, to 100, delay 0.1 s, duration 0.4 s, linear easing, t0 = 0 and t = 0.3,
         * progress is 0.5 and the value 50. The 1e-9 tolerance lets a frame landing on the end
         * count as finished.
         */
        private double[] timing(double t) {
            double duration = seconds(spec.duration);
            double delay = seconds(spec.timingDelay);
            double end = t0 + delay + duration;
            if (t >= end - 1e-9) return new double[]{spec.to, 0, 1, end};
            double progress = duration > 0 ? (t - t0 - delay) / duration : 0;
            if (progress <= 0) return new double[]{from, 0, 0, end};
            return new double[]{from + (spec.to - from) * spec.easing.at(progress), 0, 0, end};
        }

        /**
         * Closed-form damped oscillator measured from t0. zeta below 1 takes the oscillating
         * branch; every zeta of 1 or more takes the critically damped formula. For k = 100, m = 1,
         * c = 10: zeta = 0.5 and omegaN = 10. It stops at the target when both speed and distance
         * are within 0.001, or after 60 s.
         */
        private double[] spring(double t) {
            double k = spec.stiffness;
            double c = spec.damping;
            double m = spec.mass;
            double to = spec.to;
            double dt = t - t0;

            // Negated because x0 = to - from measures distance left to the target, which shrinks
            // as the node moves toward it.
            double v0 = -vel;
            double zeta = c / (2 * Math.sqrt(k * m));
            double omegaN = Math.sqrt(k / m);
            double x0 = to - from;
            double pos;
            double velocity;
            if (zeta < 1) {
                double omegaD = omegaN * Math.sqrt(1 - zeta * zeta);
                double e = Math.exp(-zeta * omegaN * dt);
                double sin = Math.sin(omegaD * dt);
                double cos = Math.cos(omegaD * dt);
                pos = to - e * ((v0 + zeta * omegaN * x0) / omegaD * sin + x0 * cos);
                velocity = zeta * omegaN * e * (sin * (v0 + zeta * omegaN * x0) / omegaD + x0 * cos)
                        - e * (cos * (v0 + zeta * omegaN * x0) - omegaD * x0 * sin);
            } else {
                double e = Math.exp(-omegaN * dt);
                pos = to - e * (x0 + (v0 + omegaN * x0) * dt);
                velocity = e * (v0 * (dt * omegaN - 1) + dt * x0 * omegaN * omegaN);
            }

            if ((Math.abs(velocity) <= .001 && Math.abs(to - pos) <= .001) || dt > 60)
                return new double[]{to, 0, 1};
            return new double[]{pos, velocity, 0};
        }

        /**
         * Velocity decays exponentially in millisecond units, with rate = 1 - deceleration, so
         * position approaches segFrom + v0/rate. With clamping, leaving [min, max] solves for the
         * hit time, reflects velocity scaled by bounce, and starts a new segment at the boundary,
         * up to 16 times per call. Without bounce, or when the boundary is unreachable, the leaf
         * stops at it.
         */
        private double[] decay(double t) {
            double rate = 1 - spec.deceleration;
            double pos = 0;
            int bounces = 0;
            while (bounces < 16) {
                // Time and velocity are converted to milliseconds here; stored velocity is per
                // second.
                double dt = (t - segT0) * 1000;
                double v0 = segVel / 1000;
                pos = segFrom + v0 / rate * (1 - Math.exp(-rate * dt));
                double velocity = v0 * Math.exp(-rate * dt);
                if (spec.clamp && (pos < spec.min || pos > spec.max)) {
                    double boundary = pos < spec.min ? spec.min : spec.max;
                    // Setting pos(dt) = boundary gives e^(-rate·dt) = 1 - (boundary -
                    // segFrom)·rate/v0. It must lie in (0,1) for a hit at a finite positive time.
                    double arg = 1 - (boundary - segFrom) * rate / v0;
                    if (arg <= 0 || arg >= 1 || spec.bounce <= 0)
                        return new double[]{boundary, 0, 1};
                    double dtHit = -Math.log(arg) / rate;
                    double vHit = v0 * Math.exp(-rate * dtHit);
                    segFrom = boundary;
                    // The reflected velocity goes back to per-second units, and segT0 advances by
                    // the hit time in seconds.
                    segVel = -vHit * spec.bounce * 1000;
                    segT0 += dtHit / 1000;
                    bounces++;
                    continue;
                }
                // Stops when speed falls below 0.0005 per ms, that is 0.5 per second.
                if (Math.abs(velocity) < .0005) return new double[]{pos, 0, 1};
                return new double[]{pos, velocity * 1000, 0};
            }
            // Running out of bounces within one call ends at the last computed position.
            return new double[]{pos, 0, 1};
        }
    }

    /**
     * Finishes `seconds` after its start. Its end is exact, so a successor starts on schedule even
     * when the frame overshot.
     */
    private static final class Wait extends Step {
        final double seconds;
        double t0;
        boolean started;
        Wait(double seconds) { this.seconds = seconds; }
        @Override void bind(Run run) { }
        @Override void values(List<Integer> out) { }
        @Override void start(Animator d, double from) { t0 = from; started = from >= 0; }
        @Override void stop(Animator d) { }
        @Override boolean step(Animator d, double t) {
            if (!started) { t0 = t; started = true; }
            end = t0 + seconds;
            return t >= end - 1e-9;
        }
    }

    /**
     * Runs children in order. When a child finishes, the next starts at that child's end and is
     * stepped in the same call, so short children chain without losing a frame.
     */
    private static final class Seq extends Step {
        final List<Step> steps = new ArrayList<>();
        int index;
        @Override void start(Animator d, double from) {
            index = 0;
            if (!steps.isEmpty()) steps.get(0).start(d, from);
        }
        /**
         * Only the current child can hold nodes; earlier ones have already finished and released
         * theirs.
         */
        @Override void stop(Animator d) { if (index < steps.size()) steps.get(index).stop(d); }
        @Override void bind(Run run) { for (Step step : steps) step.bind(run); }
        @Override void values(List<Integer> out) { for (Step step : steps) step.values(out); }
        @Override boolean step(Animator d, double t) {
            double cursor = t;
            while (index < steps.size()) {
                Step step = steps.get(index);
                if (!step.step(d, t)) return false;
                cursor = step.end;
                index++;
                if (index < steps.size()) steps.get(index).start(d, cursor);
            }
            end = cursor;
            return true;
        }
    }

    /**
     * Steps every unfinished child each frame and finishes when all have, with end at the latest
     * child end. done marks children already finished, so stop skips them.
     */
    private static final class Par extends Step {
        final List<Step> steps = new ArrayList<>();
        boolean[] done;
        @Override void start(Animator d, double from) {
            done = new boolean[steps.size()];
            for (Step step : steps) step.start(d, from);
        }
        @Override void stop(Animator d) {
            for (int i = 0; i < steps.size(); i++) if (!done[i]) steps.get(i).stop(d);
        }
        @Override void bind(Run run) { for (Step step : steps) step.bind(run); }
        @Override void values(List<Integer> out) { for (Step step : steps) step.values(out); }
        @Override boolean step(Animator d, double t) {
            boolean all = true;
            double latest = 0;
            for (int i = 0; i < steps.size(); i++) {
                if (done[i]) continue;
                Step step = steps.get(i);
                if (step.step(d, t)) { done[i] = true; latest = Math.max(latest, step.end); }
                else all = false;
            }
            if (!all) return false;
            // Falls back to the frame time when no child finished in this call, as with an empty
            // Par.
            if (latest == 0) latest = t;
            end = latest;
            return true;
        }
    }

    /**
     * Repeats the body n times, or without end when n is 0. Unless noReset, each repeat after the
     * first puts the body's nodes back to the values captured when the loop started.
     */
    private static final class Loop extends Step {
        Step body;
        final int n;
        final boolean noReset;
        int count;
        final List<Integer> ids = new ArrayList<>();
        final List<Double> initial = new ArrayList<>();
        Loop(int n, boolean noReset) { this.n = n; this.noReset = noReset; }

        private void startAt(Animator d, double from) {
            if (!noReset) {
                for (int i = 0; i < ids.size(); i++) {
                    Node node = d.value(ids.get(i));
                    if (node != null) node.value = initial.get(i);
                }
                d.touch();
            }
            body.start(d, from);
        }

        @Override void start(Animator d, double from) {
            count = 0;
            if (body == null) return;
            ids.clear();
            body.values(ids);
            initial.clear();
            for (int id : ids) {
                Node node = d.value(id);
                initial.add(node == null ? 0 : node.value);
            }
            body.start(d, from);
        }

        @Override void stop(Animator d) { if (body != null) body.stop(d); }
        @Override void bind(Run run) { if (body != null) body.bind(run); }
        @Override void values(List<Integer> out) { if (body != null) body.values(out); }

        @Override boolean step(Animator d, double t) {
            if (body == null) {
                end = t;
                return true;
            }
            double cursor = t;
            // Several short iterations may finish within one frame, each starting at the previous
            // one's end. The loop exits once an iteration starts at or after the frame time, and
            // the cap of 64 bounds the work for zero-length bodies.
            for (int safety = 0; safety < 64; safety++) {
                if (!body.step(d, t)) return false;
                cursor = body.end;
                count++;
                if (n > 0 && count >= n) {
                    end = cursor;
                    return true;
                }
                startAt(d, cursor);
                if (cursor >= t) return false;
            }
            return false;
        }
    }
}
