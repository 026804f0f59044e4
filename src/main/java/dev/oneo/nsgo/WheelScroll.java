/*
 * Turns wheel input into phased scroll events for a Sink, keeping at most one open gesture, owned
 * by the node in activeNode, where 0 means none. Precise deltas add to running totals, and each
 * cumulative offset is stored with its timestamp in a ring of samples. Ending the gesture reads
 * that ring for a release velocity and then clears it, while cancel clears it without emitting.
 */
package dev.oneo.nsgo;

/**
 * Turns mouse-wheel input into scroll events.
 *
 * <p>Non-precise wheel steps are emitted as single events scaled by
 * {@link #NOTCH}. Precise deltas are grouped into a gesture per node: the
 * first delta opens it (phase 1), later ones update it (phase 2), and
 * {@link #end()} closes it (phase 3). Ending with momentum attaches the
 * velocity of the last {@link #WINDOW_MS} of motion to the closing event.
 */
final class WheelScroll {

    /**
     * Receives the scroll events. Phase is 1 when a gesture opens, 2 for an
     * update or a plain wheel step, and 3 when a gesture ends.
     */
    interface Sink {
        void emit(int node, int phase, float localX, float localY, float pageX, float pageY, float deltaX,
               float deltaY, float velX, float velY, boolean isAnimation, int modifiers);
    }

    /** Quiet time, in milliseconds, after which a wheel gesture is considered over. */
    static final long IDLE_MS = 80;

    /** Trailing window, in milliseconds, the release velocity is averaged over. */
    static final long WINDOW_MS = 100;

    /** Scroll distance produced by one non-precise wheel notch. */
    static final float NOTCH = 99;

    /** Release speeds below this, per second, are reported as zero velocity. */
    static final float MIN_VELOCITY = 10;

    /**
     * Capacity of the sample ring; once it is full, each new sample overwrites the oldest.
     */
    private static final int SAMPLES = 16;

    private final Sink sink;

    private int activeNode;

    /** Most recent reported location, carried onto the ending event. */
    private float lastX, lastY, lastPageX, lastPageY;
    private int lastMods;

    /** Content moved since the gesture began. */
    private float totalX, totalY;

    /**
     * Parallel ring arrays: head is the next slot to write and count, capped at SAMPLES, is how
     * many slots hold valid samples.
     */
    private final long[] times = new long[SAMPLES];
    private final float[] xs = new float[SAMPLES];
    private final float[] ys = new float[SAMPLES];
    private int count;
    private int head;

    WheelScroll(Sink sink) {
        this.sink = sink;
    }

    int activeNode() {
        return activeNode;
    }

    /**
     * Handles one wheel delta. A non-precise delta ends any open gesture
     * without momentum and is emitted on its own; a precise delta opens or
     * continues the gesture for {@code node}, ending another node's gesture
     * first.
     */
    void scroll(int node, boolean precise, float deltaX, float deltaY, float localX, float localY, float pageX,
                       float pageY, int mods, long time) {
        if (!precise) {
            // An open gesture is closed without velocity before the plain step is emitted.
            if (activeNode != 0) end(false);
            // Single event, horizontal sign flipped, scaled to notch distance.
            sink.emit(node, 2, localX, localY, pageX, pageY,
                     -deltaX * NOTCH, deltaY * NOTCH, 0, 0, false, mods);
            return;
        }

        // Flips the horizontal sign here too, so precise deltas, totals and emitted values use the
        // same convention as notch steps.
        deltaX = -deltaX;
        int active = activeNode;
        // Another node's wheel ends the current gesture.
        if (active != 0 && active != node) end(true);
        boolean opening = (activeNode == 0);
        if (opening) {
            activeNode = node;
            totalX = 0;
            totalY = 0;
            count = 0;
            head = 0;
        }
        totalX += deltaX;
        totalY += deltaY;
        // Samples hold the cumulative offset so velocity spans the whole window.
        addSample(time, totalX, totalY);
        lastX = localX;
        lastY = localY;
        lastPageX = pageX;
        lastPageY = pageY;
        lastMods = mods;
        sink.emit(node, opening ? 1 : 2, localX, localY,
                pageX, pageY, deltaX, deltaY, 0, 0, true, mods);
    }

    /** Ends the active gesture with momentum; returns whether one was open. */
    boolean end() {
        return end(true);
    }

    /**
     * {@code coast} is whether the ending event carries the release velocity.
     */
    private boolean end(boolean coast) {
        if (activeNode == 0) return false;
        int node = activeNode;
        float vx = 0, vy = 0;
        // Velocity has to be read before count and head are reset below, because the reset
        // discards every sample.
        if (coast) { float[] v = speed(); vx = v[0]; vy = v[1]; }
        activeNode = 0;
        count = 0;
        head = 0;
        sink.emit(node, 3, lastX, lastY, lastPageX, lastPageY, 0, 0, vx, vy, true, lastMods);
        return true;
    }

    /**
     * Drops the active gesture without emitting anything, if it belongs to
     * {@code node} or {@code node} is 0.
     */
    void cancel(int node) {
        // Node 0 matches any gesture, and a non-matching node leaves the gesture open.
        if (activeNode == 0 || (node != 0 && activeNode != node)) return;
        activeNode = 0;
        count = 0;
        head = 0;
    }

    private void addSample(long time, float totalX, float totalY) {
        times[head] = time;
        xs[head] = totalX;
        ys[head] = totalY;
        // Wraps the write position: with SAMPLES 16, writing slot 15 sets head back to 0.
        head = (head + 1) % SAMPLES;
        if (count < SAMPLES) count++;
    }

    /** Velocity over the trailing {@link #WINDOW_MS}, per second. */
    private float[] speed() {
        if (count < 2) return new float[]{0, 0};
        // The newest sample sits just before head, so head 0 gives slot 15.
        int newest = (head + SAMPLES - 1) % SAMPLES;
        long end = times[newest];
        int oldest = newest;
        for (int k = 1; k < count; k++) {
            int index = (head + SAMPLES - 1 - k) % SAMPLES;
            // Walks backward through older samples and stops at the first one more than WINDOW_MS
            // older than the newest, so oldest stays the earliest sample inside the window.
            if (end - times[index] > WINDOW_MS) break;
            oldest = index;
        }
        long dt = end - times[oldest];
        // A zero time span, for example when every sample in the window has the same timestamp,
        // gives zero velocity instead of dividing by zero.
        if (dt < 1) return new float[]{0, 0};
        // Example: totals of 0 at 1000 ms and 30 at 1050 ms give 1000 * 30 / 50 = 600 per second.
        float vx = 1000F * (xs[newest] - xs[oldest]) / dt;
        float vy = 1000F * (ys[newest] - ys[oldest]) / dt;
        // The test uses the combined speed, so a tiny diagonal motion is zeroed on both axes
        // together.
        if (Math.hypot(vx, vy) < MIN_VELOCITY) return new float[]{0, 0};
        return new float[]{vx, vy};
    }
}
