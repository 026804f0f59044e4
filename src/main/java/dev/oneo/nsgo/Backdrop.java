/*
 * Draws a container's children so that any child with a backdrop spec shows a blurred,
 * color-filtered copy of everything already drawn beneath it, clipped to that child's shape. On
 * API 31 and later with a hardware canvas, drawContainer records the background and plain children
 * into reusable RenderNode segments. At each backdrop child it folds all earlier content into a
 * "lower" node, which feeds a blur node drawn beneath that child. A Source holding the lower node
 * and a matrix into a descendant's coordinates is passed down through Host.setInherited, so nested
 * containers can blur content their ancestors drew; forward and forwardContainerBackground remap
 * it one level at a time. Per-container State pools the nodes between frames, and release discards
 * them.
 */
package dev.oneo.nsgo;

import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RecordingCanvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.RenderEffect;
import android.graphics.RenderNode;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Apply (view-scoped) effects in one render pass; it blurs, for a clipped surface, the already-recorded content behind it. This manager owns the live effect nodes together with the mapping of the inherited backdrop into each child's local coordinates.
 */
final class Backdrop {
    /**
     * Supplies per-view backdrop data: the spec, the clip shape, whether a subtree contains
     * backdrop views, and a slot that receives the inherited Source while the view draws and is
     * called with null afterwards.
     */
    interface Host {
        BackdropMath.Spec backdrop(View view);
        Box backdropBox(View view);
        boolean hasBackdropDescendant(View view);
        void setInherited(View view, Object inherited);
    }

    /**
     * Routes back to the container's superclass drawing, so both the fallback path and the
     * per-child path use the framework's own draw, drawChild and foreground logic.
     */
    interface Callbacks {
        void superDraw(Canvas canvas);
        boolean drawChild(Canvas canvas, View child, long drawingTime);
        void superOnDrawForeground(Canvas canvas);
    }

    private Backdrop() {}

    /**
     * Returns null below API 31, which makes every other entry point fall back or return null;
     * state and sources travel as Object so callers never name the API 31 types.
     */
    static Object createState() {
        return Build.VERSION.SDK_INT >= 31 ? new Api31.State() : null;
    }

    static void setInherited(Object state, Object source) {
        if (Build.VERSION.SDK_INT >= 31 && state != null) Api31.setInherited(state, source);
    }

    /**
     * Yields null when there is nothing to forward, or when the child's transform cannot be
     * inverted.
     */
    static Object forward(Object source, View child) {
        return Build.VERSION.SDK_INT >= 31 && source != null && child != null
                ? Api31.forward(source, child) : null;
    }

    static Object forwardContainerBackground(ViewGroup wrapper, Object state, View row) {
        return Build.VERSION.SDK_INT >= 31 && state != null && row != null
                ? Api31.forwardContainerBackground(wrapper, (Api31.State) state, row) : null;
    }

    static void release(Object state) {
        if (Build.VERSION.SDK_INT >= 31 && state != null) Api31.release(state);
    }

    /**
     * Falls back to the plain superclass draw unless RenderNode is available, the canvas is
     * hardware accelerated (RenderNodes can only be drawn there), and some descendant actually
     * needs a backdrop.
     */
    static void drawContainer(ViewGroup viewport, Canvas canvas, Host host, Callbacks callbacks, Object state) {
        if (Build.VERSION.SDK_INT < 31 || state == null || !canvas.isHardwareAccelerated()
                || host == null || !host.hasBackdropDescendant(viewport))
            callbacks.superDraw(canvas);
        else Api31.drawContainer(viewport, canvas, host, callbacks, (Api31.State) state);
    }

    private static final class Api31 {
        /**
         * The node draws in the coordinates of the container that recorded it, toLocal maps those
         * coordinates into the receiving view's content coordinates, and bounds is the area, in
         * the node's coordinates, where its content is valid.
         */
        static final class Source {
            final RenderNode node; final Matrix toLocal; final RectF bounds;
            Source(RenderNode node, Matrix toLocal, RectF bounds) {
                this.node = node; this.toLocal = toLocal; this.bounds = bounds;
            }
        }

        /**
         * Nodes are reused by index each frame, so a frame with steady child counts creates no new
         * RenderNodes; inherited is the Source a parent handed to this container, and drawing
         * marks a recording in progress.
         */
        static final class State {
            final ArrayList<RenderNode> segments = new ArrayList<>();
            final ArrayList<RenderNode> blurs = new ArrayList<>();
            final Path tempPath = new Path();
            final Rect tempBounds = new Rect();
            final RectF tempRect = new RectF();
            Source inherited; boolean drawing;

            /**
             * Grows the pool up to index and resizes the node to the container; segments don't
             * clip, so content recorded outside the container's bounds is kept.
             */
            RenderNode segment(int index, int width, int height) {
                while (segments.size() <= index) {
                    RenderNode node = new RenderNode("nsgo-backdrop-seg");
                    node.setClipToBounds(false); segments.add(node);
                }
                RenderNode node = segments.get(index);
                node.setPosition(0, 0, width, height); node.setClipToBounds(false); return node;
            }

            /**
             * Blur nodes do clip, so the effect output stays inside the padded surface that
             * paddedBounds computed.
             */
            RenderNode blur(int index, int width, int height) {
                while (blurs.size() <= index) {
                    RenderNode node = new RenderNode("nsgo-backdrop-blur");
                    node.setClipToBounds(true); blurs.add(node);
                }
                RenderNode node = blurs.get(index);
                node.setPosition(0, 0, width, height); node.setClipToBounds(true); return node;
            }

            /**
             * Discards the display lists of nodes beyond what this frame used; removing from the
             * end keeps the remaining indices valid.
             */
            void trim(int segmentCount, int blurCount) {
                for (int i = segments.size() - 1; i >= segmentCount; i--)
                    segments.remove(i).discardDisplayList();
                for (int i = blurs.size() - 1; i >= blurCount; i--)
                    blurs.remove(i).discardDisplayList();
            }

            void release() { inherited = null; trim(0, 0); }
        }

        static void setInherited(Object state, Object source) { ((State) state).inherited = (Source) source; }

        /**
         * Composes the source's matrix with the inverse of the child's placement in its parent,
         * then adds the child's scroll, because its content is drawn shifted by minus the scroll.
         * For example, an untransformed child at left 20 with scrollY 50 gives fromParent =
         * translate(-20, 50).
         */
        static Object forward(Object sourceValue, View child) {
            Source source = (Source) sourceValue;
            Matrix toParent = new Matrix(child.getMatrix());
            toParent.postTranslate(child.getLeft(), child.getTop());
            Matrix fromParent = new Matrix();
            // A singular transform, such as scale 0, has no inverse, so nothing is forwarded.
            if (!toParent.invert(fromParent)) return null;
            int sx = child.getScrollX(), sy = child.getScrollY();
            if ((sx | sy) != 0) fromParent.postTranslate(sx, sy);
            Matrix toLocal = new Matrix(source.toLocal);
            toLocal.postConcat(fromParent);
            return new Source(source.node, toLocal, source.bounds);
        }

        /**
         * Records the wrapper's background over the inherited content into segment 0, so the row
         * receives a backdrop that already includes the wrapper's own background.
         */
        static Object forwardContainerBackground(ViewGroup wrapper, State state, View row) {
            Source source = state.inherited;
            Drawable background = wrapper.getBackground();
            // Without a background the pool is emptied and the inherited source passes straight
            // through; a zero-sized wrapper also passes it through but leaves the pool as it is.
            if (background == null) { state.trim(0, 0); return source != null ? forward(source, row) : null; }
            int width = wrapper.getWidth(), height = wrapper.getHeight();
            if (width <= 0 || height <= 0) return source != null ? forward(source, row) : null;
            RectF bounds = new RectF(0, 0, width, height);
            if (source != null) {
                RectF clipped = new RectF();
                source.toLocal.mapRect(clipped, source.bounds);
                // A clipping wrapper limits valid content to its overlap with the wrapper, falling
                // back to the whole wrapper when they don't overlap; otherwise the area grows to
                // cover both.
                if (wrapper.getClipToOutline() || wrapper.getClipChildren()) {
                    if (!clipped.intersect(0, 0, width, height)) clipped.set(0, 0, width, height);
                } else clipped.union(0, 0, width, height);
                bounds.set(clipped);
            }
            RenderNode node = state.segment(0, width, height);
            RecordingCanvas canvas = node.beginRecording();
            if (source != null) {
                canvas.save(); canvas.concat(source.toLocal); canvas.drawRenderNode(source.node); canvas.restore();
            }
            // trim(1, 0) keeps only segment 0; the new Source uses an identity matrix because the
            // node is already in wrapper coordinates.
            drawBackground(wrapper, canvas); node.endRecording(); state.trim(1, 0);
            return forward(new Source(node, new Matrix(), bounds), row);
        }

        static void release(Object state) { ((State) state).release(); }

        /**
         * Chains the blur first and the color filter second, so the filter applies to the blurred
         * output; returns null when the blur is zero or non-finite and no matrix is set, and
         * callers then build no blur node.
         */
        static RenderEffect createEffect(float blur, float[] color) {
            RenderEffect effect = null;
            if (blur > 0f && Float.isFinite(blur))
                effect = RenderEffect.createBlurEffect(blur, blur, Shader.TileMode.CLAMP);
            if (color != null) {
                ColorMatrixColorFilter filter = new ColorMatrixColorFilter(new ColorMatrix(BackdropMath.colorMatrix255(color)));
                effect = effect == null ? RenderEffect.createColorFilterEffect(filter)
                        : RenderEffect.createColorFilterEffect(filter, effect);
            }
            return effect;
        }

        static void drawContainer(ViewGroup viewport, Canvas canvas, Host host,
                Callbacks callbacks, State frame) {
            // A nested call while this state is already recording falls back to plain drawing
            // instead of reusing the pooled nodes mid-frame.
            if (frame.drawing) { callbacks.superDraw(canvas); return; }
            int width = viewport.getWidth(), height = viewport.getHeight();
            int count = viewport.getChildCount();
            if (width <= 0 || height <= 0 || count == 0) { callbacks.superDraw(canvas); return; }
            int[] order = childOrder(viewport, count);
            // last is the draw-order position of the final visible child that has an active spec or
            // backdrop descendants; children after it go straight to the canvas, because nothing
            // above them samples them.
            int last = -1;
            for (int x = 0; x < count; x++) {
                View view = viewport.getChildAt(order[x]);
                BackdropMath.Spec viewSpec = host.backdrop(view);
                if (view.getVisibility() == View.VISIBLE && ((viewSpec != null && viewSpec.active())
                        || host.hasBackdropDescendant(view))) last = x;
            }
            if (last < 0) { callbacks.superDraw(canvas); return; }
            frame.drawing = true;
            try {
                int segmentIndex = 0, blurIndex = 0;
                long drawingTime = viewport.getDrawingTime();
                RenderNode lower = null;
                // bounds limits blur sampling to where content is valid: the container by default,
                // or the inherited area mapped in and clipped or unioned as in
                // forwardContainerBackground.
                RectF bounds = new RectF(0, 0, width, height);
                Source inherited = frame.inherited;
                if (inherited != null) {
                    RectF clipped = new RectF(); inherited.toLocal.mapRect(clipped, inherited.bounds);
                    if (viewport.getClipToOutline() || viewport.getClipChildren()) {
                        if (!clipped.intersect(0, 0, width, height)) clipped.set(0, 0, width, height);
                    } else clipped.union(0, 0, width, height);
                    bounds.set(clipped);
                }
                // The first segment collects the background and the plain children up to the first
                // backdrop child; superDraw is not used on this path, so the background is drawn
                // here.
                RenderNode segment = frame.segment(segmentIndex++, width, height);
                RecordingCanvas sc = segment.beginRecording();
                drawBackground(viewport, sc); sc.enableZ();
                for (int x = 0; x < count; x++) {
                    View child = viewport.getChildAt(order[x]);
                    if (child.getVisibility() != View.VISIBLE) continue;
                    BackdropMath.Spec spec = host.backdrop(child);
                    boolean active = spec != null && spec.active();
                    boolean hasInherited = host.hasBackdropDescendant(child);
                    if (!active && !hasInherited) {
                        // Plain children before last are recorded, so later blurs can sample them.
                        if (x < last) callbacks.drawChild(sc, child, drawingTime);
                        else {
                            canvas.enableZ(); callbacks.drawChild(canvas, child, drawingTime);
                            canvas.disableZ();
                        }
                        continue;
                    }
                    // Flushes the pending segment to the screen, then folds it into lower, the
                    // node holding everything drawn so far in this container.
                    sc.disableZ(); segment.endRecording(); canvas.drawRenderNode(segment);
                    // The first fold with no inherited content can reuse the segment itself;
                    // otherwise a new node draws the previous lower (or the inherited source
                    // mapped into local coordinates), followed by the segment.
                    if (lower == null && inherited == null) lower = segment;
                    else {
                        RenderNode inheritedNode = frame.segment(segmentIndex++, width, height);
                        RecordingCanvas rc = inheritedNode.beginRecording();
                        if (lower != null) rc.drawRenderNode(lower);
                        else {
                            rc.save(); rc.concat(inherited.toLocal); rc.drawRenderNode(inherited.node);
                            rc.restore();
                        }
                        rc.drawRenderNode(segment); inheritedNode.endRecording(); lower = inheritedNode;
                    }
                    // The inherited content now lives inside lower and must not be composited
                    // again.
                    inherited = null;
                    RenderNode blur = null; Matrix toParent = null, fromParent = null;
                    int shiftX = 0, shiftY = 0;
                    // A blur node is built only for an active, visible, non-empty child with an
                    // invertible transform, and only when paddedBounds leaves a non-empty surface
                    // and the spec yields an effect.
                    if (active && child.getAlpha() > 0f && child.getWidth() > 0
                            && child.getHeight() > 0) {
                        toParent = new Matrix(child.getMatrix());
                        toParent.postTranslate(child.getLeft(), child.getTop());
                        fromParent = new Matrix();
                        if (toParent.invert(fromParent)) {
                            frame.tempRect.set(0, 0, child.getWidth(), child.getHeight());
                            toParent.mapRect(frame.tempRect);
                            // The child's bounds in container coordinates are padded for the blur
                            // radius and clamped to bounds; shiftX and shiftY become the surface
                            // origin.
                            int[] rect = BackdropMath.paddedBounds(frame.tempRect.left,
                                    frame.tempRect.top, frame.tempRect.right, frame.tempRect.bottom,
                                    spec.blur, bounds.left, bounds.top, bounds.right, bounds.bottom);
                            if (rect != null) {
                                shiftX = rect[0]; shiftY = rect[1];
                                int surfaceWidth = rect[2] - rect[0];
                                int surfaceHeight = rect[3] - rect[1];
                                RenderEffect effect = createEffect(spec.blur, spec.colorMatrix);
                                if (effect != null) {
                                    blur = frame.blur(blurIndex++, surfaceWidth, surfaceHeight);
                                    // The blur takes the child's alpha so the backdrop fades with
                                    // the child; recording lower at minus the shift puts the
                                    // surface origin at (shiftX, shiftY) in container space.
                                    blur.setAlpha(child.getAlpha()); blur.setRenderEffect(effect);
                                    RecordingCanvas bc = blur.beginRecording();
                                    bc.translate(-shiftX, -shiftY); bc.drawRenderNode(lower);
                                    blur.endRecording();
                                }
                            }
                        }
                    }
                    // Children with backdrop descendants get a Source for the length of their
                    // draw; if this child also blurs, that source includes its clipped blur, so
                    // descendants sample the blurred backdrop rather than the raw content.
                    if (hasInherited) {
                        if (toParent == null) {
                            toParent = new Matrix(child.getMatrix());
                            toParent.postTranslate(child.getLeft(), child.getTop());
                            fromParent = new Matrix();
                            if (!toParent.invert(fromParent)) fromParent = null;
                        }
                        if (fromParent != null) {
                            Matrix scrollToLocal = new Matrix(fromParent);
                            int scrolledX = child.getScrollX(), scrolledY = child.getScrollY();
                            if ((scrolledX | scrolledY) != 0)
                                scrollToLocal.postTranslate(scrolledX, scrolledY);
                            RenderNode below = lower;
                            if (blur != null) {
                                below = frame.segment(segmentIndex++, width, height);
                                RecordingCanvas rc = below.beginRecording();
                                rc.drawRenderNode(lower);
                                drawClippedBlur(rc, child, host.backdropBox(child), toParent,
                                        fromParent, blur, shiftX, shiftY, frame.tempPath,
                                        frame.tempBounds); below.endRecording();
                            }
                            // The source stays set only while drawChild runs; the finally blocks
                            // below clear it even if drawing throws.
                            host.setInherited(child, new Source(below, scrollToLocal, new RectF(bounds)));
                        }
                    }
                    // Before last, the child and its clipped blur are recorded into a surface and
                    // drawn, then folded with lower into a new lower so later backdrop children
                    // see them; a fresh segment then starts for the plain children that follow.
                    if (x < last) {
                        RenderNode surface = frame.segment(segmentIndex++, width, height);
                        RecordingCanvas rc = surface.beginRecording();
                        if (blur != null) {
                            drawClippedBlur(rc, child, host.backdropBox(child), toParent, fromParent,
                                    blur, shiftX, shiftY, frame.tempPath, frame.tempBounds);
                        }
                        rc.enableZ();
                        try { callbacks.drawChild(rc, child, drawingTime); }
                        finally { if (hasInherited) host.setInherited(child, null); }
                        rc.disableZ(); surface.endRecording(); canvas.drawRenderNode(surface);
                        RenderNode next = frame.segment(segmentIndex++, width, height);
                        rc = next.beginRecording(); rc.drawRenderNode(lower); rc.drawRenderNode(surface);
                        next.endRecording(); lower = next;
                        segment = frame.segment(segmentIndex++, width, height);
                        sc = segment.beginRecording(); sc.enableZ();
                    } else {
                        if (blur != null) {
                            drawClippedBlur(canvas, child, host.backdropBox(child), toParent, fromParent,
                                    blur, shiftX, shiftY, frame.tempPath, frame.tempBounds);
                        }
                        canvas.enableZ();
                        try { callbacks.drawChild(canvas, child, drawingTime); }
                        finally { if (hasInherited) host.setInherited(child, null); }
                        canvas.disableZ();
                        segment = null; sc = null;
                    }
                }
                // Flushes any segment still recording when the loop ends.
                if (segment != null) {
                    sc.disableZ(); segment.endRecording(); canvas.drawRenderNode(segment);
                }
                // Releases the pooled nodes this frame didn't use; the foreground is drawn last,
                // over all children.
                frame.trim(segmentIndex, blurIndex);
                callbacks.superOnDrawForeground(canvas);
            } finally { frame.drawing = false; }
        }

        /**
         * Sizes a background with empty bounds to the container, and cancels the canvas's scroll
         * translation so the drawable sits at the container's bounds instead of scrolling with the
         * content.
         */
        private static void drawBackground(ViewGroup viewport, Canvas canvas) {
            Drawable background = viewport.getBackground();
            if (background == null) return;
            if (background.getBounds().isEmpty())
                background.setBounds(0, 0, viewport.getWidth(), viewport.getHeight());
            int sx = viewport.getScrollX(), sy = viewport.getScrollY();
            if ((sx | sy) != 0) canvas.translate(sx, sy);
            background.draw(canvas);
            if ((sx | sy) != 0) canvas.translate(-sx, -sy);
        }

        /**
         * Enters the child's local space to clip to its box shape (or a plain rect), returns to
         * container space, and offsets by the surface origin, so the blur lands exactly behind the
         * child and is cut to its outline; the canvas is restored afterwards.
         */
        private static void drawClippedBlur(Canvas canvas, View child, Box clip, Matrix toParent,
                Matrix fromParent, RenderNode blur, int shiftX, int shiftY, Path temporaryPath,
                Rect temporaryRect) {
            int save = canvas.save(); canvas.concat(toParent);
            if (clip != null) {
                temporaryRect.set(0, 0, child.getWidth(), child.getHeight());
                canvas.clipPath(clip.shape(temporaryRect, temporaryPath));
            } else canvas.clipRect(0, 0, child.getWidth(), child.getHeight());
            canvas.concat(fromParent); canvas.translate(shiftX, shiftY);
            canvas.drawRenderNode(blur); canvas.restoreToCount(save);
        }

        /**
         * Returns child indices in Z order using a stable insertion sort, so children with equal Z
         * keep their index order, and returns the identity order when every Z is 0. For example, Z
         * values [0, 2, 1] give the order [0, 2, 1].
         */
        private static int[] childOrder(ViewGroup viewport, int count) {
            int[] order = new int[count];
            boolean sorted = false;
            for (int x = 0; x < count; x++) {
                order[x] = x;
                if (viewport.getChildAt(x).getZ() != 0f) sorted = true;
            }
            if (!sorted) return order;
            for (int i = 1; i < count; i++) {
                int child = order[i];
                float z = viewport.getChildAt(child).getZ();
                int j = i - 1;
                while (j >= 0 && viewport.getChildAt(order[j]).getZ() > z)
                    order[j + 1] = order[j--];
                order[j + 1] = child;
            }
            return order;
        }
    }
}
