/*
 * Decodes an animation transition from the layout protocol and turns elapsed time into eased
 * progress through a cubic Bézier curve, the IME's own interpolator, or an analytic damped spring.
 * read builds the instance. alignToKeyboard may then shift its clock to match a running keyboard
 * animation. at and done are polled with the same time value to get progress and completion.
 * Motion drives four values from a start to a target under one transition and keeps position and
 * velocity between frames, so retarget can continue a spring without a jump. Times are nanoseconds
 * throughout, and the spring math converts them to seconds.
 */
package dev.oneo.nsgo;

import android.animation.TimeInterpolator;

import java.io.DataInputStream;
import java.io.IOException;

/** A transition read from the layout protocol: an easing curve, a spring, or the keyboard's own motion. */
final class LayoutTransition {
    /**
     * Curve codes as read from the wire byte; any value not matched in at falls through to linear
     * progress, and SPRING takes its own path in at, done and Motion.step.
     */
    static final int LINEAR = 0, EASE_IN = 1, EASE_OUT = 2, EASE_IN_OUT = 3, SPRING = 4, KEYBOARD = 5, BEZIER = 6;
    /**
     * Property codes are only stored by read; nothing in this class branches on them.
     */
    static final int OPACITY = 0, SCALE = 1;
    /**
     * damping is a fallback for dampingRatio in springParams; bezier is filled in x1 y1 x2 y2
     * order by read and is used only by the BEZIER curve.
     */
    int curve, property; float damping; float[] bezier; // bezier.length == 4 (x1 y1 x2 y2)
    /**
     * duration, delay and response are nanoseconds; a response or dampingRatio of zero or less
     * counts as unset, and springParams derives a value instead.
     */
    long duration, delay, response; double dampingRatio;

    /** Timing of the most recent keyboard (IME) animation. */
    static final class Keyboard { long start, duration; TimeInterpolator interpolator; }

    /** For a keyboard transition, adopt the running IME animation's interpolator and duration and start
     *  as far into it as the IME already is. Does nothing once that animation has finished. */
    void alignToKeyboard(Keyboard ime, long now) {
        // Skipped for any other curve, for an IME timing with no duration, and once now is past
        // the IME's end, so an interpolator from a finished animation is never adopted.
        if (curve != KEYBOARD || ime.duration <= 0 || now - ime.start >= ime.duration) return;
        // elapsedAhead is added to every time passed to at and done, so a transition aligned 120
        // ms into a 250 ms IME animation reports progress from 120 ms on; the delay is cleared so
        // it does not fall further behind.
        imeInterpolator = ime.interpolator; duration = ime.duration; delay = 0; elapsedAhead = now - ime.start;
    }

    /** Reads a transition from the wire; returns null when the leading byte is 0 (no animation). */
    static LayoutTransition read(DataInputStream in) throws IOException {
        // The fields follow in a fixed order: byte curve, float damping, four Bézier floats, byte
        // property, three longs, one double. Reading in any other order shifts every later field.
        if (in.readUnsignedByte() == 0) return null;   // presence byte: 0 = none
        LayoutTransition t = new LayoutTransition();
        t.curve = in.readUnsignedByte();
        t.damping = in.readFloat();
        t.bezier = new float[] { in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat() };
        t.property = in.readUnsignedByte();
        t.duration = in.readLong(); t.delay = in.readLong(); // nanoseconds
        t.response = in.readLong(); t.dampingRatio = in.readDouble();
        return t;
    }

    /** Resolved spring parameters as {responseSec, dampingRatio}. With neither dampingRatio nor damping set
     *  the ratio is 1.0 (critical damping); without a response it is derived from the duration. */
    double[] springParams() {
        double ratio = dampingRatio;
        // Example: dampingRatio 0 and damping 0.7 give ratio 0.7; with both unset the next line
        // picks 1.0.
        if (ratio <= 0 && damping > 0) ratio = damping;
        if (ratio <= 0) ratio = 1.0; // neither set → critical damping
        // The floor keeps a tiny ratio from producing a spring that barely decays, and keeps the
        // division by ratio below finite.
        if (ratio < DAMPING_RATIO_MIN) ratio = DAMPING_RATIO_MIN;
        double resp;
        if (response > 0) {
            // Explicit response is converted from nanoseconds to seconds and takes priority over
            // duration.
            resp = response / 1e9;
        } else if (duration > 0) {
            // Natural frequency at which the spring settles within `duration`.
            double durationSec = duration / 1e9, omega0;
            if (ratio < 1 - CRIT_TOL) { // underdamped: ln(1 / SPRING_REST_EPS) / ratio
                // Example: ratio 0.5 and a 1 s duration give omega0 = 6.9078 / 0.5 / 1 ≈ 13.8
                // rad/s, a response of about 0.45 s.
                omega0 = 6.907755278982137 / ratio / durationSec;
            } else if (ratio <= 1 + CRIT_TOL) { // critically damped: (1 + x) e^-x = SPRING_REST_EPS
                // Example: the default ratio 1.0 with a 300 ms duration gives omega0 ≈ 30.8 rad/s,
                // a response of about 0.204 s.
                omega0 = 9.23342 / durationSec;
            } else { // overdamped: slow root decays to SPRING_REST_EPS
                double s = Math.sqrt(ratio * ratio - 1);
                // For a unit step from rest the slow root has weight (ratio + s) / (2s) and rate
                // omega0 / (ratio + s); solving weight · e^(−rate · t) = SPRING_REST_EPS for
                // omega0 gives this expression.
                omega0 = Math.log((ratio + s) / (2 * s) / SPRING_REST_EPS) * (ratio + s) / durationSec;
            }
            // Response is the undamped period, which is why callers recover omega0 as 2π /
            // response.
            resp = 2 * Math.PI / omega0;
        } else {
            resp = DEFAULT_RESPONSE_SEC;
        }
        // The floor keeps 2π / response finite in callers when the duration is tiny.
        if (resp < MIN_RESPONSE_SEC) resp = MIN_RESPONSE_SEC;
        return new double[] { resp, ratio };
    }

    /** Damped analytic closed form for displacement-from-target (spring-to-zero); caller adds target back.
     *  Writes {displacement, velocity} to `out` and returns true once both are within `eps`. */
    static boolean evalSpring1D(double x0, double v0, double omega0, double ratio,
                                double tSat, double eps, double[] out) {
        // tSat <= 0 → at rest only if the start state is already settled, else hold initials.
        if (tSat <= 0) {
            // Velocity is divided by omega0 so both tests compare distances against the same eps.
            if (Math.abs(x0) <= eps && Math.abs(v0) / omega0 <= eps) { out[0] = 0; out[1] = 0; return true; }
            out[0] = x0; out[1] = v0; return false;
        }
        // tSat >= SPRING_MAX_SETTLE → safety clamp: treat as settled.
        if (tSat >= SPRING_MAX_SETTLE) { out[0] = 0; out[1] = 0; return true; }
        // Solves x'' + 2·ratio·omega0·x' + omega0²·x = 0 with x(0) = x0 and x'(0) = v0; v is
        // always the time derivative of x.
        double x, v;
        if (ratio < 1 - CRIT_TOL) { // underdamped
            // c is the decay rate and wd the damped angular frequency; CRIT_TOL keeps 1 − ratio²
            // away from zero here.
            double c = ratio * omega0, wd = omega0 * Math.sqrt(1 - ratio * ratio);
            double e = Math.exp(-c * tSat), cosw = Math.cos(wd * tSat), sinw = Math.sin(wd * tSat);
            x = e * (x0 * cosw + ((v0 + c * x0) / wd) * sinw);
            v = e * (v0 * cosw - ((c * v0 + omega0 * omega0 * x0) / wd) * sinw);
        } else if (ratio > 1 + CRIT_TOL) { // overdamped
            double s = Math.sqrt(ratio * ratio - 1);
            double r1 = -omega0 * (ratio + s), r2 = -omega0 / (ratio + s);
            // c1 and c2 satisfy c1 + c2 = x0 and c1·r1 + c2·r2 = v0; r2 − r1 equals 2·omega0·s,
            // which gives the divisor.
            double c2 = (v0 - r1 * x0) / (2 * omega0 * s), c1 = x0 - c2;
            double e1 = Math.exp(r1 * tSat), e2 = Math.exp(r2 * tSat);
            x = c1 * e1 + c2 * e2;
            v = c1 * r1 * e1 + c2 * r2 * e2;
        } else { // critically damped (ratio ~1)
            double e = Math.exp(-omega0 * tSat);
            // The repeated root −omega0 gives the (A + B·t)·e^(−omega0·t) form.
            x = e * (x0 + (v0 + omega0 * x0) * tSat);
            v = e * (v0 - omega0 * (v0 + omega0 * x0) * tSat);
        }
        // A settled state is snapped to exactly zero, so callers land exactly on the target rather
        // than on a tiny residue.
        if (Math.abs(x) <= eps && Math.abs(v) / omega0 <= eps) { out[0] = 0; out[1] = 0; return true; }
        out[0] = x; out[1] = v; return false;
    }

    /** Eased progress at time `now` (nanoseconds), starting after `delay`. Runs from 0 to 1; a spring may overshoot. */
    double at(long now) {
        // now must use the same time base as delay; Motion.step passes time since the leg started.
        // elapsedAhead is zero unless alignToKeyboard ran.
        long elapsed = now + elapsedAhead;
        if (curve == SPRING) {
            if (elapsed <= delay) return 0; // hold initials until delay elapsed
            double[] params = springParams();
            // Starts at -1 from the target with zero velocity.
            double omega0 = 2 * Math.PI / params[0];
            double[] out = new double[2];
            // The unit spring runs from −1 toward 0, so adding 1 maps it to progress 0 → 1; an
            // underdamped spring therefore returns values above 1 while overshooting.
            boolean rest = evalSpring1D(-1, 0, omega0, params[1], (elapsed - delay) / 1e9, SPRING_REST_EPS, out);
            return rest ? 1 : 1 + out[0]; // target + displacement
        }
        // Example: duration 200 ms, delay 50 ms, elapsed 150 ms gives t = 0.5. A duration of zero
        // or less yields 1 at once, even before the delay has passed.
        double t = duration <= 0 ? 1 : (double) (elapsed - delay) / duration;
        if (t <= 0) return 0; if (t >= 1) return 1;
        switch (curve) {
            case EASE_IN:  return Animator.bezier(0.42f, 0, 1, 1, t);      // easeIn
            case EASE_OUT: return Animator.bezier(0, 0, 0.58f, 1, t);      // easeOut
            case EASE_IN_OUT: return Animator.bezier(0.42f, 0, 0.58f, 1, t);
            // Uses the IME interpolator only after alignToKeyboard adopted one; otherwise it uses
            // a fixed Bézier.
            case KEYBOARD: return imeInterpolator != null ? imeInterpolator.getInterpolation((float) t) : Animator.bezier(0.2f, 0, 0, 1, t);
            case BEZIER:   return Animator.bezier(bezier[0], bezier[1], bezier[2], bezier[3], t);
            default:       return t; // linear
        }
    }

    /**
     * Uses the same clock and thresholds as at, so done turns true exactly when at starts
     * returning 1: at spring rest, or once elapsed − delay reaches duration.
     */
    boolean done(long now) {
        long elapsed = now + elapsedAhead;
        if (curve == SPRING) {
            if (elapsed <= delay) return false; // hold until delay elapsed
            double[] params = springParams();
            double omega0 = 2 * Math.PI / params[0];
            double[] out = new double[2];
            return evalSpring1D(-1, 0, omega0, params[1], (elapsed - delay) / 1e9, SPRING_REST_EPS, out);
        }
        return duration <= 0 || elapsed - delay >= duration;
    }

    /**
     * Set only by alignToKeyboard and added to every time given to at and done.
     */
    private long elapsedAhead;   // how far the aligned keyboard animation had already run
    /**
     * Null until alignToKeyboard adopts the IME's interpolator; at then falls back to a fixed
     * Bézier for KEYBOARD.
     */
    private TimeInterpolator imeInterpolator; // IME interpolator

    // Shared constants
    private static final double DEFAULT_RESPONSE_SEC = 0.5;
    /**
     * Floor for the spring response, in seconds.
     */
    private static final double MIN_RESPONSE_SEC = 0.001;
    /**
     * Lowest spring damping ratio springParams will return.
     */
    private static final double DAMPING_RATIO_MIN = 0.05;
    /**
     * Seconds past the delay after which evalSpring1D reports rest whatever the state.
     */
    private static final double SPRING_MAX_SETTLE = 60.0;
    /**
     * Rest threshold for the unit spring in at and done, and the target residue used to derive
     * omega0 from a duration.
     */
    private static final double SPRING_REST_EPS = 1e-3;
    /**
     * Looser rest threshold that Motion applies to actual value distances, both in step and in
     * retarget.
     */
    private static final double SPRING_REST_TOL = 0.05;
    /**
     * Band around ratio 1 treated as critically damped; it keeps sqrt(1 − ratio²) and s away from
     * zero in the other branches.
     */
    private static final double CRIT_TOL = 1e-5;

    /** Animates four values from a start to a target under a transition, carrying spring velocity
     *  across retargets. Values 2 and 3 are never shown below zero. */
    static final class Motion {
        /**
         * from and vel0 describe the start of the current leg; pos, vel and shown are rewritten on
         * every step.
         */
        final double[] from = new double[4];
        final double[] vel0 = new double[4];   // velocity at the start of the current leg
        final double[] to = new double[4];     // target values
        final double[] pos = new double[4];    // current values
        final double[] vel = new double[4];    // current velocity
        final float[] shown = new float[4];    // values to display
        final float[] target = new float[4];
        /**
         * start is the time of the latest start or retarget. done latches true in finish and is
         * cleared only by retarget.
         */
        LayoutTransition tr; long start; boolean done;

        /** Starts a motion from `from` to `to` at time `now`. */
        static Motion start(float[] from, float[] to, LayoutTransition tr, long now) {
            // The motion is born done only when all four values already match, so step returns
            // immediately.
            Motion m = new Motion(); m.tr = tr; m.start = now; boolean sameAll = true;
            for (int i = 0; i < 4; i++) {
                m.from[i] = from[i]; m.pos[i] = from[i]; m.to[i] = to[i];
                m.shown[i] = from[i]; m.target[i] = to[i]; sameAll &= (from[i] == to[i]);
            }
            m.done = sameAll; // nothing to settle
            return m;
        }

        /** Re-targets mid-flight: the new transition starts from the current position; a spring keeps the
         *  current velocity, other curves start at rest. */
        void retarget(float[] newTarget, LayoutTransition tr, long now) {
            // Without this step, from would hold the position of the last frame rather than the
            // position at now, and vel would be stale for the spring. A finished motion already
            // has pos equal to to.
            if (!done) step(now); // advance to now first so from = actual position
            boolean spring = tr.curve == SPRING;
            for (int i = 0; i < 4; i++) {
                from[i] = pos[i];
                vel0[i] = spring ? vel[i] : 0; // only a spring inherits velocity
                if (!spring) vel[i] = 0;
                to[i] = newTarget[i]; target[i] = newTarget[i];
            }
            // Shows the leg's start immediately, so the display matches before the next step.
            this.tr = tr; this.start = now; writeShown(from); done = false;
            if (spring) {
                double omega0 = 2 * Math.PI / tr.springParams()[0];
                boolean atRest = true;
                for (int i = 0; i < 4; i++) {
                    // Example: a 0.03 gap with negligible velocity counts as resting and finishes
                    // at once instead of running an invisible spring.
                    if (Math.abs(from[i] - to[i]) > SPRING_REST_TOL || Math.abs(vel0[i]) / omega0 > SPRING_REST_TOL) {
                        atRest = false;
                        break;
                    }
                }
                if (atRest) finish(); // resting on the target → no motion
            } else {
                boolean sameAll = true; for (int i = 0; i < 4; i++) sameAll &= (from[i] == to[i]);
                if (sameAll) finish(); // already at the target, nothing to settle
            }
        }

        /** Advance one frame at `now`. pos/vel/shown update, done latches on settle. */
        boolean step(long now) {
            if (done) return true;
            long elapsedRaw = now - start;
            if (tr.curve == SPRING) {
                // Both pos and vel are reset to the leg's start values while waiting, so a
                // retarget during the delay still inherits the initial velocity.
                if (elapsedRaw <= tr.delay) { // hold until delay elapsed; vel still carries the start velocity
                    System.arraycopy(from, 0, pos, 0, 4);
                    System.arraycopy(vel0, 0, vel, 0, 4);
                    writeShown(from); return false;
                }
                // Seconds since the delay ended; the springs are evaluated in closed form from the
                // leg's start, so frame timing does not accumulate error.
                double tSat = (elapsedRaw - tr.delay) / 1e9;
                double[] sp = tr.springParams(); double omega0 = 2 * Math.PI / sp[0], ratio = sp[1];
                boolean allSettled = true;
                double[] out = new double[2];
                // Each value is an independent spring around its own target; all four share omega0
                // and ratio.
                for (int i = 0; i < 4; i++) {
                    // displacement from target with the leg's start velocity
                    boolean settled = evalSpring1D(from[i] - to[i], vel0[i], omega0, ratio, tSat, SPRING_REST_TOL, out);
                    pos[i] = to[i] + out[0]; vel[i] = out[1];
                    allSettled &= settled;
                }
                // The motion ends only when all four values settle; finish then snaps them to the
                // exact targets.
                if (allSettled) { finish(); return true; }
                writeShown(pos); return false;
            } else { for (int i = 0; i < 4; i++) vel[i] = 0; }
            // done is checked before at, so the last frame snaps to the targets through finish and
            // marks the motion done.
            if (tr.done(elapsedRaw)) { finish(); return true; }
            double progress = tr.at(elapsedRaw);
            // Example: from 10 to 30 at progress 0.25 gives 15.
            for (int i = 0; i < 4; i++) pos[i] = from[i] + (to[i] - from[i]) * progress;
            writeShown(pos); return false;
        }
        /**
         * Sets pos to the targets, zeroes velocity, displays the targets and latches done.
         */
        private void finish() { System.arraycopy(to, 0, pos, 0, 4); for (int i = 0; i < 4; i++) vel[i] = 0; writeShown(to); done = true; }
        private void writeShown(double[] p) {
            // Only the displayed copy is clamped; pos keeps negative values, so a spring
            // overshooting below zero in values 2 and 3 still swings back correctly.
            shown[0] = (float) p[0]; shown[1] = (float) p[1]; shown[2] = Math.max((float) p[2], 0); shown[3] = Math.max((float) p[3], 0);
        }
    }

    /**
     * Blends four values linearly; t outside 0..1 extrapolates, for example 0 to 10 at 1.2 gives
     * 12. Values 2 and 3 are clamped at zero, as in Motion.writeShown.
     */
    static float[] lerp(float[] a, float[] b, double t) {
        float[] r = new float[4];
        for (int i = 0; i < 4; i++) r[i] = a[i] + (float) ((b[i] - a[i]) * t);
        r[2] = Math.max(r[2], 0); r[3] = Math.max(r[3], 0);
        return r;
    }
}
