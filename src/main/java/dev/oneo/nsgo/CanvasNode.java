/*
 * Replays a binary op stream of canvas-style drawing commands (paths, fills, strokes, text,
 * images, triangle meshes and sprite atlases) onto an Android Canvas through the nested Player,
 * and exposes a list of Parts as virtual accessibility descendants. setOps installs a stream
 * together with the byte offsets of its patchable 4-byte slots. patch rewrites those slots in
 * place and, when a backing bitmap is valid, uses CanvasDamage to bound the changed region so that
 * onDraw and updateBacking repaint only that rectangle. The backing bitmap, its dirty flags, the
 * drawnOps snapshot and pendingClip are state shared by setOps, patch, invalidate, onSizeChanged
 * and onDraw. Accessibility hover, focus and actions resolve to Parts by index, and actions go to
 * the ActionListener or the Presser.
 */
package dev.oneo.nsgo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.BlendMode;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A view that replays a recorded op stream onto an
 * android.graphics.Canvas.
 */
class CanvasNode extends View {

    /** A decoded image: its bitmap plus the scale it was decoded at. */
    static final class Picture {
        /**
         * Decoded pixels; the image paths divide its size by scale for a natural size and multiply
         * source and uv coordinates by scale.
         */
        final Bitmap bitmap;
        /**
         * Bitmap pixels per logical unit; never zero or negative, because the constructor maps
         * those to 1.
         */
        final float scale;
        /**
         * A non-positive scale becomes 1, so the divisions by scale in image() never divide by
         * zero or flip sign.
         */
        Picture(Bitmap b, float s) { bitmap = b; scale = s > 0 ? s : 1f; }
    }

    /**
     * Image cache that Player leases pictures from by reference string; when null, only the named
     * pixel frames can be drawn.
     */
    CanvasImages<Picture> pictures;
    /**
     * Named pixel frames, checked before pictures. A name mapped to null still hides any picture
     * of that name, because Player tests containsKey first and then draws nothing.
     */
    private Map<String, Picture> pixels = Collections.emptyMap();

    /**
     * The stream being shown. patch writes into this same array, so the array handed to setOps is
     * changed in place.
     */
    private byte[] ops;
    /**
     * Byte positions of the 4-byte patch slots; slot i pairs with values[i], colorValues[i] and
     * colors[i]. A non-empty array also routes drawing through the backing bitmap, within the size
     * limits.
     */
    private int[] offsets = new int[0];
    /**
     * Per slot: true writes an ARGB int from colorValues, false writes a float from values.
     */
    private boolean[] colors = new boolean[0];
    /**
     * Accessibility parts; a part's index is its virtual view id in the node provider and in the
     * events.
     */
    private Part[] parts = new Part[0];
    /**
     * Fallback for clicks: receives the part's centre in screen pixels when the listener does not
     * take the click.
     */
    Presser presser;

    /** Performs an accessibility action on the part with the given id.
     *  Returns true when it acted. */
    interface ActionListener { boolean onAction(String id, String action, float value, boolean hasValue); }
    /**
     * Receives activate, increment, decrement, scroll and dismiss requests; consulted only while
     * handlesActions is true.
     */
    ActionListener actionListener;
    /**
     * When false, every action other than focus and click is refused, and clicks always go to the
     * presser.
     */
    boolean handlesActions;

    /** Spoken labels handed to Accessibility.describe. */
    String[] spoken;

    /**
     * Injects a press at screen coordinates; its boolean becomes the result of the click action.
     */
    interface Presser {
        boolean pressAt(float x, float y);
    }

    /**
     * One accessible region. x, y, w and h are in density-independent units, the same space that
     * hover coordinates reach after division by density.
     */
    static final class Part {
        // Accessibility action bits.
        static final int ACTION_ACTIVATE = 1;
        /**
         * The bits are OR-ed into actions. For example, actions 10 is INCREMENT|SCROLL, so
         * scroll-forward sends "increment", because that bit is tested first.
         */
        static final int ACTION_INCREMENT = 2;
        static final int ACTION_DECREMENT = 4;
        static final int ACTION_SCROLL = 8;
        static final int ACTION_DISMISS = 16;
        /**
         * Bounds in logical units; the provider multiplies them by density for the node bounds.
         */
        final float x, y, w, h;
        final int role;
        final String id, label, hint, testID, valueText;
        final float value, min, max, step;
        final boolean selected, disabled, busy;
        /**
         * Passed to describe as expandable when non-zero and as expanded when 2.
         */
        final int expanded;
        /** 0 none, 2 checked, 3 mixed; any other non-zero value is unchecked. */
        final int checked;
        /** 0 off, 1 polite, 2 assertive. */
        final int live;
        /**
         * Bitmask of the ACTION_* bits; it decides which node actions are exposed and which
         * performAction requests reach the listener.
         */
        final int actions;

        /**
         * Null strings become empty, so later code tests isEmpty without null checks.
         */
        Part(float x, float y, float w, float h, int role, String id,
             String label, String hint, String testID, float value,
             float min, float max, float step, String valueText,
             boolean selected, boolean disabled, boolean busy,
             int expanded, int checked, int live, int actions) {
            this.x = x; this.y = y; this.w = w; this.h = h; this.role = role;
            this.id = id == null ? "" : id;
            this.label = label == null ? "" : label;
            this.hint = hint == null ? "" : hint;
            this.testID = testID == null ? "" : testID;
            this.value = value;
            this.min = min; this.max = max; this.step = step;
            this.valueText = valueText == null ? "" : valueText;
            this.selected = selected; this.disabled = disabled;
            this.busy = busy; this.expanded = expanded;
            this.checked = checked; this.live = live;
            this.actions = actions;
        }

        /** The id round-tripped through action events: the id, else the
         *  testID. */
        String nodeID() { return !id.isEmpty() ? id : testID; }

        /** Whether the part declares a non-empty range. */
        boolean hasRange() { return max > min; }

        /** The announcement for this part: label plus its current
         *  accessible value. */
        String liveText() {
            // Builds the spoken text. For example, label "Volume", no valueText and range 0..10 at
            // value 3 give "Volume, 3.0"; no label and valueText " 50% " give "50%".
            String v = valueText;
            // Without a valueText, a part with a range falls back to its raw float value.
            if (v.isEmpty() && hasRange()) v = Float.toString(value);
            // Label and value are joined with ", " only when both are present.
            if (!label.isEmpty() && !v.isEmpty()) return label + ", " + v;
            if (!label.isEmpty()) return label;
            return v.trim();
        }
    }

    // Extra raster scale applied to the backing bitmap (at least 1).
    private float rasterScale = 1f;
    /**
     * The factor last accepted by setRasterScale; it is 1 or more.
     */
    float rasterScale() { return rasterScale; }

    // Whether drawing goes through the cached backing bitmap: always for a
    // scaled raster, otherwise only for a patchable canvas within the size
    // limits.
    private boolean usesBacking(int w, int h, float factor) {
        // For example, 1000x800 with patch slots uses the backing, while 20000x800 at factor 1
        // replays straight into the view. Any factor other than 1 forces the backing regardless of
        // size.
        return factor != 1f || (offsets.length > 0
                && w <= 16384
                && h <= 16384
                && (long) w * h <= 16777216L);
    }

    /**
     * Stores the extra raster scale and repaints; values up to 1 all mean no extra scale.
     */
    void setRasterScale(float scale) {
        // Anything up to 1 means the plain 1:1 raster.
        float f = scale > 1f ? scale : 1f;
        // An unchanged factor skips the invalidate, which would otherwise force a full redraw of
        // the backing.
        if (f == rasterScale) return;
        rasterScale = f;
        // Drop the backing once nothing needs it any more.
        if (rasterScale <= 1f && resolution >= 1f && offsets.length == 0) releaseBacking();
        invalidate();
    }

    // Fraction (0 < r < 1) of the view's device pixels the backing raster
    // is painted at; 1 paints 1:1.
    private float resolution = 1f;
    private boolean smooth = true;
    /**
     * Only a value strictly between 0 and 1 is kept; 0, negative, NaN or 1 and above all become 1,
     * the 1:1 raster.
     */
    void setResolution(float resolution, boolean smooth) {
        float r = (resolution > 0f && resolution < 1f) ? resolution : 1f;
        // Nothing changed, so the backing keeps its pixels.
        if (r == this.resolution && smooth == this.smooth) return;
        this.resolution = r;
        this.smooth = smooth;
        // Filtering of the backing blit is off only when the raster is reduced and smooth is
        // false, which gives a nearest-neighbour upscale.
        backingPaint.setFilterBitmap(smooth || r >= 1f);
        // Back at 1:1 with no scale and no patch slots, nothing needs the bitmap any more.
        if (rasterScale <= 1f && r >= 1f && offsets.length == 0) releaseBacking();
        invalidate();
    }

    // The reusable backing raster the ops replay into, its dirty
    // bookkeeping, and the paint that blits it.
    private Bitmap backing;
    /**
     * True while the backing pixels do not match the stream; onDraw repaints only when this is
     * set.
     */
    private boolean backingDirty = true;
    /**
     * True when the next repaint must clear and replay the whole bitmap instead of a damage clip.
     */
    private boolean fullRedraw = true;
    /**
     * Diffed against ops by CanvasDamage.scan. Null means there is no base, which makes the next
     * repaint full.
     */
    private byte[] drawnOps;           // last replayed snapshot (diff source)
    /**
     * Clip computed by patch for the next updateBacking; used only when pendingClipW and
     * pendingClipH match the backing size at draw time.
     */
    private CanvasDamage.PixelRect pendingClip;
    private int pendingClipW, pendingClipH;
    private final Rect backingDst = new Rect();
    /**
     * Paint used only to blit the backing onto the view; its filter flag is set by setResolution.
     */
    private final Paint backingPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    CanvasNode(Context context) {
        super(context);
    }

    /**
     * Frees the bitmap and resets all dirty state, so the next backing draw is a full replay into
     * a fresh bitmap.
     */
    private void releaseBacking() {
        if (backing != null) {
            // Recycling frees the pixels at once; backing is nulled right after so nothing touches
            // the recycled bitmap.
            backing.recycle();
            backing = null;
        }
        backingDirty = true;
        fullRedraw = true;
        drawnOps = null;
        pendingClip = null;
    }

    /**
     * Records the bytes the backing now shows, reusing the snapshot array when the length is
     * unchanged.
     */
    private void snapshotDrawnOps() {
        if (ops == null) { drawnOps = null; return; }
        // A length change reallocates; the damage paths also require equal lengths before they
        // diff.
        if (drawnOps == null || drawnOps.length != ops.length) drawnOps = new byte[ops.length];
        System.arraycopy(ops, 0, drawnOps, 0, ops.length);
    }

    // A plain invalidate() carries no damage information, so it always
    // means a full redraw of the backing.
    @Override
    public void invalidate() {
        // Discards any patch clip, since the caller's reason for redrawing is unknown.
        backingDirty = true;
        fullRedraw = true;
        pendingClip = null;
        // patch calls super.invalidate directly when it wants to keep its clip.
        super.invalidate();
    }

    // The backing is only valid for the size it was made at.
    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        // The bitmap itself is kept; onDraw reallocates it when the computed backing size differs.
        super.onSizeChanged(w, h, ow, oh);
        backingDirty = true;
        fullRedraw = true;
        drawnOps = null;
        pendingClip = null;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Frees the bitmap memory while detached; the next draw after reattach allocates and fully
        // repaints.
        releaseBacking();
    }

    /**
     * Replaces the named frames. A name listed in names but absent from images keeps its old
     * picture; names not listed are dropped. For example, old {a,b}, names [a,c], images {c} keeps
     * a, copies c, and offers b's bitmap for reuse when c has the same size.
     */
    void setPixels(String[] names, Map<String, PixelFrame> images) {
        if (names.length == 0) {
            // An empty name list clears the map without passing the old bitmaps to a pool.
            pixels = Collections.emptyMap();
            return;
        }
        Map<String, Picture> old = pixels;
        Map<String, Picture> next = new HashMap<>();
        // Seeds every listed name with its previous picture, or null when it had none.
        for (String name : names) next.put(name, old.get(name));
        // Bitmaps no longer named are pooled by their dimensions and
        // reused for incoming frames of the same size.
        Map<Long, ArrayDeque<Bitmap>> recycled = new HashMap<>();
        for (Map.Entry<String, Picture> e : old.entrySet()) {
            Picture p = e.getValue();
            // Pictures still named, and null entries, are not pooled.
            if (p == null || next.containsKey(e.getKey())) continue;
            Bitmap b = p.bitmap;
            // Pooled by PixelFrame.size of the width and height, the same key that image.size()
            // gives incoming frames.
            recycled.computeIfAbsent(PixelFrame.size(
                    b.getWidth(), b.getHeight()), s -> new ArrayDeque<>()).add(b);
        }
        for (Map.Entry<String, PixelFrame> e : images.entrySet()) {
            String key = e.getKey();
            // Frames under names that are not listed are ignored.
            if (!next.containsKey(key)) continue;
            PixelFrame image = e.getValue();
            ArrayDeque<Bitmap> queue = recycled.get(image.size());
            // copyInto receives a pooled bitmap of matching size, or null when the pool for that
            // size is empty or exhausted.
            Bitmap b = image.copyInto(queue == null ? null : queue.poll());
            // A null result leaves the name's previous picture, or null, in place; new frames
            // always get scale 1.
            if (b != null) next.put(key, new Picture(b, 1f));
        }
        // The map is swapped whole, so a replay in progress keeps using the map it was given.
        pixels = next;
    }

    // A fresh op stream replaces the whole canvas.
    void setOps(byte[] ops, int[] offsets, boolean[] colors, Part[] parts) {
        // The arrays are stored by reference; patch later writes into ops and reads offsets and
        // colors by slot index.
        this.ops = ops;
        this.offsets = offsets;
        this.colors = colors;
        // Without a base snapshot, the next updateBacking cannot diff and repaints fully.
        drawnOps = null;              // no trusted base: next damage pass is full
        // Keep the backing only while a scaled raster or patchable ops
        // still need it.
        boolean payForBacking = ops != null && ops.length != 0
                && (rasterScale > 1f || resolution < 1f || offsets.length > 0);
        // An empty or null stream, or one with no scaling and no patch slots, drops the backing;
        // onDraw will then replay directly.
        if (!payForBacking) releaseBacking();
        Part[] prev = this.parts;
        // Only a change in part count is treated as a tree change and updates the importance flag.
        boolean tree = parts.length != prev.length;
        this.parts = parts;
        // Keeps the focused index inside the new parts array.
        if (focusedPart >= parts.length) focusedPart = -1;
        // With parts the view is reported to accessibility services; with none it goes back to the
        // default decision.
        if (tree) setImportantForAccessibility(parts.length > 0
                ? View.IMPORTANT_FOR_ACCESSIBILITY_YES
                : View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        // Compares old and new parts before the content-changed event, so announcements use the
        // new text.
        announceLiveParts(prev, parts);
        // Notify accessibility so services re-walk the parts.
        if (parts.length > 0) sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        // The overriding invalidate, so a new stream always gets a full backing repaint.
        invalidate();
    }

    // Announces live-region parts whose label or value changed. A new
    // live part stays silent.
    private void announceLiveParts(Part[] prev, Part[] next) {
        // The first part list, and an emptied list, announce nothing.
        if (prev == null || prev.length == 0) return;
        if (next == null || next.length == 0) return;
        Map<String, String> before = new HashMap<>();
        for (Part p : prev) {
            // Parts without an id or testID cannot be matched by id and are left out of the map.
            String id = p.nodeID();
            if (!id.isEmpty()) before.put(id, p.liveText());
        }
        // For example, a polite part "Score, 4" that was "Score, 3" under the same id fires a
        // content-changed event and announces "Score, 4"; a part whose id did not exist before
        // stays silent.
        for (int i = 0; i < next.length; i++) {
            Part p = next[i];
            // Parts that are not live regions never announce.
            if (p.live == 0) continue;
            String text = p.liveText();
            if (text.isEmpty()) continue;
            String was;
            String id = p.nodeID();
            // With an id, only the previous text under that same id counts.
            if (!id.isEmpty()) was = before.get(id);
            else if (i < prev.length && prev[i].nodeID().isEmpty()) was = prev[i].liveText();
            else was = null;
            // Unknown or unchanged text is not announced.
            if (was == null || was.equals(text)) continue;
            sendPartEvent(i, AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
            announceForAccessibility(text);
        }
    }

    /**
     * Writes new slot values into ops and schedules the smallest redraw it can. Both the clip path
     * and the fallback set backingDirty, and onDraw consumes it.
     */
    void patch(double[] values, int[] colorValues) {
        if (ops == null) return;
        // ByteBuffer defaults to big-endian, the same order Player uses when it wraps ops to read.
        ByteBuffer op = ByteBuffer.wrap(ops);
        boolean dirty = false;
        // Extra values beyond offsets, or extra offsets beyond values, are ignored. colorValues is
        // indexed by the same slot and must reach every color slot.
        int n = Math.min(offsets.length, values.length);
        for (int i = 0; i < n; i++) {
            int at = offsets[i];
            // A slot that is negative or does not fit four bytes inside ops is skipped.
            if (at < 0 || at + 4 > ops.length) continue;
            if (colors[i]) {
                int argb = colorValues[i];
                // Writes only differing values, so identical patches leave dirty false.
                if (op.getInt(at) != argb) {
                    op.putInt(at, argb);
                    dirty = true;
                }
            } else {
                // The double is narrowed to float, the width stored in the stream.
                float v = (float) values[i];
                // Compare the raw bit patterns so a NaN stored under the
                // same bits is not misread as "different" (NaN != NaN).
                if (Float.floatToRawIntBits(op.getFloat(at))
                        != Float.floatToRawIntBits(v)) {
                    op.putFloat(at, v);
                    dirty = true;
                }
            }
        }
        // Nothing changed and no redraw is pending.
        if (!dirty && !backingDirty) return;

        // With a valid backing, only the damaged region of it is repainted:
        // the damage scan bounds what changed and the next draw clips to it.
        // Whatever the scan cannot bound falls back to a full redraw.
        if (!fullRedraw && backing != null && drawnOps != null && drawnOps.length == ops.length) {
            // An earlier patch already scheduled a repaint; dropping the clip makes updateBacking
            // diff against drawnOps itself, which covers both patches.
            if (backingDirty) {
                // A redraw is already pending; let draw derive its damage.
                pendingClip = null;
                return;
            }
            // A view without a size cannot map damage to pixels, so it falls back to a full
            // repaint.
            int w = getWidth(), h = getHeight();
            if (w <= 0 || h <= 0) { backingDirty = true; fullRedraw = true; pendingClip = null;
                super.invalidate(); return; }
            // Diffs the bytes last drawn against the patched bytes.
            CanvasDamage.Result r = CanvasDamage.scan(drawnOps, ops);
            if (!r.bounded) {
                // The damage cannot be bounded: repaint fully.
                backingDirty = true; fullRedraw = true; pendingClip = null;
                super.invalidate(); return;
            }
            // For example, a patch whose changed slot lies in a skipped draw. The snapshot is
            // refreshed so later scans diff against the current bytes.
            if (r.empty) {
                // Nothing visible changed: skip the redraw and keep the
                // base synced.
                snapshotDrawnOps();
                return;
            }
            // Sizes here must match onDraw exactly, or the clip's pendingClipW and pendingClipH
            // would not match the backing and the clip would be discarded.
            float density = getResources().getDisplayMetrics().density;
            float factor = RasterScale.canvasScale(w, h, rasterScale, resolution);
            int backingW = factor == 1f ? w : RasterScale.scaledPixels(w, factor);
            int backingH = factor == 1f ? h : RasterScale.scaledPixels(h, factor);
            // Logical units to backing pixels: density 2, width 400 px and backingW 800 give sx =
            // 2 * 2 = 4.
            float sx = density * ((float) backingW / (float) w);
            float sy = density * ((float) backingH / (float) h);
            // A null clip means the damage falls outside the bitmap.
            CanvasDamage.PixelRect clip = CanvasDamage.pixelClip(r, sx, sy, backingW, backingH);
            if (clip == null) {
                snapshotDrawnOps();   // outside the canvas: nothing painted
                return;
            }
            // Hand the bounded clip to the next draw.
            pendingClip = clip;
            // The size the clip was computed for; updateBacking ignores the clip when the backing
            // has a different size by then.
            pendingClipW = backingW;
            pendingClipH = backingH;
            backingDirty = true;
            super.invalidate();   // the override would force a full redraw: bypass it
            return;
        }
        // No usable backing or snapshot: the flag is set and the clip dropped, and the draw does a
        // full repaint or a direct replay.
        backingDirty = true;
        pendingClip = null;
        super.invalidate();
    }

    /**
     * Chooses between blitting a cached backing bitmap and replaying the stream straight into the
     * view's canvas.
     */
    protected void onDraw(Canvas canvas) {
        // An empty stream draws nothing and leaves any backing untouched.
        if (ops == null || ops.length == 0) return;
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;
        float density = getResources().getDisplayMetrics().density;
        // Combined backing factor from rasterScale and resolution for this size; 1 means the
        // backing matches the view's pixels.
        float factor = RasterScale.canvasScale(w, h, rasterScale, resolution);

        if (usesBacking(w, h, factor)) {
            // At factor 1 the backing is exactly the view size; otherwise RasterScale computes the
            // scaled pixel size.
            int backingW = factor == 1f ? w : RasterScale.scaledPixels(w, factor);
            int backingH = factor == 1f ? h : RasterScale.scaledPixels(h, factor);
            boolean sizeChanged = backing == null
                    || backing.getWidth() != backingW
                    || backing.getHeight() != backingH;
            if (sizeChanged) {
                // releaseBacking also forces a full repaint, which the new, blank bitmap needs.
                releaseBacking();
                backing = Bitmap.createBitmap(backingW, backingH, Bitmap.Config.ARGB_8888);
            }
            if (backingDirty) {
                // Repaints only when something was marked dirty; otherwise the cached pixels are
                // blitted unchanged.
                updateBacking(w, h, backingW, backingH, density);
            }
            // Blit the backing bitmap over the whole view.
            backingDst.set(0, 0, w, h);
            // Stretches the backing over the view, scaling it up when resolution reduced it.
            canvas.drawBitmap(backing, null, backingDst, backingPaint);
        } else {
            // Switching to direct replay frees any bitmap left from an earlier backing draw.
            releaseBacking();
            // Replay straight into the view inside its own layer.
            int save = canvas.saveLayer(0, 0, w, h, null);
            // The stream is in logical units; scaling by density maps them to the view's pixels.
            canvas.scale(density, density);
            // A new Player per draw, so state and saves never carry over between frames.
            new Player(canvas, w / density, h / density, pictures, pixels).play(ByteBuffer.wrap(ops));
            canvas.restoreToCount(save);
        }
    }

    /** Repaints the backing bitmap. With a bounded pixel clip, only that
     *  region is erased and repainted; otherwise (or when the damage scan
     *  cannot bound it) the whole bitmap is repainted. */
    private void updateBacking(int w, int h, int backingW, int backingH, float density) {
        // Same logical-to-backing factors as patch, so a pending clip lines up with this bitmap.
        float sx = density * ((float) backingW / (float) w);
        float sy = density * ((float) backingH / (float) h);
        CanvasDamage.PixelRect clip = null;
        // Partial repaint needs a full-redraw flag that is off and a snapshot of equal length;
        // otherwise clip stays null and everything is repainted.
        if (!fullRedraw && drawnOps != null && drawnOps.length == ops.length) {
            // A clip computed for another backing size is not used.
            if (pendingClip != null && pendingClipW == backingW && pendingClipH == backingH) {
                // The damage bounded by the last patch.
                clip = pendingClip;
            } else {
                // No usable clip from a patch: derive the damage now.
                CanvasDamage.Result r = CanvasDamage.scan(drawnOps, ops);
                // An unbounded scan leaves clip null and falls through to the full repaint.
                if (r.bounded) {
                    if (r.empty) {
                        // Nothing visible changed: the pixels stay, and only the snapshot and
                        // flags are brought up to date.
                        snapshotDrawnOps(); backingDirty = false; pendingClip = null;
                        return;
                    }
                    clip = CanvasDamage.pixelClip(r, sx, sy, backingW, backingH);
                    if (clip == null) {
                        snapshotDrawnOps(); backingDirty = false; pendingClip = null;
                        return;
                    }
                }
            }
        }
        // The Canvas wraps the existing bitmap, so a clipped replay keeps the pixels outside the
        // clip.
        Canvas bitmapCanvas = new Canvas(backing);
        if (clip != null) {
            // Erase only the dirty rectangle and replay into it; the rest
            // keeps its previous pixels.
            int save = bitmapCanvas.save();
            bitmapCanvas.clipRect(clip.left, clip.top,
                    clip.right, clip.bottom);
            // CLEAR within the clip erases to transparent, so translucent draws do not stack on
            // old pixels.
            bitmapCanvas.drawColor(Color.TRANSPARENT, android.graphics.PorterDuff.Mode.CLEAR);
            // Scaled after clipping: the clip is in backing pixels, the replay in logical units.
            bitmapCanvas.scale(sx, sy);
            // The whole stream is replayed; the clip limits which pixels it can touch.
            new Player(bitmapCanvas, w / density,
                    h / density, pictures, pixels).play(ByteBuffer.wrap(ops));
            bitmapCanvas.restoreToCount(save);
        } else {
            // A full repaint starts from a transparent bitmap.
            backing.eraseColor(Color.TRANSPARENT);
            bitmapCanvas.scale(sx, sy);
            new Player(bitmapCanvas, w / density,
                    h / density, pictures, pixels).play(ByteBuffer.wrap(ops));
        }
        // Records what the backing now shows and clears all pending damage state.
        snapshotDrawnOps();
        backingDirty = false;
        fullRedraw = false;
        pendingClip = null;
    }

    /** Replays one op stream at {@code width x height} logical pixels,
     *  without any images. */
    static void play(Canvas canvas, float width, float height, byte[] stream) {
        // Entry for callers with no view; image ops find no pixel frames and no cache, so they
        // draw nothing.
        new Player(canvas, width, height, null, Collections.emptyMap()).play(ByteBuffer.wrap(stream));
    }

    // --- Accessibility: parts -> virtual descendants -----------------

    @Override
    public AccessibilityNodeProvider getAccessibilityNodeProvider() {
        // With zero parts there are no virtual descendants to expose.
        if (parts.length == 0) return super.getAccessibilityNodeProvider();
        // The shared provider exposes each part as a virtual child; it reads parts on every call,
        // so it follows setOps.
        return provider;
    }

    /**
     * Index of the part under the hover pointer, or -1.
     */
    private int hovered = -1;
    private int focusedPart = -1; // accessibility focus (-1 = none)

    @Override
    public boolean dispatchHoverEvent(MotionEvent event) {
        // Virtual hover only applies when there are parts.
        if (parts.length == 0) return super.dispatchHoverEvent(event);
        // Hover is hit-tested against parts in logical units.
        float density = getResources().getDisplayMetrics().density;
        int hit = -1;
        // A hover exit leaves hit at -1, which sends an exit for the last hovered part.
        if (event.getAction() != MotionEvent.ACTION_HOVER_EXIT) {
            float x = event.getX() / density, y = event.getY() / density;
            // Later parts win where they overlap: for overlapping parts 0 and 2, a point in both
            // hits 2.
            for (int i = parts.length - 1; i >= 0; i--) { // topmost first
                Part p = parts[i];
                if (x >= p.x && y >= p.y && x < p.x + p.w && y < p.y + p.h) { hit = i; break; }
            }
        }
        // Enter for the new part is sent before exit for the old, and only when the hovered part
        // changes.
        if (hit != hovered) {
            if (hit >= 0) sendPartEvent(hit, AccessibilityEvent.TYPE_VIEW_HOVER_ENTER);
            if (hovered >= 0) sendPartEvent(hovered, AccessibilityEvent.TYPE_VIEW_HOVER_EXIT);
            hovered = hit;
        }
        // Consume the hover while it is over a part.
        return hit >= 0 || super.dispatchHoverEvent(event);
    }

    private void sendPartEvent(int virtualId, int type) {
        // The event names this view and the part's virtual id as its source.
        AccessibilityEvent e = AccessibilityEvent.obtain(type);
        e.setPackageName(getContext().getPackageName());
        e.setSource(this, virtualId);
        // Without a parent the event is dropped.
        if (getParent() != null) getParent().requestSendAccessibilityEvent(this, e);
    }

    /** Move a11y focus to the part whose element id matches. */
    void focusPart(String elementID) {
        // Null or empty ids are ignored, and so is an id no part matches.
        if (elementID == null || elementID.isEmpty()) return;
        for (int i = 0; i < parts.length; i++) {
            // Matches by nodeID, the id or else the testID; the first match wins.
            if (elementID.equals(parts[i].nodeID())) {
                focusedPart = i;
                sendPartEvent(i, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
                return;
            }
        }
    }

    private final AccessibilityNodeProvider provider = new AccessibilityNodeProvider() {
        @Override
        public AccessibilityNodeInfo createAccessibilityNodeInfo(int vid) {
            // Builds host and part nodes on request; part bounds use density and the view's screen
            // position at call time.
            float density = getResources().getDisplayMetrics().density;
            if (vid == HOST_VIEW_ID) {
                // The canvas host itself, with every part as a child.
                AccessibilityNodeInfo host = AccessibilityNodeInfo.obtain(CanvasNode.this);
                // The host node gets the view's standard info plus one virtual child per part
                // index.
                onInitializeAccessibilityNodeInfo(host);
                for (int i = 0; i < parts.length; i++)
                    host.addChild(CanvasNode.this, i);
                return host;
            }
            // An index outside parts has no node.
            if (vid < 0 || vid >= parts.length) return null;
            Part p = parts[vid];
            AccessibilityNodeInfo n = AccessibilityNodeInfo.obtain(CanvasNode.this, vid);
            n.setParent(CanvasNode.this);
            n.setPackageName(getContext().getPackageName());
            n.setEnabled(!p.disabled);
            n.setVisibleToUser(true);
            // An empty label gives no content description.
            n.setContentDescription(p.label.isEmpty() ? null : p.label);
            n.setSelected(p.selected);
            // Here the testID takes precedence over the id, the reverse of nodeID.
            String testID = !p.testID.isEmpty() ? p.testID : p.id;
            if (!testID.isEmpty()) n.setViewIdResourceName(testID);
            // Hint text requires API 26.
            if (!p.hint.isEmpty() && Build.VERSION.SDK_INT >= 26) n.setHintText(p.hint);
            // Class name, heading, role and state from the part's role.
            Accessibility.Description d = Accessibility.describe(p.role, false,
                    null, p.checked == 2, p.checked == 3, false, p.busy,
                    p.expanded != 0, p.expanded == 2, 0, p.valueText,
                    spoken);
            // Class name, heading, role and state texts come from describe, fed the part's role,
            // checked, busy and expanded fields and the spoken labels.
            if (d.className != null) n.setClassName(d.className);
            if (d.heading && Build.VERSION.SDK_INT >= 28) n.setHeading(true);
            if (d.roleDescription != null)
                n.getExtras().putCharSequence(
                        "AccessibilityNodeInfo.roleDescription",
                        d.roleDescription);
            // A part with any non-zero checked value is checkable, but reports checked only for 2.
            if (d.checkable || p.checked != 0) {
                n.setCheckable(true);
                n.setChecked(p.checked == 2);
            }
            // Only a part with max > min gets float range info.
            if (p.hasRange())
                n.setRangeInfo(AccessibilityNodeInfo.RangeInfo.obtain(
                        AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_FLOAT,
                        p.min, p.max, p.value));
            if (d.stateDescription != null && Build.VERSION.SDK_INT >= 30)
                n.setStateDescription(d.stateDescription);
            // live 1 and 2 map to polite and assertive; any other value sets no live region.
            if (p.live == 1) n.setLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            else if (p.live == 2) n.setLiveRegion(View.ACCESSIBILITY_LIVE_REGION_ASSERTIVE);
            // Accessibility focus state + actions.
            if (focusedPart == vid) {
                // The node offers to clear focus when it has accessibility focus and to take it
                // otherwise.
                n.setAccessibilityFocused(true);
                n.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLEAR_ACCESSIBILITY_FOCUS);
            } else {
                n.setAccessibilityFocused(false);
                n.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS);
            }
            // Disabled parts expose no click, scroll, progress or dismiss actions.
            if (!p.disabled) {
                // Click is offered for ACTIVATE parts, and for every part when the presser handles
                // clicks.
                if ((p.actions & Part.ACTION_ACTIVATE) != 0 || (!handlesActions && presser != null)) {
                    n.setClickable(true);
                    n.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK);
                }
                // Only the actions the part declares are exposed.
                if ((p.actions & (Part.ACTION_INCREMENT | Part.ACTION_SCROLL)) != 0)
                    n.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD);
                if ((p.actions & (Part.ACTION_DECREMENT | Part.ACTION_SCROLL)) != 0)
                    n.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD);
                // Set-progress needs a range, an increment or decrement bit, and API 24.
                if (p.hasRange() && (p.actions & (Part.ACTION_INCREMENT | Part.ACTION_DECREMENT)) != 0
                        && Build.VERSION.SDK_INT >= 24)
                    n.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS);
                if ((p.actions & Part.ACTION_DISMISS) != 0)
                    n.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_DISMISS);
            }
            // Logical bounds times density, truncated to ints: x 10.6 at density 2 gives 21.
            Rect r = new Rect((int) (p.x * density), (int) (p.y * density),
                    (int) ((p.x + p.w) * density), (int) ((p.y + p.h) * density));
            n.setBoundsInParent(r);
            int[] loc = new int[2];
            getLocationOnScreen(loc);
            // Shifting by the view's screen origin turns the bounds-in-parent rectangle into
            // screen bounds.
            r.offset(loc[0], loc[1]);
            n.setBoundsInScreen(r);
            return n;
        }

        @Override
        public boolean performAction(int vid, int action, Bundle args) {
            // The host id falls through to the view's own action handling.
            if (vid == HOST_VIEW_ID) return performAccessibilityAction(action, args);
            if (vid < 0 || vid >= parts.length) return false;

            // a11y focus moves that don't involve an activation:
            if (action == AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS) {
                // Taking focus needs no listener and works on disabled parts too.
                focusedPart = vid;
                sendPartEvent(vid, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
                return true;
            }
            if (action == AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS) {
                // Clearing is accepted only on the part that holds focus.
                if (focusedPart == vid) {
                    focusedPart = -1;
                    sendPartEvent(vid, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED);
                    return true;
                }
                return false;
            }
            Part part = parts[vid];
            // Disabled parts refuse every action other than focus.
            if (part.disabled) return false;
            // Click goes to the listener for an ACTIVATE part when actions are handled; otherwise
            // it presses the part's centre through the presser.
            if (action == AccessibilityNodeInfo.ACTION_CLICK) {
                if (handlesActions && (part.actions & Part.ACTION_ACTIVATE) != 0 && actionListener != null)
                    return actionListener.onAction(part.nodeID(), "activate", 0, false);
                // Otherwise press the centre of the part on screen.
                if (presser == null) return false;
                float density = getResources().getDisplayMetrics().density;
                int[] loc = new int[2];
                getLocationOnScreen(loc);
                // Centre in screen pixels: a part at x 10, width 20, density 2 and a view at
                // screen x 100 gives 100 + 20 * 2 = 140.
                float sx = loc[0] + (part.x + part.w / 2f) * density;
                float sy = loc[1] + (part.y + part.h / 2f) * density;
                return presser.pressAt(sx, sy);
            }
            // The remaining actions go to the listener, as the part
            // declares them.
            if (!handlesActions || actionListener == null) return false;
            // Scroll forward prefers increment over scroll when a part declares both.
            if (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD) {
                if ((part.actions & Part.ACTION_INCREMENT) != 0)
                    return actionListener.onAction(part.nodeID(), "increment", 0, false);
                if ((part.actions & Part.ACTION_SCROLL) != 0)
                    return actionListener.onAction(part.nodeID(), "scroll", 0, false);
                return false;
            }
            // Scroll backward likewise prefers decrement over scroll.
            if (action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD) {
                if ((part.actions & Part.ACTION_DECREMENT) != 0)
                    return actionListener.onAction(part.nodeID(), "decrement", 0, false);
                if ((part.actions & Part.ACTION_SCROLL) != 0)
                    return actionListener.onAction(part.nodeID(), "scroll", 0, false);
                return false;
            }
            // Dismiss is compared by action id, since it has no legacy ACTION_ constant.
            if (action == AccessibilityNodeInfo.AccessibilityAction.ACTION_DISMISS.getId()) {
                if ((part.actions & Part.ACTION_DISMISS) != 0)
                    return actionListener.onAction(part.nodeID(), "dismiss", 0, false);
                return false;
            }
            if (Build.VERSION.SDK_INT >= 24
                    && action == AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS.getId()
                    && args != null && args.containsKey(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE)) {
                // A missing value defaults to the current value, which matches neither direction
                // and returns false.
                float v = args.getFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE, part.value);
                // The direction decides increment or decrement; the
                // requested value rides along.
                if (v > part.value && (part.actions & Part.ACTION_INCREMENT) != 0)
                    return actionListener.onAction(part.nodeID(), "increment", v, true);
                if (v < part.value && (part.actions & Part.ACTION_DECREMENT) != 0)
                    return actionListener.onAction(part.nodeID(), "decrement", v, true);
                return false;
            }
            // Any other action is refused.
            return false;
        }
    };

    // --- Display list replay -----------------------------------------

    // Composite operation indices as they appear in the op stream.
    private static final int SOURCE_OVER = 0;
    /**
     * These indices are the composite byte read by op 31; Player maps them to blend or Porter-Duff
     * modes.
     */
    private static final int SOURCE_IN = 1;
    private static final int SOURCE_OUT = 2;
    private static final int SOURCE_ATOP = 3;
    private static final int DESTINATION_OVER = 4;
    private static final int DESTINATION_IN = 5;
    private static final int DESTINATION_OUT = 6;
    private static final int DESTINATION_ATOP = 7;
    private static final int LIGHTER = 8;
    private static final int COPY = 9;
    private static final int XOR = 10;
    private static final int MULTIPLY = 11;

    // A gradient as decoded from the op stream.
    private static final class Gradient {
        /**
         * kind, the two centres and radii, the sweep angle, the stop arrays and the spread come
         * straight from the stream.
         */
        int kind; // 0 linear, 1 radial, 2 sweep
        float x1, y1, r1, x2, y2, r2, angle;
        /**
         * Affine terms in a,b,c,d,e,f order, the same layout matrix() reads.
         */
        final float[] m = new float[6]; // extra affine transform; all zero means none
        int spread; // 0 pad, 1 reflect, 2 repeat
        float[] offsets;
        int[] colors;

        /**
         * Reads a kind byte, seven floats, six matrix floats, a spread byte, a stop count, then
         * per stop a float offset and an int color. All stops are consumed before any early
         * return, so the cursor always ends past the record.
         */
        static Gradient read(ByteBuffer b) {
            Gradient g = new Gradient();
            g.kind = b.get();
            g.x1 = b.getFloat(); g.y1 = b.getFloat(); g.r1 = b.getFloat();
            g.x2 = b.getFloat(); g.y2 = b.getFloat(); g.r2 = b.getFloat();
            g.angle = b.getFloat();
            for (int i = 0; i < 6; i++) g.m[i] = b.getFloat();
            g.spread = b.get();
            int n = b.getInt();
            // The arrays hold at least two entries, since the Android gradient constructors need
            // two colors.
            g.offsets = new float[Math.max(n, 2)];
            g.colors = new int[Math.max(n, 2)];
            for (int i = 0; i < n; i++) {
                g.offsets[i] = b.getFloat();
                g.colors[i] = Text.argb(b.getInt());
            }
            // The caller keeps its previous gradient when null comes back.
            if (n == 0) return null; // a gradient with no stops is ignored
            // A single stop becomes a solid run from its offset to 1 in one color.
            if (n == 1) {
                g.offsets[1] = 1f;
                g.colors[1] = g.colors[0];
            }
            return g;
        }

        Shader shader(Matrix toSpace) {
            // spread 1 mirrors, 2 repeats, and any other value clamps.
            Shader.TileMode tile = spread == 1 ? Shader.TileMode.MIRROR
                    : spread == 2 ? Shader.TileMode.REPEAT : Shader.TileMode.CLAMP;
            Shader s;
            try {
                // The sweep uses only x1, y1 and the stops; it takes no tile mode.
                if (kind == 2)
                    s = new SweepGradient(x1, y1, colors, offsets);
                else if (kind == 0)
                    s = new LinearGradient(x1, y1, x2, y2, colors, offsets, tile);
                else if (Build.VERSION.SDK_INT >= 31) {
                    // Native two-point conical gradient.
                    long[] packed = new long[colors.length];
                    for (int i = 0; i < packed.length; i++) {
                        packed[i] = Color.pack(colors[i]);
                    }
                    // From API 31 the two-circle gradient is native; the start radius is floored
                    // at 0.
                    s = new RadialGradient(x1, y1, Math.max(r1, 0f), x2, y2, r2,
                            packed, offsets, tile);
                } else {
                    // Without a two-point conical shader, paint a radial
                    // gradient on the outer circle with the stops rescaled
                    // into [r1 / r2, 1].
                    if (r2 <= 0f) return null;
                    // For example, r1 10 and r2 40 give t0 0.25, so stops at 0 and 1 move to 0.25
                    // and 1.
                    float t0 = Math.max(0f, Math.min(r1 / r2, 1f));
                    float[] offs = new float[offsets.length];
                    for (int i = 0; i < offs.length; i++)
                        offs[i] = t0 + offsets[i] * (1f - t0);
                    s = new RadialGradient(x2, y2, r2, colors, offs, tile);
                }
            } catch (IllegalArgumentException bad) {
                // A gradient the constructors reject paints nothing.
                return null; // degenerate geometry: paint nothing
            }
            // Starts from the caller's transform: the CTM for device-space fills, the identity
            // when the canvas is already under the CTM.
            Matrix local = new Matrix(toSpace);
            boolean identity = true;
            // All six terms zero counts as no extra transform.
            for (float f : m) identity &= f == 0f;
            if (!identity) {
                Matrix sub = new Matrix();
                // The six terms become Android's row-major 3x3, applied inside toSpace.
                sub.setValues(new float[]{m[0], m[2], m[4],
                        m[1], m[3], m[5], 0f, 0f, 1f});
                local.preConcat(sub);
            }
            if (kind == 2)
                // The sweep's start angle rotates it about its centre.
                local.preRotate((float) Math.toDegrees(angle), x1, y1);
            s.setLocalMatrix(local);
            return s;
        }
    }

    /**
     * The drawing state that op 1 saves and op 2 restores.
     */
    private static final class State {
        final Matrix ctm = new Matrix();
        /**
         * Colors are ARGB; the default fill and stroke are opaque black.
         */
        int fill = 0xFF000000, stroke = 0xFF000000;
        float lineWidth = 1f, alpha = 1f, miter = 10f, dashOffset = 0f;
        float[] dash;
        Paint.Cap cap = Paint.Cap.BUTT;
        Paint.Join join = Paint.Join.MITER;
        Gradient fillGradient, strokeGradient;
        /**
         * Index into the composite constants; 0 is source-over.
         */
        int composite; // SOURCE_OVER by default
        /**
         * A shadow is applied only when this has alpha and some offset or blur is set.
         */
        int shadowColor; // transparent leaves shadows off
        float shadowX, shadowY, shadowBlur;

        /**
         * dash and the gradients are shared by reference; the ops only ever replace them, never
         * mutate them, so a restored state is unaffected.
         */
        State copy() {
            State c = new State();
            // The matrix is copied by value, so later transforms do not leak into the saved state.
            c.ctm.set(ctm);
            c.fill = fill;
            c.stroke = stroke;
            c.lineWidth = lineWidth;
            c.alpha = alpha;
            c.miter = miter;
            c.dash = dash;
            c.dashOffset = dashOffset;
            c.cap = cap;
            c.join = join;
            c.fillGradient = fillGradient;
            c.strokeGradient = strokeGradient;
            c.composite = composite;
            c.shadowColor = shadowColor;
            c.shadowX = shadowX;
            c.shadowY = shadowY;
            c.shadowBlur = shadowBlur;
            return c;
        }
    }

    // Composite modes for API < 29, indexed by composite; higher indices
    // fall back to source-over there.
    private static final PorterDuff.Mode[] PORTER_DUFF = {
            PorterDuff.Mode.SRC_OVER, PorterDuff.Mode.SRC_IN,
            PorterDuff.Mode.SRC_OUT, PorterDuff.Mode.SRC_ATOP,
            PorterDuff.Mode.DST_OVER, PorterDuff.Mode.DST_IN,
            PorterDuff.Mode.DST_OUT, PorterDuff.Mode.DST_ATOP,
            PorterDuff.Mode.ADD, PorterDuff.Mode.SRC,
            PorterDuff.Mode.XOR, PorterDuff.Mode.MULTIPLY,
            PorterDuff.Mode.SCREEN, PorterDuff.Mode.OVERLAY,
            PorterDuff.Mode.DARKEN, PorterDuff.Mode.LIGHTEN};

    /**
     * Interprets one op stream against one canvas. Paths are built in device space through the
     * CTM, while stroke, text and image draws concatenate the CTM onto the canvas instead.
     */
    private static final class Player {
        private final Canvas canvas;
        private final float width, height;
        /**
         * One Paint reused by every draw; paintWith and the image methods reset it first.
         */
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Saved states, pushed alongside every canvas.save from op 1.
         */
        private final ArrayDeque<State> saved = new ArrayDeque<>();
        // Scratch for mapping points through the CTM.
        private final float[] pt = new float[6];
        /**
         * The current path, in device coordinates.
         */
        private Path path = new Path();
        /**
         * Whether the path has a current point; lines and curves start a subpath with moveTo when
         * it is false.
         */
        private boolean has;
        /**
         * Current and subpath start points in device space, kept by moveTo, lineTo, cubic and
         * close.
         */
        private float curX, curY, startX, startY;
        private State state = new State();
        private final CanvasImages<Picture> pictures;
        private final Map<String, Picture> pixels;

        /**
         * width and height are stored for the replay.
         */
        Player(Canvas canvas, float width, float height, CanvasImages<Picture> pictures, Map<String, Picture> pixels) {
            this.pictures = pictures;
            this.pixels = pixels;
            this.canvas = canvas;
            this.width = width;
            this.height = height;
        }

        /**
         * Reads an opcode byte, then that op's operands, until the buffer is exhausted or an
         * unknown opcode stops playback.
         */
        void play(ByteBuffer ops) {
            while (ops.hasRemaining()) {
                switch (ops.get()) {
                    // The canvas save keeps the clip in step with the state stack.
                    case 1 -> { canvas.save(); saved.push(state.copy()); }
                    case 2 -> {
                        // A restore without a matching save is ignored and leaves the canvas and
                        // state as they are.
                        if (saved.isEmpty()) break;
                        canvas.restore();
                        state = saved.pop();
                    }
                    // Transforms pre-multiply, so they apply to points drawn after them, in the
                    // current coordinate frame.
                    case 3 -> state.ctm.preTranslate(ops.getFloat(), ops.getFloat());
                    case 4 -> state.ctm.preScale(ops.getFloat(), ops.getFloat());
                    // The rotation operand is in radians.
                    case 5 -> state.ctm.preRotate((float) Math.toDegrees(ops.getFloat()));
                    // A new path also loses its current point.
                    case 6 -> { path = new Path(); has = false; }
                    case 7 -> moveTo(ops.getFloat(), ops.getFloat());
                    case 8 -> lineTo(ops.getFloat(), ops.getFloat());
                    case 9 -> { // quadratic curve
                        float x1 = ops.getFloat(), y1 = ops.getFloat();
                        float x2 = ops.getFloat(), y2 = ops.getFloat();
                        // A curve without a current point first moves to its control point.
                        if (!has) moveTo(x1, y1);
                        // Maps the control and end points through the CTM before appending.
                        map(x1, y1, x2, y2);
                        path.quadTo(pt[0], pt[1], pt[2], pt[3]);
                        curX = pt[2]; curY = pt[3];
                    }
                    case 10 -> {
                        float x1 = ops.getFloat(), y1 = ops.getFloat();
                        float x2 = ops.getFloat(), y2 = ops.getFloat();
                        float x3 = ops.getFloat(), y3 = ops.getFloat();
                        if (!has) moveTo(x1, y1);
                        cubic(x1, y1, x2, y2, x3, y3);
                    }
                    // Operands are centre x and y, radius, start and end angles in radians, and a
                    // counter-clockwise byte.
                    case 11 -> arc(ops.getFloat(), ops.getFloat(),
                            ops.getFloat(), ops.getFloat(), ops.getFloat(),
                            ops.get() != 0);
                    case 12 -> { // rect(x, y, w, h)
                        float rx = ops.getFloat(), ry = ops.getFloat();
                        float rw = ops.getFloat(), rh = ops.getFloat();
                        // Four sides then a close; the closing moveTo leaves the current point at
                        // the rectangle's origin for the next segment.
                        moveTo(rx, ry); lineTo(rx + rw, ry);
                        lineTo(rx + rw, ry + rh); lineTo(rx, ry + rh);
                        close(); moveTo(rx, ry);
                    }
                    case 13 -> { // rounded rect, r clamped to half each side
                        float rx = ops.getFloat(), ry = ops.getFloat();
                        float rw = ops.getFloat(), rh = ops.getFloat();
                        // The radius is clamped to half the shorter side: width 40, height 20 and
                        // radius 15 give 10. A negative radius gives 0.
                        float r = Math.max(0f, Math.min(ops.getFloat(),
                                Math.min(Math.abs(rw), Math.abs(rh)) / 2f));
                        final double q = Math.PI / 2.0;
                        // The corners run clockwise from the top right, each a quarter-turn arc.
                        moveTo(rx + r, ry);
                        lineTo(rx + rw - r, ry);
                        ellipseArc(rx + rw - r, ry + r, r, r, -q, q);
                        lineTo(rx + rw, ry + rh - r);
                        ellipseArc(rx + rw - r, ry + rh - r, r, r, 0, q);
                        lineTo(rx + r, ry + rh);
                        ellipseArc(rx + r, ry + rh - r, r, r, q, q);
                        lineTo(rx, ry + r);
                        ellipseArc(rx + r, ry + r, r, r, Math.PI, q);
                        close();
                    }
                    case 14 -> { // ellipse(cx, cy, rx, ry)
                        float cx = ops.getFloat(), cy = ops.getFloat();
                        float rxr = ops.getFloat(), ryr = ops.getFloat();
                        // The ellipse starts at its rightmost point, angle 0, so the arc continues
                        // from there.
                        moveTo(cx + rxr, cy);
                        ellipseArc(cx, cy, rxr, ryr, 0, 2.0 * Math.PI);
                        close();
                    }
                    case 15 -> close();
                    // The fill rule byte chooses even-odd when non-zero and winding otherwise.
                    case 16 -> { path.setFillType(ops.get() != 0
                            ? Path.FillType.EVEN_ODD : Path.FillType.WINDING);
                            fill(); }
                    case 17 -> stroke();
                    // The clip path is already in device space and the canvas is not transformed
                    // here, so the clip applies as built and lasts until the matching restore.
                    case 18 -> { path.setFillType(ops.get() != 0
                            ? Path.FillType.EVEN_ODD : Path.FillType.WINDING);
                            canvas.clipPath(path); }
                    // Setting a solid color drops any fill gradient.
                    case 19 -> { state.fill = Text.argb(ops.getInt()); state.fillGradient = null; }
                    case 20 -> { state.stroke = Text.argb(ops.getInt()); state.strokeGradient = null; }
                    case 21 -> state.lineWidth = ops.getFloat();
                    case 22 -> { byte c = ops.get(); state.cap = c == 1
                            ? Paint.Cap.ROUND : c == 2 ? Paint.Cap.SQUARE : Paint.Cap.BUTT; }
                    case 23 -> { byte j = ops.get(); state.join = j == 1
                            ? Paint.Join.ROUND : j == 2 ? Paint.Join.BEVEL : Paint.Join.MITER; }
                    // Global alpha is clamped to 0..1.
                    case 24 -> state.alpha = Math.max(0f, Math.min(1f, ops.getFloat()));
                    case 25 -> text(ops, false);
                    // Clears under the CTM regardless of alpha, composite or the current path.
                    case 26 -> { // clear_rect: clear the rectangle under the CTM
                        float x = ops.getFloat(), y = ops.getFloat();
                        float cw = ops.getFloat(), ch = ops.getFloat();
                        canvas.save();
                        canvas.concat(state.ctm);
                        canvas.clipRect(x, y, x + cw, y + ch);
                        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                        canvas.restore();
                    }
                    // A gradient with no stops leaves the previous fill gradient.
                    case 27 -> { Gradient g = Gradient.read(ops); if (g != null) state.fillGradient = g; }
                    case 28 -> { Gradient g = Gradient.read(ops); if (g != null) state.strokeGradient = g; }
                    // Op 29 composes onto the CTM; op 30 replaces it outright.
                    case 29 -> state.ctm.preConcat(matrix(ops)); // transform: compose
                    case 30 -> state.ctm.set(matrix(ops)); // set_transform: replace
                    // The raw byte; indices with no mapping fall back to source-over.
                    case 31 -> state.composite = ops.get();
                    case 32 -> {
                        int n = ops.getInt();
                        float[] pattern = new float[n % 2 == 0 ? n : n * 2];
                        for (int i = 0; i < n; i++) pattern[i] = ops.getFloat();
                        // An odd-length pattern is repeated once to make it even.
                        if (n % 2 != 0) System.arraycopy(pattern, 0, pattern, n, n);
                        boolean any = false;
                        // A dash needs at least two entries and one positive interval; otherwise
                        // dashing is turned off.
                        for (float v : pattern) any |= v > 0f;
                        // Patterns too short or without a positive
                        // interval disable dashing.
                        state.dash = (pattern.length < 2 || !any) ? null : pattern;
                    }
                    case 33 -> state.dashOffset = ops.getFloat();
                    case 34 -> state.miter = ops.getFloat();
                    case 35 -> { // set_shadow: colour, offset, blur
                        state.shadowColor = Text.argb(ops.getInt());
                        state.shadowX = ops.getFloat();
                        state.shadowY = ops.getFloat();
                        // A negative blur is treated as none.
                        state.shadowBlur = Math.max(0f, ops.getFloat());
                    }
                    case 36 -> text(ops, true);
                    case 37 -> image(ops);
                    // Textured triangle mesh.
                    case 40 -> vertices(ops);
                    // Sprite atlas: many instances from one source image.
                    case 41 -> atlas(ops);
                    // Playback stops at an unknown byte, since its operand length is not known.
                    default -> { return; } // unknown byte: stop playback
                }
            }
        }

        // a,b,c,d,e,f affine -> Android's row-major 3x3.
        private static Matrix matrix(ByteBuffer buffer) {
            // Six floats a..f, an affine in canvas order.
            float a = buffer.getFloat(), b = buffer.getFloat(), c = buffer.getFloat();
            float d = buffer.getFloat(), e = buffer.getFloat(), f = buffer.getFloat();
            Matrix m = new Matrix();
            // Android stores rows, so a,c,e sit on the first row and b,d,f on the second.
            m.setValues(new float[]{a, c, e, b, d, f, 0, 0, 1});
            return m;
        }

        // Apply the CTM to the raw points; paths are built in device space.
        private void map(float... pts) {
            // Copies into the six-float scratch; at most three points fit.
            System.arraycopy(pts, 0, pt, 0, pts.length);
            state.ctm.mapPoints(pt, 0, pt, 0, pts.length / 2);
        }

        /**
         * Starts a subpath; close later returns to this point.
         */
        private void moveTo(float x, float y) {
            map(x, y);
            path.moveTo(pt[0], pt[1]);
            startX = curX = pt[0]; startY = curY = pt[1]; has = true;
        }

        private void lineTo(float x, float y) {
            // A line without a current point becomes a moveTo.
            if (!has) { moveTo(x, y); return; }
            map(x, y);
            path.lineTo(pt[0], pt[1]);
            curX = pt[0]; curY = pt[1];
        }

        private void cubic(float x1, float y1, float x2, float y2,
                           float x3, float y3) {
            // Maps all three points at once through the CTM.
            map(x1, y1, x2, y2, x3, y3);
            path.cubicTo(pt[0], pt[1], pt[2], pt[3], pt[4], pt[5]);
            curX = pt[4]; curY = pt[5];
        }

        private void close() {
            // Closing an empty path does nothing.
            if (!has) return;
            path.close();
            curX = startX; curY = startY;
        }

        // Elliptical arc as cubic segments of at most a quarter turn each,
        // continuing from the current point.
        private void ellipseArc(double cx, double cy, double rx, double ry,
                                double start, double sweep) {
            // Splits the sweep into quarter turns or less: a full turn gives 4 segments and
            // exactly π/2 gives 1, since the small epsilon keeps rounding from adding one.
            int segments = Math.max((int) Math.ceil(
                    Math.abs(sweep) / (Math.PI / 2.0) - 1e-6), 1);
            double step = sweep / segments;
            // Control-point distance per unit radius; a quarter turn gives about 0.5523.
            double k = 4.0 / 3.0 * Math.tan(step / 4.0); // kappa
            double a = start;
            for (int i = 0; i < segments; i++) {
                double sa = Math.sin(a), ca = Math.cos(a);
                double sb = Math.sin(a + step), cb = Math.cos(a + step);
                // Control points lie along the tangents at each segment's ends, scaled per axis by
                // rx and ry.
                cubic((float) (cx + rx * (ca - k * sa)), (float) (cy + ry * (sa + k * ca)),
                        (float) (cx + rx * (cb + k * sb)), (float) (cy + ry * (sb - k * cb)),
                        (float) (cx + rx * cb), (float) (cy + ry * sb));
                a += step;
            }
        }

        // Circular arc: connect a line to the start point, then sweep in
        // the given direction; a span of a full turn or more draws one
        // full circle.
        private void arc(float cx, float cy, float radius,
                         float start, float end, boolean ccw) {
            // Negative radii draw as 0.
            float r = Math.max(radius, 0f);
            // For example, start 0 and end -π/2 clockwise gives span -π/2, which wraps to a sweep
            // of 3π/2; counter-clockwise the same angles give -π/2.
            double span = ccw ? (double) (start - end)
                    : end - start;
            double full = 2.0 * Math.PI;
            // A span of 2π or more is one full circle; smaller spans wrap into [0, 2π).
            double sweep = span >= full ? full : ((span % full) + full) % full;
            if (ccw) sweep = -sweep;
            float sx = (float) (cx + r * Math.cos(start));
            float sy = (float) (cy + r * Math.sin(start));
            // Joins the previous path to the arc's start point with a line, or starts a new
            // subpath there.
            if (has) lineTo(sx, sy); else moveTo(sx, sy);
            // A zero sweep adds only the line to the start point.
            if (sweep != 0.0) ellipseArc(cx, cy, r, r, start, sweep);
        }

        // Sets the shared paint to a solid color or gradient; returns false
        // when a gradient has no shader (nothing to paint with).
        private boolean paintWith(int color, Gradient gradient, Matrix toSpace) {
            // Resetting also clears the shadow layer and blend mode left by the previous draw.
            paint.reset();
            paint.setAntiAlias(true);
            if (gradient != null) {
                Shader shader = gradient.shader(toSpace);
                if (shader == null) return false;
                // The shader is painted at full color, scaled only by global alpha.
                paint.setColor(fade(0xFF000000)); // opaque, so shader colors pass through
                paint.setShader(shader);
            } else {
                paint.setColor(fade(color));
            }
            return true;
        }

        // Runs a draw call with the current shadow and composite mode
        // applied. With local set, the canvas is already under the CTM, so
        // the shadow offset and blur are mapped back through its inverse.
        private void draw(Runnable op, boolean local) {
            // Applies the shadow to the shared paint only when it would be visible.
            if (Color.alpha(state.shadowColor) != 0
                    && (state.shadowX != 0f || state.shadowY != 0f
                            || state.shadowBlur != 0f)) {
                float dx = state.shadowX, dy = state.shadowY, blur = state.shadowBlur;
                if (local) {
                    Matrix inverse = new Matrix();
                    // A non-invertible CTM leaves the offsets and blur unmapped.
                    if (state.ctm.invert(inverse)) {
                        float[] v = {dx, dy};
                        inverse.mapVectors(v);
                        dx = v[0];
                        dy = v[1];
                        blur = inverse.mapRadius(blur);
                    }
                }
                // Blur amount to a shadow-layer radius.
                float radius = Math.max((blur / 2f - 0.5f) / 0.57735f, 0.01f);
                paint.setShadowLayer(radius, dx, dy, state.shadowColor);
            }
            int composite = state.composite;
            // Source-over draws straight onto the canvas with no layer.
            if (composite == SOURCE_OVER) {
                op.run();
                return;
            }
            Paint layer = new Paint();
            if (Build.VERSION.SDK_INT >= 29) {
                layer.setBlendMode(blendMode(composite));
            } else if (composite < PORTER_DUFF.length) {
                layer.setXfermode(new PorterDuffXfermode(PORTER_DUFF[composite]));
            }
            // These modes also change the destination outside the source,
            // so the draw is composited as a separate layer.
            if (composite == SOURCE_IN || composite == SOURCE_OUT || composite == DESTINATION_IN
                    || composite == DESTINATION_ATOP || composite == COPY) {
                // The draw is isolated in a layer, which is then composited with the layer paint's
                // mode.
                int save = canvas.saveLayer(null, layer);
                op.run();
                canvas.restoreToCount(save);
                return;
            }
            // The remaining modes blend the draw directly onto the canvas.
            if (Build.VERSION.SDK_INT >= 29) {
                paint.setBlendMode(blendMode(composite));
            } else if (composite < PORTER_DUFF.length) {
                paint.setXfermode(new PorterDuffXfermode(PORTER_DUFF[composite]));
            }
            op.run();
        }

        /**
         * Named indices and 12 to 25 map to blend modes; any other value gives source-over. Used
         * from API 29 only.
         */
        private static BlendMode blendMode(int composite) {
            return switch (composite) {
                case SOURCE_IN -> BlendMode.SRC_IN;
                case SOURCE_OUT -> BlendMode.SRC_OUT;
                case SOURCE_ATOP -> BlendMode.SRC_ATOP;
                case DESTINATION_OVER -> BlendMode.DST_OVER;
                case DESTINATION_IN -> BlendMode.DST_IN;
                case DESTINATION_OUT -> BlendMode.DST_OUT;
                case DESTINATION_ATOP -> BlendMode.DST_ATOP;
                case LIGHTER -> BlendMode.PLUS;
                case COPY -> BlendMode.SRC;
                case XOR -> BlendMode.XOR;
                case MULTIPLY -> BlendMode.MULTIPLY;
                case 12 -> BlendMode.SCREEN;
                case 13 -> BlendMode.OVERLAY;
                case 14 -> BlendMode.DARKEN;
                case 15 -> BlendMode.LIGHTEN;
                case 16 -> BlendMode.COLOR_DODGE;
                case 17 -> BlendMode.COLOR_BURN;
                case 18 -> BlendMode.HARD_LIGHT;
                case 19 -> BlendMode.SOFT_LIGHT;
                case 20 -> BlendMode.DIFFERENCE;
                case 21 -> BlendMode.EXCLUSION;
                case 22 -> BlendMode.HUE;
                case 23 -> BlendMode.SATURATION;
                case 24 -> BlendMode.COLOR;
                case 25 -> BlendMode.LUMINOSITY;
                default -> BlendMode.SRC_OVER;
            };
        }

        // Zero global alpha under source-over draws nothing.
        private boolean transparent() {
            // Only zero alpha under source-over counts; other composites can still clear or change
            // pixels.
            return state.composite == SOURCE_OVER && state.alpha <= 0f;
        }

        // Whether a draw with this color or gradient would leave no
        // visible trace: only under source-over, without a live shadow,
        // and with fully transparent colors.
        private boolean unseen(int color, Gradient gradient) {
            // Checked before building paints, so invisible draws cost nothing.
            if (transparent()) return true;
            if (state.composite != SOURCE_OVER) return false;
            if (Color.alpha(state.shadowColor) != 0
                    && (state.shadowX != 0f || state.shadowY != 0f
                            || state.shadowBlur != 0f)) return false;
            // A gradient is unseen only when every stop color is fully transparent.
            if (gradient == null) return Color.alpha(color) == 0;
            for (int c : gradient.colors) {
                if (Color.alpha(c) != 0) return false;
            }
            return true;
        }

        /**
         * The fill gradient uses the CTM as its local matrix, since the path is already in device
         * space.
         */
        private void fill() {
            if (unseen(state.fill, state.fillGradient)) return;
            if (!paintWith(state.fill, state.fillGradient, state.ctm)) return;
            paint.setStyle(Paint.Style.FILL);
            // Not local: the shadow offset and blur stay in device units.
            draw(() -> canvas.drawPath(path, paint), false);
        }

        // The device-space path is mapped back through the inverse CTM and
        // drawn under the CTM, so line width, dashes and gradient follow
        // the transform.
        private void stroke() {
            // Skips the stroke when it would leave no visible trace.
            if (unseen(state.stroke, state.strokeGradient)) return;
            Matrix inverse = new Matrix();
            // A non-invertible CTM cannot map the path back, so nothing is stroked.
            if (!state.ctm.invert(inverse)) return; // degenerate CTM: nothing visible
            // Identity gradient matrix, because the canvas is concatenated with the CTM below.
            if (!paintWith(state.stroke, state.strokeGradient, new Matrix())) return;
            strokeStyle();
            Path device = new Path();
            // Maps the device-space path back to user space, so the stroke width and dashes scale
            // with the CTM.
            path.transform(inverse, device);
            canvas.save();
            canvas.concat(state.ctm);
            draw(() -> canvas.drawPath(device, paint), true);
            canvas.restore();
        }

        private void strokeStyle() {
            paint.setStyle(Paint.Style.STROKE);
            // Width, cap, join, miter and dash come from the state and are interpreted in user
            // space.
            paint.setStrokeWidth(state.lineWidth);
            paint.setStrokeCap(state.cap);
            paint.setStrokeJoin(state.join);
            paint.setStrokeMiter(state.miter);
            // Without a dash the paint has no path effect, since paintWith reset it.
            if (state.dash != null)
                paint.setPathEffect(new DashPathEffect(state.dash, state.dashOffset));
        }

        /**
         * Reads a text record: content, x, y, family, size, an unsigned short weight, a flag byte,
         * a feature byte, then optional variation and feature strings. The whole record is read
         * before any early return, so the cursor stays aligned.
         */
        private void text(ByteBuffer b, boolean stroking) {
            String content = string(b);
            float x = b.getFloat(), y = b.getFloat();
            String family = string(b);
            float size = b.getFloat();
            int weight = b.getShort() & 0xFFFF;
            // Bit 1 italic, bit 2 variation string follows, bit 4 explicit feature string follows.
            int flags = b.get() & 0xFF;
            boolean italic = (flags & 1) != 0;
            boolean hasVariations = (flags & 2) != 0;
            boolean hasFeatures = (flags & 4) != 0;
            // Read every time; used only when no explicit feature string is present.
            int featureFlags = b.get() & 0xFF;
            String variations = hasVariations ? string(b) : null;
            if (variations != null && variations.isEmpty()) variations = null;
            // An empty feature or variation string means none.
            String features = hasFeatures ? string(b) : Text.features(featureFlags);
            if (features != null && features.isEmpty()) features = null;
            // Skip invisible text once the record has been read.
            if (unseen(
                    stroking ? state.stroke : state.fill,
                    stroking ? state.strokeGradient : state.fillGradient))
                return;
            // Stroked text uses the stroke state and fill text the fill state, both with an
            // identity gradient matrix.
            if (stroking) {
                if (!paintWith(state.stroke, state.strokeGradient, new Matrix())) return;
                strokeStyle();
            } else {
                if (!paintWith(state.fill, state.fillGradient, new Matrix())) return;
                paint.setStyle(Paint.Style.FILL);
            }
            // The typeface is resolved by Text from the family, weight, italic flag and
            // variations.
            paint.setTypeface(Text.typeface(family, weight, italic, variations));
            paint.setTextSize(size);
            // Linear and subpixel flags keep glyph positioning smooth under scaling transforms.
            paint.setFlags(paint.getFlags()
                    | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
            paint.setFontFeatureSettings(features);
            // Variation settings require API 26.
            if (Build.VERSION.SDK_INT >= 26)
                paint.setFontVariationSettings(variations);
            // Glyphs are drawn under the CTM.
            canvas.save();
            canvas.concat(state.ctm);
            // Drawn under the CTM at user-space x and y, so the shadow goes through its inverse.
            draw(() -> canvas.drawText(content, x, y, paint), true);
            canvas.restore();
        }

        /**
         * Reads a reference, one float, destination and source rectangles, a flag byte and an
         * optional tint int, then draws from pixels or the cache.
         */
        private void image(ByteBuffer b) {
            String ref = string(b);
            b.getFloat(); // unused field
            float dx = b.getFloat(), dy = b.getFloat(), dw = b.getFloat(), dh = b.getFloat();
            float sx = b.getFloat(), sy = b.getFloat(), sw = b.getFloat(), sh = b.getFloat();
            byte flags = b.get();
            // Bit 1 samples nearest-neighbour and bit 2 means a tint int follows.
            boolean nearest = (flags & 1) != 0;
            boolean hasTint = (flags & 2) != 0;
            int tintARGB = hasTint ? Text.argb(b.getInt()) : 0;
            // Returns only after the record is fully read, so the cursor stays aligned.
            if (transparent()) return;
            // Named pixel frames take precedence over loaded images.
            if (pixels.containsKey(ref)) {
                Picture image = pixels.get(ref);
                // A null pixel frame draws nothing and does not fall back to the cache.
                if (image != null)
                    image(image, dx, dy, dw, dh, sx, sy, sw, sh, nearest, hasTint, tintARGB);
                return;
            }
            if (pictures == null || ref.isEmpty()) return;
            // The lease is closed once the draw returns.
            try (CanvasImages.Lease image = pictures.acquire(ref)) {
                if (image != null)
                    image((Picture) image.value, dx, dy, dw, dh, sx, sy, sw, sh, nearest, hasTint, tintARGB);
            }
        }

        // Paints a resolved picture into the destination rect; an empty
        // destination size uses the picture's natural size and an empty
        // source size the whole bitmap.
        private void image(
                Picture image,
                float dx,
                float dy,
                float dw,
                float dh,
                float sx,
                float sy,
                float sw,
                float sh,
                boolean nearest,
                boolean hasTint,
                int tintARGB) {
            // Zero width and height use the natural size: a 200x100 bitmap at scale 2 draws at
            // 100x50.
            if (dw == 0 && dh == 0) { dw = image.bitmap.getWidth() / image.scale; dh = image.bitmap.getHeight() / image.scale; }
            // The source rect is in logical units scaled into bitmap pixels: source 10,10 size
            // 20x20 at scale 2 becomes pixels 20..60.
            Rect src = sw == 0 && sh == 0 ? null : new Rect(
                    Math.round(sx * image.scale), Math.round(sy * image.scale),
                    Math.round((sx + sw) * image.scale), Math.round((sy + sh) * image.scale));
            paint.reset();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(!nearest);
            // Global alpha goes on the paint: alpha 0.5 gives 128.
            paint.setAlpha(Math.round(255 * state.alpha));
            // Multiply tint = scale each channel by the tint color.
            if (hasTint) {
                // A multiply tint: tint 0xFF808080 halves the red, green and blue channels and
                // keeps alpha.
                ColorMatrix matrix = new ColorMatrix();
                matrix.setScale(Color.red(tintARGB) / 255f, Color.green(tintARGB) / 255f,
                        Color.blue(tintARGB) / 255f, Color.alpha(tintARGB) / 255f);
                paint.setColorFilter(new ColorMatrixColorFilter(matrix));
            }
            // The destination stays in user space, since the canvas is concatenated with the CTM.
            RectF dst = new RectF(dx, dy, dx + dw, dy + dh);
            canvas.save();
            canvas.concat(state.ctm);
            draw(() -> canvas.drawBitmap(image.bitmap, src, dst, paint), true);
            canvas.restore();
        }

        // Triangle mesh: per vertex a position, uv and ARGB tint.
        private void vertices(ByteBuffer b) {
           // A vertex mesh record: a reference, a nearest byte, a count, then per vertex x, y, u,
           // v and an ARGB int.
           String ref = string(b);
           boolean nearest = b.get() != 0;
           int count = b.getInt();
           // Each vertex record is 20 bytes.
           int end = b.position() + count * (4 * 4 + 4);
           // end is past the count records of 20 bytes; a skipped draw jumps straight to it.
           if (transparent()) { b.position(end); return; }
           if (pixels.containsKey(ref)) {
               Picture image = pixels.get(ref);
               // The mesh is read only when an image is found; the final reposition covers every
               // other case.
               if (image != null) vertices(b, count, image, nearest);
           } else if (pictures != null && !ref.isEmpty()) {
               try (CanvasImages.Lease image = pictures.acquire(ref)) {
                   if (image != null) vertices(b, count, (Picture) image.value, nearest);
               }
           }
           // Repositions even after vertices() read the records, keeping the stream aligned.
           b.position(end); // the cursor always lands past the record
        }

        private void vertices(
                ByteBuffer b,
                int count,
                Picture image,
                boolean nearest) {
           // Arrays are sized by count; pos and uv hold two floats per vertex.
           float[] pos = new float[count * 2];
           float[] uv = new float[count * 2];
           int[] cols = new int[count];
           for (int i = 0; i < count; i++) {
               pos[i * 2] = b.getFloat();
               pos[i * 2 + 1] = b.getFloat();
               // uv is in logical units, scaled into bitmap pixels for the shader.
               uv[i * 2] = b.getFloat() * image.scale;
               uv[i * 2 + 1] = b.getFloat() * image.scale;
               int c = b.getInt();
               // A zero color means no tint and becomes opaque white.
               cols[i] = c == 0 ? 0xFFFFFFFF : Text.argb(c); // 0 == untinted
           }
           // The bitmap is sampled through a shader at the uv coordinates.
           paint.reset();
           paint.setFilterBitmap(!nearest);
           paint.setAlpha(Math.round(255 * state.alpha));
           // Clamp tiling stretches edge pixels for uv outside the bitmap.
           paint.setShader(new BitmapShader(image.bitmap,
                   Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
           canvas.save();
           canvas.concat(state.ctm);
           // vertexCount is the number of floats in pos, twice the vertex count.
           draw(() -> canvas.drawVertices(Canvas.VertexMode.TRIANGLES,
                   pos.length, pos, 0, uv, 0, cols, 0, null, 0, 0, paint), true);
           canvas.restore();
        }

        // draw_atlas: draws every instance from one resolved image.
        private void atlas(ByteBuffer b) {
           // An atlas record: a reference, a nearest byte, a count, then count instances of 36
           // bytes.
           String ref = string(b);
           boolean nearest = b.get() != 0;
           int count = b.getInt();
           // 36-byte instances: source rect, two transform terms, destination, alpha.
           ByteBuffer sprites = b.slice();
           // The slice starts at the instances with its own cursor; the main cursor jumps past
           // them before any early return.
           b.position(b.position() + count * 36);
           // Zero instances or zero global alpha draw nothing.
           if (count == 0 || transparent()) return;
           if (pixels.containsKey(ref)) {
               Picture image = pixels.get(ref);
               // A null pixel frame draws nothing and does not fall back to the cache.
               if (image != null) atlas(image, sprites, count, nearest);
           } else if (pictures != null && !ref.isEmpty()) {
               try (CanvasImages.Lease image = pictures.acquire(ref)) {
                   if (image != null) atlas((Picture) image.value, sprites, count, nearest);
               }
           }
        }

        private void atlas(
                Picture image,
                ByteBuffer sprites,
                int count,
                boolean nearest) {
           canvas.save();
           // Instances are placed under the CTM.
           canvas.concat(state.ctm);
           // A single mesh draw is only exact without a composite mode or shadow.
           boolean sourceOver = state.composite == SOURCE_OVER
                   && Color.alpha(state.shadowColor) == 0;
           // When AtlasMesh does not draw, every instance is drawn separately below.
           if (sourceOver && AtlasMesh.draw(canvas, image, sprites, count, state.alpha, nearest)) {
               canvas.restore();
               return;
           }
           Rect sourceRect = new Rect();
           RectF dst = new RectF();
           paint.reset();
           paint.setAntiAlias(true);
           paint.setFilterBitmap(!nearest);
           // Each instance reads source rect, scale, rotation, destination and its own alpha, in
           // that order.
           for (int i = 0; i < count; i++) {
               float sx = sprites.getFloat(), sy = sprites.getFloat();
               float sw = sprites.getFloat(), sh = sprites.getFloat();
               float scale = sprites.getFloat(), rotation = sprites.getFloat();
               float destinationX = sprites.getFloat(), destinationY = sprites.getFloat();
               // Instance alpha is scaled by global alpha: 0.5 times 0.5 gives 0.25, painted as
               // 64.
               float alpha = sprites.getFloat() * state.alpha;
               sourceRect.set(
                       Math.round(sx * image.scale), Math.round(sy * image.scale),
                       Math.round((sx + sw) * image.scale), Math.round((sy + sh) * image.scale));
               paint.setAlpha(Math.round(255 * alpha));
               // Unrotated and positively scaled instances draw as a scaled rectangle: source
               // 16x16 at scale 2 fills 32x32 at the destination.
               if (rotation == 0f && scale > 0f) {
                   dst.set(destinationX, destinationY, destinationX + sw * scale, destinationY + sh * scale);
                   // With source-over and no shadow, draw() would add nothing, so the bitmap draws
                   // directly.
                   if (sourceOver) canvas.drawBitmap(image.bitmap, sourceRect, dst, paint);
                   else draw(() -> canvas.drawBitmap(image.bitmap, sourceRect, dst, paint), true);
               } else {
                   // Draw through the sprite's own affine transform.
                   dst.set(0, 0, sw, sh);
                   // The two terms fill a rotation-scale matrix [scale, -rotation; rotation,
                   // scale] with the destination as translation; a zero or negative scale also
                   // takes this path.
                   Matrix spriteMatrix = new Matrix();
                   spriteMatrix.setValues(new float[]{
                           scale, -rotation, destinationX, rotation, scale, destinationY, 0, 0, 1});
                   canvas.save();
                   canvas.concat(spriteMatrix);
                   // The CTM temporarily includes the sprite transform so
                   // draw() maps the shadow through both.
                   Matrix saved = new Matrix(state.ctm);
                   // The sprite matrix joins the CTM only during this draw, then the saved CTM is
                   // restored.
                   state.ctm.preConcat(spriteMatrix);
                   draw(() -> canvas.drawBitmap(image.bitmap, sourceRect, dst, paint), true);
                   state.ctm.set(saved);
                   canvas.restore();
               }
           }
           canvas.restore();
        }

        /**
         * Scales a color's alpha by global alpha: alpha 0x80 at 0.5 gives 0x40, with red, green
         * and blue unchanged.
         */
        private int fade(int color) {
            int a = Math.round(Color.alpha(color) * state.alpha);
            return (a << 24) | (color & 0xFFFFFF);
        }

        /**
         * A big-endian int byte count followed by that many UTF-8 bytes.
         */
        private static String string(ByteBuffer b) {
            byte[] bytes = new byte[b.getInt()];
            b.get(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }
}
