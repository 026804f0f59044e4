/*
 * Implements scrollable panes for a host runtime on Android. A Config decoded from a binary stream
 * describes each pane. VScroll and HScroll wrap the platform scroll views and delegate to a
 * Driver, which adds pull-to-refresh, snapping, momentum glides with tunable deceleration,
 * keyboard clearance and a draggable handle on top of the platform's own dragging. ZoomScroll is a
 * self-managed FrameLayout that pans, flings and pinch-zooms one content view. Every offset that
 * crosses the Host boundary is in points (pixels divided by density) less the leading inset.
 * Gesture milestones go out through Host.scrollEvent as numeric codes. Motion runs on
 * animation-frame Runnables that reschedule themselves only while they are still the stored one.
 */
package dev.oneo.nsgo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.OverScroller;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.function.BiConsumer;

/** Pane scrolling over a platform {@link ScrollView}; offsets scaled to pixels on the way in, points (÷density) on the way out. */
final class Scrolling {
    /**
     * Holds only static members and nested types; it is never instantiated.
     */
    private Scrolling() {}

    /** A pane's own scrolling reading. */
    static final class Config {
        /**
         * All flags default to false, so a fresh Config describes a vertical, bouncing,
         * non-snapping pane with its indicator shown.
         */
        boolean hideIndicator, noBounces, paging, noScroll, refreshable, refreshing, oneStep;
        boolean noBouncesZoom, noPinchZoom, centerContent;
        /**
         * interval and the insets are in points; rate is the deceleration factor passed to
         * ScrollPhysics.projected and compared against NORMAL when glide scales friction; insets
         * become view padding or content origin offsets in pixels.
         */
        float interval, rate = NORMAL, insetTop, insetRight, insetBottom, insetLeft;
        /**
         * Zoom bounds and level for ZoomScroll; when minZoom equals maxZoom the pane does not
         * count as zoomable (see zooms).
         */
        float minZoom = 1, maxZoom = 1, zoom = 1;
        /**
         * A positive value replaces both REFRESH_PULL and REFRESH_SPACE and also suppresses the
         * built-in spinner.
         */
        float refreshIndicator;
        /** dismiss: non-zero hides the keyboard on drag; taps: 1 ignores taps, 2 offers them to the host first. */
        int alignment, dismiss, taps;
        /** Snap offsets, sorted; an empty array = none. */
        float[] offsets = {};
        /**
         * One slot per edge, filled in wire order 0..3 and left null when the wire gives effect 0
         * for that edge.
         */
        final Edge[] edges = new Edge[4];

        /**
         * Per-edge settings: effect is the nonzero wire code, extent the float read after it, and
         * tint and line are colours already converted to ARGB.
         */
        static final class Edge {
            int effect, tint, line;
            float extent;
        }
        /**
         * Driver.settle consults ScrollPhysics.snapTarget only when any one of these snapping
         * rules is active.
         */
        boolean snaps() { return paging || interval > 0 || offsets.length > 0; }
        /**
         * Set from the first flags byte; the Driver and the scroll views take their axis from
         * their constructors instead.
         */
        boolean horizontal;
        /**
         * Strictly greater, so equal bounds mean a fixed zoom; ZoomScroll.configure uses this to
         * choose between jumping to a new level and tweening to it.
         */
        boolean zooms() { return maxZoom > minZoom; }

        /**
         * Release distance in points that triggers a refresh: 64 by default, or the custom
         * indicator size.
         */
        float refreshPull() { return refreshIndicator > 0 ? refreshIndicator : REFRESH_PULL; }
        /**
         * Height in points of the strip that the content latches into while refreshing: 56 by
         * default, or the custom indicator size.
         */
        float refreshSpace() { return refreshIndicator > 0 ? refreshIndicator : REFRESH_SPACE; }

        /**
         * Decodes one Config in a fixed field order that must match the writer exactly; an
         * IOException, including one from a truncated stream, propagates and no partial Config is
         * returned.
         */
        static Config read(DataInputStream in) throws IOException {
            Config c = new Config();
            // The first flags byte carries the axis and indicator visibility, the second carries
            // eight behaviour flags, and only the first flag of the third byte is used.
            int f = in.readUnsignedByte();
            c.horizontal = Protocol.flag(f, 0);
            c.hideIndicator = Protocol.flag(f, 1);
            f = in.readUnsignedByte();
            c.paging = Protocol.flag(f, 0);
            c.oneStep = Protocol.flag(f, 1);
            c.noScroll = Protocol.flag(f, 2);
            c.noBounces = Protocol.flag(f, 3);
            c.refreshable = Protocol.flag(f, 4);
            c.refreshing = Protocol.flag(f, 5);
            c.noBouncesZoom = Protocol.flag(f, 6);
            c.noPinchZoom = Protocol.flag(f, 7);
            c.centerContent = Protocol.flag(in.readUnsignedByte(), 0);
            c.interval = in.readFloat();
            c.alignment = in.readUnsignedByte();
            // A count followed by that many floats; a negative count makes the allocation throw
            // NegativeArraySizeException.
            c.offsets = new float[in.readInt()];
            for (int i = 0; i < c.offsets.length; i++) c.offsets[i] = in.readFloat();
            // Sorted so consumers can rely on ascending snap offsets whatever the wire order;
            // duplicates are kept.
            java.util.Arrays.sort(c.offsets);
            c.rate = in.readFloat();
            c.insetTop = in.readFloat();
            c.insetRight = in.readFloat();
            c.insetBottom = in.readFloat();
            c.insetLeft = in.readFloat();
            c.dismiss = in.readUnsignedByte();
            c.taps = in.readUnsignedByte();
            c.minZoom = in.readFloat();
            c.maxZoom = in.readFloat();
            c.zoom = in.readFloat();
            c.refreshIndicator = in.readFloat();
            // This field follows refreshIndicator in the wire order, even though it is declared
            // after this method.
            c.headerInset = in.readFloat();
            for (int i = 0; i < 4; i++) {
                int eff = in.readUnsignedByte();
                // A zero effect byte carries no further fields on the wire, so the loop moves
                // straight on to the next edge's byte.
                if (eff == 0) continue;
                Edge e = new Edge();
                e.effect = eff;
                e.extent = in.readFloat();
                // RGBA on the wire, ARGB here
                int rgba = in.readInt();
                // Rotates the low byte, the alpha, to the top: for example 0x11223344 becomes
                // 0x44112233.
                e.tint = rgba >>> 8 | rgba << 24;
                rgba = in.readInt();
                e.line = rgba >>> 8 | rgba << 24;
                c.edges[i] = e;
            }
            return c;
        }
        float headerInset;
    }

    /**
     * Defaults in points: a 64-point pull triggers a refresh, and the latched strip is 8 points
     * shorter, at 56.
     */
    static final float REFRESH_PULL = 64, REFRESH_SPACE = REFRESH_PULL - 8;
    /** Default deceleration rate. */
    private static final float NORMAL = 0.998f;
    /**
     * Snap duration in milliseconds when the flick runs against the direction of the snap.
     */
    private static final long ANIMATION = 300;
    private static final float HANDLE_INSET = 3;
    private static final float HANDLE_MARGIN = 4;
    private static final float HANDLE_THICKNESS = 6;
    private static final float HANDLE_ACTIVE_THICKNESS = 10;
    private static final float HANDLE_MIN_LENGTH = 44;
    private static final float HANDLE_GRAB_THICKNESS = 32;
    private static final float HANDLE_GRAB_SLOP = 8;

    /**
     * Snap duration (ms): {@code 0} under half a point, {@link #ANIMATION} against the velocity, else three times the distance over the speed, clamped to 180..600.
     */
    static long snapDuration(float distance, float velocity) {
        // Example: 300 points at 2 points/ms gives 3*300/2 = 450 ms; 30 points at the same speed
        // gives 45, which is raised to 180. Under half a point it returns 0, which Driver.settle
        // treats as no tween.
        if (Math.abs(distance) < 0.5f) return 0;
        // A matching sign means the flick already heads toward the target; a zero or opposite
        // velocity takes the fixed duration.
        if (velocity * distance > 0)
            return (long) Math.min(Math.max(3f * Math.abs(distance) / Math.abs(velocity), 180), 600);
        return ANIMATION;
    }

    /** Resistance: {@code (1 - 1/(1 + 0.55t/dim)) * dim}; softens without veto. */
    static float rubber(float over, float size) {
        // Example: 100 points of over-pull on an 800-point axis gives (1 - 1/1.06875) * 800, about
        // 51 points; the result approaches dim but never reaches it as over grows.
        float dim = Math.max(size, 1); // a zero-sized axis would rubber into NaN
        return (1 - 1 / (over * 0.55f / dim + 1)) * dim;
    }

    /**
     * Callbacks into the runtime. Offsets are in points relative to the leading insets;
     * scrollEvent carries a numeric event code, scrolled reports continuous movement, and the
     * boolean methods report whether the host took the input.
     */
    interface Host {
        void scrollEvent(int code, float pointsX, float pointsY, float zoom);
        void scrolled(float pointsX, float pointsY, float zoom);
        boolean dismissKeyboard();
        boolean onInput(float pointsX, float pointsY);
        boolean handlesTap(float pointsX, float pointsY);
        default void zoomChanged(float zoom) {}
    }

    /** Tap dispatch shared by the drivers and the zoom scroller. */
    private static void tapped(Config config, Host host, MotionEvent e) {
        // Raw screen coordinates in pixels are passed on, not view-local points. The chain is
        // ordered: taps 1 stops at once; otherwise onInput gets the first say, then handlesTap
        // when taps is 2; only a declined tap dismisses the keyboard.
        float px = e.getRawX(), py = e.getRawY();
        if (config.taps == 1) { // 1: taps do nothing here
        } else if (host.onInput(px, py)) { // the runtime decides
        } else if (config.taps == 2 && host.handlesTap(px, py)) { // tap handled by the host
        } else host.dismissKeyboard();
    }

    /**
     * The common surface the runtime uses for all three pane kinds; positions are in points, and
     * detach releases listeners and overlays.
     */
    interface Scroller {
        void configure(Config config);
        void scrollToPoints(float x, float y, boolean animated);
        void scrollByPoints(float dx, float dy);
        default void detach() {}
        float pulled();
        void setInheritedBackdrop(Object backdrop, java.util.function.BiConsumer<android.view.View, Object> set);
        float offsetX();
        float offsetY();
    }

    private static final float STOP = 0.01f;
    /** Hands a parent's backdrop to the first child for the duration of this scroll's draw. */
    static final class InheritedBackdrop {
        /**
         * Both stay null until set is called; until then dispatch leaves drawing untouched.
         */
        private Object backdrop;
        private java.util.function.BiConsumer<android.view.View, Object> set;

        void set(Object backdrop, java.util.function.BiConsumer<android.view.View, Object> set) {
            this.backdrop = backdrop;
            this.set = set;
        }

        /**
         * Installs the backdrop on child 0 only, runs the normal draw, and clears it in finally,
         * so the child loses the backdrop even if drawing throws.
         */
        void dispatch(ViewGroup self, Runnable draw) {
            if (backdrop == null || set == null || self.getChildCount() == 0) { draw.run(); return; }
            android.view.View child = self.getChildAt(0);
            set.accept(child, backdrop);
            try { draw.run(); } finally { set.accept(child, null); }
        }
    }

    /**
     * Shared logic for VScroll and HScroll. The platform view does the drag scrolling; the Driver
     * adds pull-to-refresh (vertical only), snapping, glides and eases, keyboard clearance and the
     * custom handle. Every position is the view's pixel scroll along the single axis fixed at
     * construction.
     */
    static final class Driver {
        /**
         * The platform scroll view; frame receives the handle and spinner overlays, and content's
         * translationY carries the refresh pull.
         */
        final FrameLayout view;
        final ViewGroup frame;
        final View content;
        final Host host;
        final float density;
        final boolean horizontal;

        /**
         * Touch slop in pixels from ViewConfiguration; a drag, pull or tap decision waits until
         * movement exceeds it.
         */
        private final int slop;

        /**
         * Used only by glide, which starts it at origin 0 with no bounds and clamps each frame
         * against range.
         */
        private final OverScroller flinger;

        /**
         * downX and downY hold the gesture's down point, and lastY the previous move for the pull
         * step. touching spans from down to release, flung marks that fling already ended this
         * drag, and dragging is set once movement passes the slop.
         */
        private float downX, downY, lastY; private boolean touching, flung, dragging;
        /** The running glide or ease frame callback. */
        private Runnable motion;
        /**
         * True from event 39 until event 40; stop and finish both clear it and emit the end event
         * exactly once.
         */
        private boolean momentum;

        /** Scroll accumulated mid-tween. */
        private int carry;

        /** Live over-pull distance. */
        private float pull, pullTarget;

        /**
         * pulling is true while the finger owns the over-pull; refreshing mirrors the latch state
         * that setRefreshing last applied.
         */
        private boolean pulling, refreshing;

        /** The refresh indicator above the stretched content. */
        private ProgressBar spinner;

        /** Draggable scroll indicator, used instead of the platform scroll bar. */
        private HandleView handle;

        /**
         * Replaced wholesale by configure; the default lets the driver work before the first
         * configure call.
         */
        Config config = new Config();

        /**
         * Current scroll in pixels along the driver's axis.
         */
        int pos() { return horizontal ? view.getScrollX() : view.getScrollY(); }
        /**
         * Maximum scroll in pixels: content size plus both paddings minus the viewport, never
         * negative. Example: content 2000, padding 100 and 50, viewport 1000 gives 1150.
         */
        int range() { return horizontal
                ? Math.max(content.getWidth() + view.getPaddingLeft() + view.getPaddingRight() - view.getWidth(), 0)
                : Math.max(content.getHeight() + view.getPaddingTop() + view.getPaddingBottom() - view.getHeight(), 0); }

        /**
         * Example: scrollX 300 at density 2 with insetLeft 20 gives 150 - 20 = 130 points.
         */
        float offsetX() { return view.getScrollX() / density - config.insetLeft; }
        /** Over-pull subtracts from the raw scroll. */
        float offsetY() { return (view.getScrollY() - pull) / density - config.insetTop; }

        /** How far the content is pulled down past the top, in points; always 0 horizontally. */
        float pulled() { return horizontal ? 0 : Math.max(pull - view.getScrollY(), 0) / density; }

        /** The custom handle shows unless the indicator is hidden, scrolling is off, or the device is a TV. */
        boolean phoneHandleEnabled() {
            // The UI mode type is masked out of uiMode before it is compared with the television
            // type.
            int ui = view.getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_TYPE_MASK;
            return !config.hideIndicator && !config.noScroll && ui != android.content.res.Configuration.UI_MODE_TYPE_TELEVISION;
        }

        /**
         * Applies the insets as padding with clipping off, so content scrolls beneath them.
         * Bouncing follows noBounces. The platform bar is enabled on the pane's axis only when the
         * custom handle is not shown, and refresh latching is ignored horizontally.
         */
        void configure(Config c) { config = c; pad(); view.setClipToPadding(false);
            view.setOverScrollMode(config.noBounces ? View.OVER_SCROLL_NEVER : View.OVER_SCROLL_IF_CONTENT_SCROLLS);
            boolean custom = phoneHandleEnabled();
            view.setVerticalScrollBarEnabled(!config.hideIndicator && !horizontal && !custom);
            view.setHorizontalScrollBarEnabled(!config.hideIndicator && horizontal && !custom);
            setRefreshing(config.refreshing && !horizontal);
            updateHandle(); }

        /**
         * An unneeded handle is hidden rather than removed, and its drag flag is cleared.
         * Otherwise the handle is created lazily, added over the whole frame above the other
         * children, and redrawn so it tracks the new position.
         */
        void updateHandle() { if (!phoneHandleEnabled() || range() <= 0) { if (handle != null) { handle.dragging = false; handle.setVisibility(View.GONE); } return; }
            if (handle == null) {
                handle = new HandleView(view.getContext(), this);
                frame.addView(handle, new FrameLayout.LayoutParams(-1, -1));
                handle.bringToFront();
            }
            handle.setVisibility(View.VISIBLE);
            handle.invalidate();
        }

        /** Removes the layout listeners, the handle and the spinner. */
        void detach() {
            // Unregisters from both views the constructor registered on; showSpinner(false)
            // removes any spinner from the frame.
            view.removeOnLayoutChangeListener(layoutListener);
            content.removeOnLayoutChangeListener(layoutListener);
            if (handle != null) { frame.removeView(handle); handle = null; }
            showSpinner(false);
        }
        /**
         * One listener is shared by view and content, so a resize of either re-checks whether the
         * handle is needed.
         */
        private final View.OnLayoutChangeListener layoutListener = (layoutView, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> updateHandle();

        /**
         * Extra bottom padding in pixels, added by keepClear on top of insetBottom.
         */
        private int keyboardPad;
        /**
         * Insets are in points and rounded to pixels per side; keyboardPad is already in pixels.
         */
        private void pad() { Config c = config;
            view.setPadding(Math.round(c.insetLeft * density), Math.round(c.insetTop * density), Math.round(c.insetRight * density), Math.round(c.insetBottom * density) + keyboardPad); }
        /** Pads the pane's bottom by the part of it below the keyboard top, and scrolls the focused view 8dp clear of the keyboard. */
        void keepClear(View focused, int keyboardTop) {
            // Example: pane top at 100 in the window, height 1000, keyboard top at 800 gives a pad
            // of 300. A null focused view resets the padding to 0.
            int[] at = new int[2];
            int pad = 0;
            if (focused != null) { view.getLocationInWindow(at); pad = Math.max(0, at[1] + view.getHeight() - keyboardTop); }
            // Padding is reapplied only when it changes, which avoids a relayout on every call.
            if (pad != keyboardPad) { keyboardPad = pad; pad(); }
            if (focused == null || horizontal) return;
            focused.getLocationInWindow(at);
            int gap = Math.round(8 * density);
            // Example at density 2: focused top at 700, height 90, gap 16 and keyboard top 800
            // give 6 pixels to scroll.
            int grown = at[1] + focused.getHeight() + gap - keyboardTop;
            // The ease is posted so it runs after the padding change is laid out and range
            // includes the new pad; the target is clamped to that range.
            if (grown > 0) { stop();
                view.post(() -> ease(Math.min(pos() + grown, range()), 300, false)); }
        }

        /**
         * Adds the leading inset, converts points to pixels, then clamps. Example: y 100, insetTop
         * 20, density 2 gives 240, limited to range. Any running motion stops first, emitting
         * event 40 if it was momentum.
         */
        void scrollTo(float x, float y, boolean animated) { stop();
            int target = Math.min(Math.max(Math.round((horizontal ? x + config.insetLeft : y + config.insetTop) * density), 0), range());
            if (animated) ease(target, 300, false); else move(target); }

        /**
         * Writes only the driver's axis and sets the other to zero.
         */
        void move(int value) { if (horizontal) view.scrollTo(value, 0); else view.scrollTo(0, value); }

        /**
         * While a glide or ease runs, the shift goes into carry, which their frames add to every
         * computed position; the motion then continues from the shifted place instead of jumping
         * back. A handle mid-drag gets the same shift. A move that rounds to 0 pixels is dropped.
         */
        void scrollBy(float dx, float dy) { int by = Math.round((horizontal ? dx : dy) * density);
            if (by == 0) return; if (motion != null) carry += by;
            if (handle != null && handle.dragging) handle.shift(by);
            move(pos() + by); }

        /** Codes: 37 drag start, 38 drag end, 39 momentum start, 40 momentum end, 41 refresh, 60 scroll end. */
        void event(int code) { host.scrollEvent(code, offsetX(), offsetY(), 1); }
        /**
         * Cancels the platform scroller and the current frame callback. Removing the callback and
         * nulling motion both stop it, because each frame checks motion != this.
         */
        void stop() { flinger.forceFinished(true); if (motion != null) { view.removeCallbacks(motion); motion = null; }
            if (momentum) { momentum = false; event(Protocol.EVENT_MOMENTUM_END); } }
        /**
         * True during a glide, an ease or a momentum snap; touch-down uses this to keep the
         * gesture from children.
         */
        boolean moving() { return motion != null || momentum; }

        /**
         * density converts points to pixels; the layout listeners added here must be removed with
         * detach.
         */
        Driver(FrameLayout view, boolean horizontal, Host host, float density, View content, ViewGroup frame) {
            this.view = view; this.horizontal = horizontal;
            this.host = host; this.density = density;
            this.content = content;
            this.frame = frame;
            slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
            flinger = new OverScroller(view.getContext());
            view.addOnLayoutChangeListener(layoutListener);
            content.addOnLayoutChangeListener(layoutListener);
        }
        /** Latches the content into the refresh strip, or releases it. */
        void setRefreshing(boolean refreshing) {
            // Latch height in pixels. When the state is unchanged, only a refreshing latch whose
            // target differs, such as after refreshIndicator changes, gets resettled.
            float to = config.refreshSpace() * density;
            // Idempotent settle: a re-latch that doesn't change the latch would restart the animation.
            if (refreshing == this.refreshing) { if (!refreshing || pulling || pullTarget == to) return; }
            this.refreshing = refreshing;
            if (pulling) return; // the next release settles against the latch
            settlePull(refreshing ? to : 0);
        }
        /**
         * Animates content translationY to the target over 300 ms and copies it into pull each
         * frame, so offsetY and pulled follow. At the end pull is set exactly, and the spinner
         * goes once the target is 0.
         */
        private void settlePull(float to) {
            pullTarget = to;
            showSpinner(to > 0 || pull > 0);
            content.animate().translationY(to).setDuration(300)
                    .setUpdateListener(a -> { pull = content.getTranslationY();
                        host.scrolled(offsetX(), offsetY(), 1); })
                    .withEndAction(() -> { pull = to; if (to == 0) showSpinner(false);
                        host.scrolled(offsetX(), offsetY(), 1); }).start();
        }
        /** Shown while pulled or spinning, gone the moment release settles home; never with a custom indicator. */
        private void showSpinner(boolean on) {
            // Any positive refreshIndicator suppresses the spinner. The 28dp spinner is centred
            // horizontally and vertically in the strip below the top inset. Example at density 2
            // with insetTop 0: strip 112, size 56, top margin 28.
            boolean want = on && config.refreshIndicator <= 0;
            if (want && spinner == null) {
                spinner = new ProgressBar(view.getContext());
                spinner.setIndeterminate(true);
                int size = Math.round(28 * density);
                FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                p.topMargin = Math.round(config.insetTop * density
                        + (config.refreshSpace() * density - size) / 2f);
                frame.addView(spinner, p);
            } else if (!want && spinner != null) {
                frame.removeView(spinner);
                spinner = null;
            }
        }

        /**
         * Records the down point. It later takes the gesture from children when a move is a
         * downward drag past the slop, more vertical than horizontal, on a pullable pane.
         */
        boolean intercept(MotionEvent e) {
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN) { downX = e.getX(); downY = lastY = e.getY(); return false; }
            return e.getActionMasked() == MotionEvent.ACTION_MOVE && pullable()
                    && e.getY() - downY > slop && Math.abs(e.getY() - downY) > Math.abs(e.getX() - downX);
        }
        /**
         * A pull needs a vertical, refreshable pane that is not already latched, has scrolling on,
         * and sits scrolled to the very top.
         */
        private boolean pullable() { return !horizontal && config.refreshable && !refreshing
                && !config.noScroll && view.getScrollY() <= 0; }
        /** Fed each motion before the platform handles it; true consumes it for the pull. */
        boolean before(MotionEvent e) {
            // A DOWN stops any motion and resets the gesture flags; it is never consumed.
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    stop();
                    touching = true;
                    flung = false;
                    dragging = false;
                    downX = e.getX(); downY = lastY = e.getY();
                    return false;
                case MotionEvent.ACTION_MOVE:
                    // step is the movement since the previous MOVE. A pull starts only on a
                    // downward step once the finger is past the slop from the down point.
                    float step = e.getY() - lastY; lastY = e.getY();
                    if (!pulling) { if (!pullable() || !(step > 0) || !(e.getY() - downY > slop)) return false;
                        pulling = true; dragStart(); }
                    // Over-pull is measured from the slop line, rubber-banded against the pane's
                    // height in points, then converted back to pixels.
                    float over = Math.max(e.getY() - downY - slop, 0) / density;
                    pull = Math.max(rubber(over, view.getHeight() / density) * density, 0);
                    content.setTranslationY(pull);
                    showSpinner(pull > 0);
                    host.scrolled(offsetX(), offsetY(), 1);
                    if (pull <= 0 && step < 0) pulling = false; // pushed back to the top: motion goes back to scrolling
                    return pulling;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (!pulling) return false;
                    touching = false;
                    pulling = false;
                    dragging = false; event(Protocol.EVENT_SCROLL_DRAG_END);
                    // Only an UP past the trigger distance refreshes; a CANCEL or a short pull
                    // eases back to 0. Either way the release is consumed.
                    if (pull >= config.refreshPull() * density && e.getActionMasked() == MotionEvent.ACTION_UP) {
                        event(Protocol.EVENT_REFRESH);
                        // Reset so setRefreshing(true) always settles into the strip.
                        refreshing = false;
                        setRefreshing(true);
                    } else settlePull(0);
                    return true;
            }
            return false;
        }
        /** Tracks drag start and release after the platform handled the motion. */
        void after(MotionEvent e) {
            // Can run twice for one release, once from onTouchEvent and once from
            // dispatchTouchEvent; the second call finds touching and dragging cleared and does
            // nothing.
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    // Uses straight-line distance, so movement past the slop in any direction
                    // counts as a drag.
                    if (!dragging && touching && Math.hypot(e.getX() - downX, e.getY() - downY) > slop) dragStart();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // A tap is an UP that never passed the slop; a CANCEL never taps.
                    boolean tap = touching && !dragging && e.getActionMasked() == MotionEvent.ACTION_UP;
                    touching = false;
                    if (dragging) {
                        dragging = false;
                        if (!flung) { // a fling already settled this release
                            event(Protocol.EVENT_SCROLL_DRAG_END);
                            // A release without a fling still settles, so slow drags snap too;
                            // event 60 follows only if no momentum tween started.
                            settle(0);
                            if (!momentum) event(Protocol.EVENT_SCROLL_END);
                        }
                    }
                    if (tap) Scrolling.tapped(config, host, e);
                    break;
            }
        }
        /**
         * Emits event 37 and, when dismiss is nonzero, asks the host to hide the keyboard.
         */
        private void dragStart() { dragging = true; event(Protocol.EVENT_SCROLL_DRAG_START);
            if (config.dismiss != 0) host.dismissKeyboard(); }

        /** Platform fling: ends the drag and settles with the fling velocity in points per millisecond. */
        void fling(int velocity) { flung = true;
            // The platform passes pixels per second, which settle receives as points per
            // millisecond; for example 3000 at density 3 is 1 point/ms. Setting flung keeps after
            // from emitting a second drag end.
            if (dragging) { dragging = false; event(Protocol.EVENT_SCROLL_DRAG_END); }
            settle(velocity / 1000f / density);
            if (!momentum) event(Protocol.EVENT_SCROLL_END); }

        /** Snaps to a stop when configured, else glides if moving toward an open end. */
        void settle(float settle) {
            // at and top are the current and maximum scroll in points. The snap inputs are shifted
            // by the leading inset, so snap positions are measured from the content edge.
            float at = pos() / density, top = range() / density;
            if (config.snaps()) {
                float lead = horizontal ? config.insetLeft : config.insetTop;
                float page = (horizontal ? view.getWidth() : view.getHeight()) / density;
                // The projected resting point comes from the velocity and the configured rate; a
                // NaN result falls through to the glide check below.
                float target = ScrollPhysics.snapTarget(config.interval, config.alignment, config.offsets, config.paging, config.oneStep,
                        at - lead, ScrollPhysics.projected(at, settle, config.rate) - lead, settle, page, top + page - lead);
                if (!Float.isNaN(target)) {
                    // The target in points is converted back to pixels and clamped into 0..range.
                    // A tween of 0, under half a point away, starts no motion, and the return
                    // still skips the glide.
                    int to = Math.min(Math.max(Math.round((target + lead) * density), 0), range());
                    long tween = snapDuration(to / density - at, settle);
                    if (tween > 0) { momentum = true; event(Protocol.EVENT_MOMENTUM_START); ease(to, tween, true); }
                    return;
                }
            }
            // Glides only above a minimum speed and toward an end not yet reached, so a flick into
            // an edge the pane already sits at does nothing.
            if (Math.abs(settle) > 0.049999997f && ((settle > 0 && at < top) || (settle < 0 && at > 0))) glide(settle);
        }

        /** Coasts on the platform scroller, its friction scaled to the configured deceleration rate. */
        private void glide(float settle) {
            // Momentum starts at once with event 39; carry resets so only shifts made during this
            // glide apply.
            momentum = true;
            event(Protocol.EVENT_MOMENTUM_START);
            carry = 0;
            float normal = ViewConfiguration.getScrollFriction(), f = normal;
            // Friction scales by the ratio of the rates' logarithms raised to 1.358; the default
            // rate and values outside (0, 1) keep the platform friction. Example: rate 0.99 gives
            // a log ratio near 5.02 and a factor near 8.9.
            if (config.rate > 0 && config.rate < 1 && config.rate != NORMAL)
                f *= (float) Math.pow(Math.log(config.rate) / Math.log(NORMAL), 1.358);
            flinger.setFriction(f);
            flinger.forceFinished(true);
            int origin = pos();
            // Converted back to pixels per second for OverScroller; the fling runs from 0,
            // unbounded, and origin is added each frame.
            int vpx = Math.round(settle * density * 1000);
            flinger.fling(0, 0, 0, vpx, 0, 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
            motion = new Runnable() { @Override public void run() {
                if (motion != this) return;
                boolean running = flinger.computeScrollOffset();
                int top = range();
                // The position is recomputed from origin every frame, so carry from scrollBy and
                // any change to range both take effect.
                int target = Math.min(Math.max(origin + flinger.getCurrY() + carry, 0), top);
                move(target);
                // Ends when the scroller stops or reaches the edge it was launched toward.
                boolean atEnd = !running || flinger.isFinished()
                        || (vpx > 0 ? target >= top : target <= 0);
                if (atEnd) { flinger.forceFinished(true); finish(); } else view.postOnAnimation(this); } };
            view.postOnAnimation(motion);
        }
        /**
         * A cubic ease-out from the current position to target over duration ms. Example: at t =
         * 0.5 it is 1 - 0.125 = 0.875 of the way there.
         */
        private void ease(int target, long duration, boolean momentumTween) {
            int from = pos();
            long start = SystemClock.uptimeMillis();
            carry = 0;
            motion = new Runnable() { @Override public void run() {
                if (motion != this) return;
                float t = Math.min((float) (SystemClock.uptimeMillis() - start) / duration, 1);
                move(Math.round(from + carry + (target - from) * (1 - (1 - t) * (1 - t) * (1 - t))));
                if (t >= 1) finish(); else view.postOnAnimation(this); } };
            view.postOnAnimation(motion);
        }
        /**
         * Ends momentum with event 40 if it was set, then always emits event 60.
         */
        private void finish() { motion = null; if (momentum) { momentum = false; event(Protocol.EVENT_MOMENTUM_END); }
            event(Protocol.EVENT_SCROLL_END); }
    }

    /** Rests at 6dp thickness and grows to 10 while dragged, within a 32dp grab strip along the far edge. Drags write the offset each move, so position is always truth. */
    static final class HandleView extends View {
        /**
         * The driver supplies range, position, axis and density; drags write through d.move, and
         * the handle keeps no scroll position of its own between moves.
         */
        private final Driver d;
        private final android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);

        HandleView(android.content.Context context, Driver d) { super(context); this.d = d; setWillNotDraw(false); }
        private final android.graphics.RectF visual = new android.graphics.RectF(), grab = new android.graphics.RectF();
        /**
         * dragFrom is the finger coordinate at the grab and dragStart the scroll in pixels at that
         * moment; dragTravel and dragSpan are the track travel and scroll range captured then.
         */
        boolean dragging; private float dragFrom, dragStart, dragTravel, dragSpan;

        /** Carries programmatic motion mid-drag, or every move snaps the grip back under the finger. */
        void shift(int by) { dragStart = Math.min(Math.max(dragStart + by, 0), dragSpan); }

        /** Writes both rects and reports the draggable travel, zero when the content fits. */
        private float layoutRects(boolean thick) {
            // Returns 0 when the content fits or the viewport is too short for two 4dp margins
            // plus one dp; callers then neither grab nor draw.
            float w = d.view.getWidth(), h = d.view.getHeight();
            int scrollRange = d.range();
            float viewport = d.horizontal ? w : h;
            float margin = 4 * d.density; // gap from both ends
            if (scrollRange <= 0 || viewport <= 2 * margin + d.density) return 0;
            float content = viewport + scrollRange;
            float track = viewport - 2 * margin;
            // Length follows the visible share, is at least 44dp (or half the track if that is
            // shorter) and at most the track. Example at density 1: viewport 800, range 3200,
            // track 792 gives length 158.4 and travel 633.6; at scroll 1600 the handle starts at 4
            // + 316.8.
            float length = Math.min(Math.max(track * viewport / content, Math.min(44 * d.density, track / 2)), track);
            float travel = Math.max(track - length, 0);
            if (travel <= 0) return 0;
            float fraction = Math.min(Math.max((float) d.pos() / scrollRange, 0), 1);
            float run = margin + travel * fraction;
            float thickness = (thick ? 10 : 6) * d.density, inset = 3 * d.density, grabWidth = 32 * d.density, grabSlop = 8 * d.density;
            if (d.horizontal) {
                float y = Math.max(h - inset - thickness, 0);
                visual.set(run, y, run + length, Math.min(y + thickness, h));
                // The grab rect is wider than the visible bar: the full 32dp strip across the axis
                // and 8dp beyond each end along it, clipped to the view.
                grab.set(Math.max(run - grabSlop, 0), Math.max(h - grabWidth, 0), Math.min(run + length + grabSlop, w), h);
            } else {
                float x = Math.max(w - inset - thickness, 0);
                visual.set(x, run, Math.min(x + thickness, w), run + length);
                grab.set(Math.max(w - grabWidth, 0), Math.max(run - grabSlop, 0), w, Math.min(run + length + grabSlop, h));
            }
            return travel;
        }

        /**
         * A drag can only start with a DOWN inside the resting grab rect; otherwise events pass
         * through to the views beneath.
         */
        @Override public boolean onTouchEvent(MotionEvent e) {
            int a = e.getActionMasked();
            if (!dragging) {
                if (a != MotionEvent.ACTION_DOWN || !d.phoneHandleEnabled()) return false;
                float travel = layoutRects(false); // grab against the resting rect
                if (travel <= 0 || !grab.contains(e.getX(), e.getY())) return false;
                int scrollRange = d.range(); if (scrollRange <= 0) return false;
                // Stopping motion first keeps a glide from fighting the drag; the parent is told
                // not to intercept, so the scroll view cannot take the gesture over.
                d.stop(); dragging = true;
                dragFrom = d.horizontal ? e.getX() : e.getY();
                dragStart = d.pos(); dragTravel = travel; dragSpan = scrollRange;
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                d.event(Protocol.EVENT_SCROLL_DRAG_START);
                invalidate();
                return true;
            }
            switch (a) {
                case MotionEvent.ACTION_MOVE: {
                    float along = d.horizontal ? e.getX() : e.getY();
                    // Finger travel maps to scroll in the ratio of range to travel. Example: with
                    // range 3200 and travel 633.6, a 10-pixel move scrolls about 50.5 pixels.
                    float at = dragStart + (along - dragFrom) * dragSpan / dragTravel;
                    at = Math.min(Math.max(at, 0), dragSpan);
                    d.move(Math.round(at));
                    invalidate();
                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    dragging = false; invalidate();
                    d.event(Protocol.EVENT_SCROLL_DRAG_END);
                    d.settle(0); // snaps to the nearest stop, if any
                    // When settle started a snap tween, event 60 is left to finish.
                    if (!d.momentum) d.event(Protocol.EVENT_SCROLL_END);
                    break;
            }
            return true;
        }

        @Override protected void onDraw(android.graphics.Canvas canvas) {
            if (!d.phoneHandleEnabled() || layoutRects(dragging) <= 0) return;
            boolean dark = (getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                    == android.content.res.Configuration.UI_MODE_NIGHT_YES;
            // Alpha 204 while dragged and 115 at rest, over white in night mode and black
            // otherwise.
            int alpha = dragging ? 204 : 115;
            paint.setColor(alpha << 24 | (dark ? 0xFFFFFF : 0x000000));
            float corner = Math.min(visual.width(), visual.height()) / 2;
            canvas.drawRoundRect(visual, corner, corner, paint);
        }
    }

    /**
     * Vertical pane that routes touches through its Driver around ScrollView's own handling and
     * forwards the Scroller calls to it.
     */
    static final class VScroll extends ScrollView implements Scroller {
        final Driver d;

        private final InheritedBackdrop backdrop = new InheritedBackdrop();
        VScroll(Context context, Host host, float density, View content, ViewGroup frame) {
            super(context);
            d = new Driver(this, false, host, density, content, frame);
        }
        @Override public void setInheritedBackdrop(Object backdrop, java.util.function.BiConsumer<android.view.View, Object> set) { this.backdrop.set(backdrop, set); }
        @Override protected void dispatchDraw(Canvas canvas) { backdrop.dispatch(this, () -> super.dispatchDraw(canvas)); }

        @Override public boolean dispatchTouchEvent(MotionEvent e) {
            // A touch during motion stops it and stays with the scroll view.
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN && !d.config.noScroll) {
                // Read before calling before(), because before() stops the motion and would clear
                // this.
                boolean busy = d.moving();
                d.before(e);
                if (busy) return super.onTouchEvent(e); // no child sees DOWN, no child grabs
            }
            boolean r = super.dispatchTouchEvent(e);
            // The release is also reported here, so taps and drag ends are seen even when a child
            // consumed the touch.
            if (e.getActionMasked() == MotionEvent.ACTION_UP || e.getActionMasked() == MotionEvent.ACTION_CANCEL) d.after(e);
            return r;
        }

        @Override public boolean onInterceptTouchEvent(MotionEvent e) {
            if (d.config.noScroll) return false;
            boolean synthetic = d.intercept(e);
            // Either the platform's own drag intercept or the Driver's pull intercept takes the
            // gesture.
            return super.onInterceptTouchEvent(e) || synthetic;
        }

        @Override public boolean onTouchEvent(MotionEvent e) {
            if (d.config.noScroll) return false;
            // A consumed pull keeps the platform from also scrolling the same movement.
            if (d.before(e)) return true;
            boolean r = super.onTouchEvent(e);
            d.after(e);
            return r;
        }

        /**
         * Overrides ScrollView.fling without calling super, so the Driver's settle replaces the
         * platform fling.
         */
        public void fling(int velocityY) { d.fling(velocityY); }

        @Override public void configure(Config config) { d.configure(config); }
        @Override public void scrollToPoints(float x, float y, boolean animated) { d.scrollTo(x, y, animated); }
        @Override public void scrollByPoints(float dx, float dy) { d.scrollBy(dx, dy); }
        @Override public float offsetX() { return d.offsetX(); }
        @Override public float offsetY() { return d.offsetY(); }
        @Override public float pulled() { return d.pulled(); }

        /**
         * Keeps the handle in step with every scroll change, whatever caused it.
         */
        @Override protected void onScrollChanged(int l, int t, int ol, int ot) { super.onScrollChanged(l, t, ol, ot); d.updateHandle(); }

        @Override public void detach() { d.detach(); }
    }

    /**
     * Horizontal counterpart of VScroll; refresh pulls never apply here, so intercept and before
     * are called only for their bookkeeping.
     */
    static final class HScroll extends HorizontalScrollView implements Scroller {
        final Driver d;

        private final InheritedBackdrop backdrop = new InheritedBackdrop();
        HScroll(Context context, Host host, float density, View content, ViewGroup frame) {
            super(context);
            d = new Driver(this, true, host, density, content, frame);
        }
        @Override public void setInheritedBackdrop(Object backdrop, java.util.function.BiConsumer<android.view.View, Object> set) { this.backdrop.set(backdrop, set); }
        @Override protected void dispatchDraw(Canvas canvas) { backdrop.dispatch(this, () -> super.dispatchDraw(canvas)); }

        @Override public boolean dispatchTouchEvent(MotionEvent e) {
            // A touch during motion stops it and stays with the scroll view.
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN && !d.config.noScroll) {
                boolean busy = d.moving();
                d.before(e);
                if (busy) return super.onTouchEvent(e); // no child sees DOWN, no child grabs
            }
            boolean r = super.dispatchTouchEvent(e);
            if (e.getActionMasked() == MotionEvent.ACTION_UP || e.getActionMasked() == MotionEvent.ACTION_CANCEL) d.after(e);
            return r;
        }

        @Override public boolean onInterceptTouchEvent(MotionEvent e) {
            if (d.config.noScroll) return false;
            // Called only to record the down point; pullable is false horizontally, so its result
            // would always be false.
            d.intercept(e);
            return super.onInterceptTouchEvent(e);
        }

        @Override public boolean onTouchEvent(MotionEvent e) {
            if (d.config.noScroll) return false;
            d.before(e);
            boolean r = super.onTouchEvent(e);
            d.after(e);
            return r;
        }

        /**
         * Replaces HorizontalScrollView.fling in the same way.
         */
        public void fling(int velocityX) { d.fling(velocityX); }

        @Override public void configure(Config config) { d.configure(config); }
        @Override public void scrollToPoints(float x, float y, boolean animated) { d.scrollTo(x, y, animated); }
        @Override public void scrollByPoints(float dx, float dy) { d.scrollBy(dx, dy); }
        @Override public float offsetX() { return d.offsetX(); }
        @Override public float offsetY() { return d.offsetY(); }
        /**
         * This axis has no refresh pull.
         */
        @Override public float pulled() { return 0f; }

        @Override protected void onScrollChanged(int l, int t, int ol, int ot) { super.onScrollChanged(l, t, ol, ot); d.updateHandle(); }

        @Override public void detach() { d.detach(); }
    }

    /** Pan and pinch-zoom container for one content view. */
    static final class ZoomScroll extends FrameLayout implements Scroller {
        /**
         * Unlike the Driver panes, this one scrolls itself. Content is scaled from its top-left
         * and translated to the origin, while the FrameLayout's own scroll position pans it within
         * 0..maxX and 0..maxY.
         */
        private final Host host;
        private Config config = new Config();
        private final float density;

        private final View content;
        private final OverScroller flinger;

        /**
         * A mutable holder for the one velocity tracker.
         */
        private final VelocityTracker[] tracker = { null };
        private final int slop;

        /**
         * Current scale applied to content; it can leave the configured range while a pinch
         * rubber-bands.
         */
        private float zoom = 1;
        /** Last host-visible level. */
        private float notifiedZoom = 1;
        /**
         * lastX and lastY are the previous centroid and downX and downY the gesture start;
         * lastSpan is the previous pinch span, and pinchFrom the span at the last pointer change.
         */
        private float lastX, lastY, downX, downY, lastSpan, pinchFrom;
        /** The pinch's level before rubber-banding, so damping applies once rather than per move. */
        private float pinchZoom = 1;
        private boolean dragging, pinching, momentum;
        /**
         * Set by a DOWN over resting content and cleared by moving past the slop, a second pointer
         * or a cancel.
         */
        private boolean tapping;
        private final InheritedBackdrop backdrop = new InheritedBackdrop();

        ZoomScroll(Context context, Host host, float density, View content) {
            super(context);
            this.host = host;
            this.density = density;
            this.content = content;
            // With the pivot at the top-left, scale and the origin translation combine without
            // extra offsets.
            content.setPivotX(0);
            content.setPivotY(0);
            flinger = new OverScroller(context);
            slop = ViewConfiguration.get(context).getScaledTouchSlop();
            setClipChildren(true);
        }

        @Override public void setInheritedBackdrop(Object backdrop, java.util.function.BiConsumer<android.view.View, Object> set) { this.backdrop.set(backdrop, set); }
        @Override protected void dispatchDraw(Canvas canvas) { backdrop.dispatch(this, () -> super.dispatchDraw(canvas)); }

        private void event(int code) { host.scrollEvent(code, offsetX(), offsetY(), zoom); }

        /** Clamps a zoom level to the configured range, rubber-banding past it when asked. */
        private float limit(float g, boolean rubber) {
            // Example: with hi 4, a pinch to 8 gives 4 * 2^0.3, about 4.92; without rubber, or
            // with noBouncesZoom, it gives 4.
            float lo = config.minZoom, hi = config.maxZoom;
            if (g > hi) return rubber && !config.noBouncesZoom ? hi * (float) Math.pow(g / hi, 0.3) : hi;
            if (g < lo) return rubber && !config.noBouncesZoom ? lo * (float) Math.pow(g / lo, 0.3) : lo;
            return g;
        }

        /** Content origin inside the insets, centred when configured. */
        private float originX() { float base = config.insetLeft * density;
            // Centring adds half of the spare room left after the insets, never a negative amount.
            // Example: width 1000, insets 0, content 400 at zoom 2 leaves 200, so the origin is
            // 100.
            if (!config.centerContent) return base;
            return base + Math.max((getWidth() - base - config.insetRight * density - content.getWidth() * zoom) / 2f, 0); }
        private float originY() { float base = config.insetTop * density;
            if (!config.centerContent) return base;
            return base + Math.max((getHeight() - base - config.insetBottom * density - content.getHeight() * zoom) / 2, 0); }
        /**
         * The scroll range grows with zoom; content smaller than the view gives 0.
         */
        private int maxX() { return (int) Math.max(content.getWidth() * zoom + (config.insetLeft + config.insetRight) * density - getWidth(), 0); }
        private int maxY() { return (int) Math.max(content.getHeight() * zoom + (config.insetTop + config.insetBottom) * density - getHeight(), 0); }

        /**
         * Reapplies scale and origin; the host hears zoomChanged only when the level differs from
         * the last one reported.
         */
        private void place() {
            content.setScaleX(zoom);
            content.setScaleY(zoom);
            content.setTranslationX(originX());
            content.setTranslationY(originY());
            if (zoom != notifiedZoom) { notifiedZoom = zoom; host.zoomChanged(zoom); }
        }

        /**
         * Every pan goes through here, so the scroll never leaves the current bounds.
         */
        private void moveTo(int x, int y) {
            scrollTo(Math.min(Math.max(x, 0), maxX()), Math.min(Math.max(y, 0), maxY()));
        }

        @Override protected void onScrollChanged(int l, int t, int ol, int ot) {
            super.onScrollChanged(l, t, ol, ot);
            host.scrolled(offsetX(), offsetY(), zoom);
        }

        /**
         * Layout can change sizes, and with them the origin and bounds, so placement and clamping
         * are redone.
         */
        @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            place();
            moveTo(getScrollX(), getScrollY());
        }

        /** Keeps the content point under (px, py) in place, whatever the origin offsets. */
        private void zoomAround(float g, float px, float py) {
            // Example: zooming from 1 to 2 about px 100 with scroll 0 and origin 0 gives content
            // point 100, which lands at 200, so the new scroll is 100.
            float cx = (getScrollX() + px - originX()) / zoom, cy = (getScrollY() + py - originY()) / zoom;
            zoom = g;
            place();
            moveTo(Math.round(cx * zoom + originX() - px), Math.round(cy * zoom + originY() - py));
            host.scrolled(offsetX(), offsetY(), zoom);
        }

        /** Zooms around a focus (or the view centre), optionally eased over 250 ms. */
        void zoomTo(float g, boolean anchored, float fx, float fy, boolean animated) {
            float target = limit(g, false);
            float vcx = getWidth() / 2f, vcy = getHeight() / 2f;
            // An anchored focus arrives in points and is scaled to unscaled content pixels;
            // otherwise the content point under the view centre is kept.
            float fcx = anchored ? fx * density : (getScrollX() + vcx - originX()) / zoom;
            float fcy = anchored ? fy * density : (getScrollY() + vcy - originY()) / zoom;
            if (!animated) { zoomCentered(target, fcx, fcy); return; }
            float from = zoom, fromX = (getScrollX() + vcx - originX()) / zoom, fromY = (getScrollY() + vcy - originY()) / zoom;
            long start = SystemClock.uptimeMillis();
            // Each frame blends zoom and centre with the same cubic ease-out over 250 ms.
            postOnAnimation(new Runnable() { @Override public void run() {
                float t = Math.min((SystemClock.uptimeMillis() - start) / 250f, 1);
                float e = 1 - (1 - t) * (1 - t) * (1 - t);
                zoomCentered(from + (target - from) * e, fromX + (fcx - fromX) * e, fromY + (fcy - fromY) * e);
                if (t < 1) postOnAnimation(this); } });
        }

        /**
         * Sets zoom, then scrolls so that content point (cx, cy), in unscaled pixels, sits at the
         * view centre, clamped to the bounds.
         */
        private void zoomCentered(float g, float cx, float cy) {
            zoom = g;
            place();
            moveTo(Math.round(cx * zoom + originX() - getWidth() / 2f),
                    Math.round(cy * zoom + originY() - getHeight() / 2f));
            host.scrolled(offsetX(), offsetY(), zoom);
        }

        /**
         * Begins a nested scroll on both axes only when there is room to pan.
         */
        private void nest() {
            if (maxX() > 0 || maxY() > 0) startNestedScroll(View.SCROLL_AXIS_HORIZONTAL | View.SCROLL_AXIS_VERTICAL);
        }

        /**
         * Lets parents and nested scrolling ask whether the pane can still move in a given
         * direction.
         */
        @Override public boolean canScrollHorizontally(int direction) {
            if (config.noScroll) return false;
            return direction > 0 ? getScrollX() < maxX() : getScrollX() > 0; }
        @Override public boolean canScrollVertically(int direction) {
            if (config.noScroll) return false;
            return direction > 0 ? getScrollY() < maxY() : getScrollY() > 0; }

        /** Tracks whether a touch is a tap: a grab of resting content is, a grab mid-flight or a move past the slop is not. */
        @Override public boolean dispatchTouchEvent(MotionEvent e) {
            // A DOWN during a fling or momentum is not a tap, because that touch stops the motion.
            int action = e.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                tapping = !config.noScroll && flinger.isFinished() && !momentum;
                downX = e.getX(); downY = e.getY();
            } else if (action == MotionEvent.ACTION_MOVE) {
                if (Math.hypot(e.getX() - downX, e.getY() - downY) > slop) tapping = false;
            } else if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_CANCEL) {
                tapping = false;
            }
            boolean r = super.dispatchTouchEvent(e);
            if (action == MotionEvent.ACTION_UP) {
                boolean tap = tapping;
                tapping = false;
                // Reported after children have handled the release, as in the Driver panes.
                if (tap) Scrolling.tapped(config, host, e);
            }
            return r;
        }

        @Override public boolean onInterceptTouchEvent(MotionEvent e) {
            if (config.noScroll) return false;
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = lastX = e.getX(); downY = lastY = e.getY();
                    // Over resting content the DOWN goes on to children; during motion the motion
                    // stops and the pane claims the gesture.
                    if (flinger.isFinished() && !momentum) { nest(); return false; }
                    flinger.forceFinished(true); // a touch stops the momentum
                    endMomentum();
                    return true; // claim the gesture: children can't grab mid-scroll
                case MotionEvent.ACTION_MOVE:
                    // Past the slop the gesture becomes a pan.
                    return Math.hypot(e.getX() - downX, e.getY() - downY) > slop;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // A second pointer always claims the gesture and seeds the pinch state.
                    lastX = middleX(e, -1); lastY = middleY(e, -1);
                    lastSpan = pinchFrom = span(e, -1, lastX, lastY);
                    return true;
            }
            return false;
        }

        // Centroid and mean span of the pointers, skipping one index (-1 skips none).
        private static float middleX(MotionEvent e, int skip) {
            float sum = 0; int n = 0;
            for (int i = 0; i < e.getPointerCount(); i++) { if (i != skip) { sum += e.getX(i); n++; } }
            return sum / n;
        }
        private static float middleY(MotionEvent e, int skip) {
            float sum = 0; int n = 0;
            for (int i = 0; i < e.getPointerCount(); i++) { if (i != skip) { sum += e.getY(i); n++; } }
            return sum / n;
        }
        /**
         * The mean distance to the centroid, doubled, so two pointers give their separation: at x
         * 0 and 100 it is 100. Fewer than two pointers give 0, which pinch ignores.
         */
        private static float span(MotionEvent e, int skip, float cx, float cy) {
            float sum = 0; int n = 0;
            for (int i = 0; i < e.getPointerCount(); i++) {
                if (i != skip) { sum += (float) Math.hypot(e.getX(i) - cx, e.getY(i) - cy); n++; }
            }
            return n < 2 ? 0 : sum * 2 / n;
        }

        @Override public boolean onTouchEvent(MotionEvent e) {
            if (config.noScroll) return false;
            // The tracker is created on the first event and recycled on release.
            if (tracker[0] == null) tracker[0] = VelocityTracker.obtain();
            tracker[0].addMovement(e);
            // A lifting pointer is left out of the centroid.
            int gone = e.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? e.getActionIndex() : -1;
            // When one of two fingers lifts, the centroid jumps to the remaining finger; resetting
            // lastX and lastY below keeps the pan from jumping with it.
            float cx = middleX(e, gone), cy = middleY(e, gone);
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    lastX = downX = cx;
                    lastY = downY = cy;
                    nest();
                    return true;
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_POINTER_UP:
                    lastX = cx; lastY = cy;
                    lastSpan = pinchFrom = span(e, gone, cx, cy);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // The pinch runs before the pan, so both can act on the same move.
                    pinch(span(e, -1, cx, cy), cx, cy);
                    if (!dragging && Math.hypot(cx - downX, cy - downY) > slop) {
                        dragging = true;
                        event(Protocol.EVENT_SCROLL_DRAG_START);
                        if (config.dismiss != 0) host.dismissKeyboard();
                        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    if (dragging) {
                        int sx = getScrollX(), sy = getScrollY();
                        // The scroll moves opposite to the finger, and rounding drops sub-pixel
                        // motion on each event.
                        int dx = Math.round(-(cx - lastX)), dy = Math.round(-(cy - lastY));
                        moveTo(sx + dx, sy + dy);
                        // Unconsumed scroll goes to nested-scroll parents.
                        int used = getScrollX() - sx, usedY = getScrollY() - sy;
                        // The consumed and unconsumed parts both go to nested-scroll parents.
                        dispatchNestedScroll(used, usedY, dx - used, dy - usedY, null);
                    }
                    lastX = cx;
                    lastY = cy;
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    stopNestedScroll();
                    // Velocity is in pixels per second and is negated for the fling, because
                    // scrolling runs opposite to the finger.
                    tracker[0].computeCurrentVelocity(1000);
                    float vx = tracker[0].getXVelocity(), vy = tracker[0].getYVelocity();
                    tracker[0].recycle(); tracker[0] = null;
                    if (pinching) {
                        pinching = false;
                        float clamped = limit(zoom, false);
                        // A pinch released outside the range eases back into it about the view
                        // centre.
                        if (clamped != zoom) zoomTo(clamped, false, 0, 0, true);
                    }
                    if (dragging) {
                        dragging = false;
                        event(Protocol.EVENT_SCROLL_DRAG_END);
                        flinger.fling(getScrollX(), getScrollY(), -Math.round(vx), -Math.round(vy),
                                0, maxX(), 0, maxY());
                        // Momentum frames come from computeScroll; if the fling has nothing to do,
                        // event 60 is sent at once.
                        if (!flinger.isFinished()) { momentum = true; event(Protocol.EVENT_MOMENTUM_START); postInvalidateOnAnimation(); }
                        else event(Protocol.EVENT_SCROLL_END);
                    }
                    return true;
            }
            return true;
        }

        /** Starts zooming once the span moves past twice the slop, then scales by the span ratio. */
        private void pinch(float span, float cx, float cy) {
            // A zero span means fewer than two pointers are down.
            if (span == 0 || lastSpan == 0 || config.noPinchZoom) return;
            if (!pinching) {
                if (Math.abs(span - pinchFrom) <= 2 * slop) return; // pinch earns it the way the drag does
                pinching = true;
                // Restarting from the current span avoids a jump the size of the threshold.
                lastSpan = span;
                pinchZoom = zoom;
                if (!dragging) { dragging = true; event(Protocol.EVENT_SCROLL_DRAG_START);
                    if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true); }
                return;
            }
            // Scales by the span ratio since the last move; for example, a span growing from 200
            // to 220 scales the zoom by 1.1.
            pinchZoom *= span / lastSpan;
            zoomAround(limit(pinchZoom, true), cx, cy);
            lastSpan = span;
        }

        /**
         * Runs each frame after postInvalidateOnAnimation; once the scroller is done, momentum
         * ends here with events 40 and 60, sent once.
         */
        @Override public void computeScroll() {
            if (flinger.computeScrollOffset()) {
                moveTo(flinger.getCurrX(), flinger.getCurrY());
                postInvalidateOnAnimation();
            } else if (momentum) {
                endMomentum();
                event(Protocol.EVENT_SCROLL_END);
            }
        }

        private void endMomentum() {
            if (momentum) { momentum = false; event(Protocol.EVENT_MOMENTUM_END); }
        }

        /**
         * The old config decides the path: coming from a non-zoomable config, the new level jumps
         * in; a changed level tweens; otherwise the current zoom is clamped to the new range.
         */
        @Override public void configure(Config config) {
            float oldZoom = this.config.zoom;
            boolean wasUnzoomable = !this.config.zooms();
            this.config = config;
            setVerticalScrollBarEnabled(!config.hideIndicator);
            setHorizontalScrollBarEnabled(!config.hideIndicator);
            if (wasUnzoomable || config.zoom != oldZoom) {
                if (wasUnzoomable) this.zoom = limit(config.zoom, false);
                else zoomTo(config.zoom, false, 0, 0, true); // bounds-change tween
            } else this.zoom = limit(zoom, false);
            place();
            moveTo(getScrollX(), getScrollY());
        }

        /**
         * Adds the leading inset to the points, converts to pixels, and lets moveTo clamp the
         * result.
         */
        @Override public void scrollToPoints(float x, float y, boolean animated) {
            moveTo(Math.round((x + config.insetLeft) * density), Math.round((y + config.insetTop) * density));
        }
        @Override public void scrollByPoints(float dx, float dy) {
            moveTo(getScrollX() + Math.round(dx * density), getScrollY() + Math.round(dy * density));
        }
        /**
         * Pixels to points less the leading inset, matching the Driver panes.
         */
        @Override public float offsetX() { return getScrollX() / density - config.insetLeft; }
        @Override public float offsetY() { return getScrollY() / density - config.insetTop; }
        @Override public float pulled() { return 0f; }
    }
}
