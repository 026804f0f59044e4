/*
 * A FrameLayout that draws one StaticLayout at an offset (x, y), optionally limited to its first
 * clipLines lines. Around the text it draws span-driven rounded backgrounds, a selection band,
 * underline and strike-through decorations, an optional decoration shadow and an optional SRC_IN
 * tint. setLayout, select, setTint and onSizeChanged all update state and set backingDirty. onDraw
 * then either draws directly through drawContent or, when rasterScale exceeds 1, renders
 * drawContent into a cached bitmap sized to inkBounds and draws it scaled back down. inkBounds
 * also drives overflow detection, which tells the parent to redraw. Touch handling records the
 * last press so pressedIndex can map it to a UTF-8 byte offset through indexAt.
 */
package dev.oneo.nsgo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.text.Layout;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/** Custom-drawing view showing one measured StaticLayout. */
class TextNode extends FrameLayout {
    /**
     * SRC_IN keeps the destination's alpha and takes the source's color, so a rectangle drawn with
     * it over a layer recolors only pixels already painted there.
     */
    private static final PorterDuffXfermode TINT_MODE = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);

    TextCopy copy = TextCopy.EMPTY;
    private StaticLayout layout;

    /** Per-line draw offsets from Text.drawLines, or null to draw the layout whole. */
    private Text.DrawnLine[] drawnLines;
    /**
     * x and y place the layout's top-left in view-local pixels; clipLines of zero or less means
     * every line is shown.
     */
    private int x, y, clipLines;
    /**
     * Null when setLayout received no shadow or one whose alpha byte is zero.
     */
    private Text.Shadow shadow;
    /**
     * Cached overflowsBox result, refreshed by setLayout and onSizeChanged; setLayout and setTint
     * read it to decide whether the parent must redraw too.
     */
    private boolean overflows;
    /**
     * NaN means no pending press: set on ACTION_DOWN, cleared on ACTION_CANCEL and by
     * pressedIndex, and indexAt returns -1 for a NaN coordinate.
     */
    private float downX = Float.NaN, downY;
    /** Scratch paints and rects reused across draws. */
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF backgroundRect = new RectF();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Rewound and rebuilt for every wavy decoration segment.
     */
    private final Path wave = new Path();

    /** reused destination for inkBounds, shared by overflow tracking, rasterizing and tint drawing. */
    private final RectF ink = new RectF();

    /** tint paint is allocated once; setColor+SRC_IN suffices. */
    private final Paint tintPaint = new Paint();

    int selectable;

    /** Locally drawn selection band. */
    private final Path selection = new Path();
    private final Paint selectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Always at least 1; only values above 1 enable the offscreen backing bitmap.
     */
    private float rasterScale = 1f;
    /**
     * Holds the last drawContent output at raster scale, covering the ink rectangle; recreated
     * whenever the required pixel size changes.
     */
    private Bitmap backing;
    /**
     * Every change to geometry, size, selection or tint sets this, so the next onDraw re-renders
     * the bitmap instead of reusing stale pixels.
     */
    private boolean backingDirty = true;
    private final RectF backingDst = new RectF();
    /**
     * Bitmap filtering smooths the downscale from the larger backing bitmap to view pixels.
     */
    private final Paint backingPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    /** ARGB tint color, 0 = no tint. */
    private int tint;

    TextNode(Context context) {
        super(context);
        // ViewGroups skip onDraw by default; without this call nothing would be painted.
        setWillNotDraw(false);
        // Ink may extend past the view's own edges.
        setClipChildren(false);
        setClipToPadding(false);
    }

    /** Raster multiple for offscreen drawing; 1 = direct draws. */
    float rasterScale() {
        return rasterScale;
    }

    void setRasterScale(float scale) {
        // Values at or below 1, and NaN (the comparison is false for it), become 1; for example
        // 0.5 gives 1 and 2.5 stays 2.5.
        float clamped = scale > 1f ? scale : 1f;

        if (clamped == rasterScale) return;

        rasterScale = clamped;
        backingDirty = true;
        // Returning to direct drawing frees the bitmap; a larger scale keeps it, and onDraw
        // reallocates it if the pixel size no longer matches.
        if (rasterScale <= 1f) releaseBacking();
        invalidate();
    }

    /**
     * Also marks the cache dirty, so a bitmap allocated later is always rendered before it is
     * shown.
     */
    private void releaseBacking() {
        if (backing != null) {
            backing.recycle();
            backing = null;
        }

        backingDirty = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Frees the bitmap's pixel memory while off screen; onDraw allocates a new one when
        // needed.
        releaseBacking();
    }

    void setLayout(StaticLayout layout, int x, int y, int clipLines) {
        setLayout(layout, x, y, clipLines, null);
    }

    /**
     * clipLines, x and y must be set before overflowsBox runs, because it and inkBounds read all
     * of them.
     */
    void setLayout(StaticLayout layout, int x, int y, int clipLines, Text.Shadow shadow) {
        // The old value is kept so the parent also redraws when the node stops overflowing, which
        // erases ink left outside the view's bounds.
        boolean previousOverflow = overflows;

        this.layout = layout;
        // drawLines gets the same clipLines; a null result makes drawContent draw the layout
        // whole.
        drawnLines = Text.drawLines(layout, clipLines);
        this.x = x;
        this.y = y;
        this.clipLines = clipLines;
        /* Fully transparent shadows are ignored. */
        this.shadow = shadow != null && (shadow.color >>> 24) != 0 ? shadow : null;

        overflows = overflowsBox();

        // New geometry invalidates the cached raster.
        backingDirty = true;

        // onDraw draws nothing without a layout, so the bitmap is freed.
        if (layout == null) releaseBacking();

        invalidate();

        // Ink outside this view's bounds lies in the parent's drawing area, so invalidating only
        // this view would leave it stale.
        if ((previousOverflow || overflows) && getParent() instanceof View parent) {
            parent.invalidate();
        }
    }

    // Overflow depends on the view's size, and the cached raster must be redrawn.
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // overflowsBox compares the ink against getWidth and getHeight, so a resize can change the
        // result.
        overflows = overflowsBox();
        backingDirty = true;
    }

    StaticLayout layout() {
        return layout;
    }

    int textX() {
        return x;
    }

    int textY() {
        return y;
    }

    /**
     * A selectionColor of 0 makes drawContent use the theme's highlight color instead.
     */
    void selectable(int mode, int selectionColor) {
        selectable = mode;
        this.selectionColor = selectionColor;
    }

    /**
     * selStart and selEnd are char offsets into the layout's text; the band is drawn only while
     * selEnd > selStart.
     */
    private int selectionColor, selStart, selEnd;

    /** Equal bounds clear the selection. */
    void select(int start, int end) {
        if (start == selStart && end == selEnd) return;

        selStart = start;
        selEnd = end;

        /* The cached raster includes the selection band. */
        backingDirty = true;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();

        if (action == MotionEvent.ACTION_DOWN) {
            // Stored in view coordinates; pressedIndex subtracts the text offset later.
            downX = event.getX();
            downY = event.getY();
        } else if (action == MotionEvent.ACTION_CANCEL) {
            downX = Float.NaN;
        }

        // Passing the event on keeps the view's normal click and long-press handling working.
        return super.onTouchEvent(event);
    }

    /**
     * UTF-8 byte offset of the glyph under the last ACTION_DOWN, or -1. Consumed on read.
     */
    int pressedIndex() {
        // Converts the press into layout-local coordinates, the space indexAt works in.
        float localX = downX - x;
        float localY = downY - y;

        // Cleared before the lookup, so a second call for the same press gets NaN and returns -1.
        downX = Float.NaN;

        return indexAt(layout, clipLines, localX, localY);
    }

    /**
     * Positions outside a line's horizontal extent are rejected rather than clamped, so a press
     * right of a line does not resolve to the line's last character.
     */
    static int indexAt(Layout layout, int clipLines, float x, float y) {
        // Returns the UTF-8 byte offset of the character whose glyph covers (x, y) in layout
        // coordinates, or -1 when there is no layout, no press, or the point misses text.
        if (layout == null || Float.isNaN(x) || Float.isNaN(y)) return -1;
        if (y < 0 || y >= layout.getHeight()) return -1;

        int count = layout.getLineCount();

        if (count <= 0) return -1;

        int line = layout.getLineForVertical((int) y);

        if (line < 0 || line >= count) return -1;
        // Lines hidden by the clip cannot be pressed.
        if (clipLines > 0 && line >= clipLines) return -1;
        // For example, with a line inked from 10 to 110 px, x = 120 returns -1 instead of the last
        // character.
        if (x < layout.getLineLeft(line) || x >= layout.getLineRight(line)) return -1;

        int lineStart = layout.getLineStart(line);
        // Using breakStart keeps a press from ever resolving to the line's terminator characters.
        int lineEnd = breakStart(layout, line);
        // A line that holds only a line break has no pressable character.
        if (lineEnd <= lineStart) return -1;

        CharSequence text = layout.getText();
        // This gives a caret position, which may be the boundary after the tapped glyph rather
        // than the glyph itself.
        int offset = layout.getOffsetForHorizontal(line, x);

        // A caret at or past the break maps to the last real character of the line.
        if (offset >= lineEnd) {
            offset = lineEnd - 1;
        } else if (offset > lineStart) {
            int left = offset - 1;

            // Steps back over a surrogate pair so left points at its high surrogate, the start of
            // the previous code point.
            if (left > lineStart && Character.isLowSurrogate(text.charAt(left))) left--;

            boolean rtl = layout.isRtlCharAt(left);
            float boundary = layout.getPrimaryHorizontal(offset);

            // If the caret lies past x in the text's reading direction, the tap is inside the
            // previous glyph; for example LTR, caret 3 at 30 px, x = 27 gives offset 2.
            if (rtl ? boundary < x : boundary > x) offset = left;
        }

        if (offset < lineStart || offset >= lineEnd) return -1;
        // Landing on a low surrogate moves to its high surrogate, so the result counts bytes up to
        // the start of the whole code point.
        if (offset > lineStart && Character.isLowSurrogate(text.charAt(offset))) offset--;

        // For example, with text 'a', 'é', a surrogate pair, then 'b', the offset of 'b' is 4
        // chars and gives 1 + 2 + 4 = 7 bytes.
        return utf8Length(text, offset);
    }

    /** Offset where the line's trailing line break starts (CRLF counted as one), else the line end. */
    static int breakStart(Layout layout, int line) {
        int start = layout.getLineStart(line);
        int end = layout.getLineEnd(line);

        // An empty line has no break to strip.
        if (end <= start) return end;

        CharSequence text = layout.getText();
        char last = text.charAt(end - 1);

        // The recognized terminators are LF, CR, NEL, LINE SEPARATOR and PARAGRAPH SEPARATOR.
        if (last != '\n' && last != '\r' && last != '\u0085' && last != '\u2028' && last != '\u2029') {
            return end;
        }

        // For example, "ab\r\n" on [0, 4) returns 2, "ab\n" returns 2, and a lone "\n" returns its
        // own start.
        return last == '\n' && end - 1 > start && text.charAt(end - 2) == '\r' ? end - 2 : end - 1;
    }

    /** UTF-8 byte length of the first end chars of text. */
    static int utf8Length(CharSequence text, int end) {
        // Counts per UTF-16 unit: below 0x80 one byte, below 0x800 two, a complete surrogate pair
        // four, and everything else three, including unpaired surrogates. end must not exceed
        // text.length().
        int bytes = 0;

        for (int i = 0; i < end; i++) {
            char c = text.charAt(i);

            if (c < 0x80) {
                bytes += 1;
            } else if (c < 0x800) {
                bytes += 2;
            } else if (Character.isHighSurrogate(c) && i + 1 < end
                    && Character.isLowSurrogate(text.charAt(i + 1))) {
                bytes += 4;
                i++;
            } else {
                bytes += 3;
            }
        }

        return bytes;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With no layout there is nothing to draw and no cache to fill.
        if (layout == null) return;

        if (rasterScale > 1f) {
            // ink includes spans that paint past the box's edges.
            inkBounds(ink);

            // Unions the ink with the view's own box, so the bitmap always covers at least the
            // view; for example ink.left -3.2 gives inkX -4, and ink.right 95 in a 100 px view
            // gives inkRight 100.
            int inkX = Math.min(0, (int) Math.floor(ink.left));
            int inkY = Math.min(0, (int) Math.floor(ink.top));
            int inkRight = Math.max(getWidth(), (int) Math.ceil(ink.right));
            int inkBottom = Math.max(getHeight(), (int) Math.ceil(ink.bottom));
            int inkWidth = inkRight - inkX;
            int inkHeight = inkBottom - inkY;

            // boundedScale caps the backing bitmap's size.
            float scale = RasterScale.boundedScale(inkWidth, inkHeight, rasterScale);

            if (scale > 1f) {
                int backingWidth = RasterScale.scaledPixels(inkWidth, scale);
                int backingHeight = RasterScale.scaledPixels(inkHeight, scale);

                // A new size needs a new bitmap, and a new bitmap always starts dirty.
                if (backing == null || backing.getWidth() != backingWidth
                        || backing.getHeight() != backingHeight) {
                    releaseBacking();
                    backing = Bitmap.createBitmap(backingWidth, backingHeight, Bitmap.Config.ARGB_8888);
                    backingDirty = true;
                }

                if (backingDirty) {
                    // Drawing accumulates, so the previous frame has to be cleared first.
                    backing.eraseColor(Color.TRANSPARENT);

                    Canvas content = new Canvas(backing);

                    // Scales by the real ratio of bitmap pixels to ink size, so whatever rounding
                    // scaledPixels applies is absorbed here.
                    content.scale((float) backingWidth / inkWidth, (float) backingHeight / inkHeight);
                    // Moves the ink's top-left, which may be negative, to the bitmap's origin.
                    content.translate(-inkX, -inkY);

                    // Linear and subpixel text positioning while drawing scaled.
                    drawContent(content, true);

                    backingDirty = false;
                }

                // Draws the bitmap back over the same view-space rectangle it was rendered for,
                // scaling it down.
                backingDst.set(inkX, inkY, inkRight, inkBottom);
                canvas.drawBitmap(backing, null, backingDst, backingPaint);

                return;
            }
        }

        // Direct drawing is used when rasterScale is 1 or when boundedScale declines to scale up.
        drawContent(canvas, false);
    }

    /**
     * Draw order is: optional tint layer, translate and clip, backgrounds, selection, text,
     * decorations, then the tint composite. When scaleRaster is set, the layout's paint flags are
     * changed for this draw only.
     */
    private void drawContent(Canvas canvas, boolean scaleRaster) {
        TextPaint paint = layout.getPaint();
        // The TextPaint belongs to the layout and persists between draws, so its flags are saved
        // here and restored in the finally block.
        int flags = paint.getFlags();

        if (scaleRaster) paint.setFlags(flags | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);

        try {
            // -1 means no layer was saved.
            int tintLayer = -1;

            // saveLayer is costly; untinted nodes must not pay it.
            if (tint != 0) {
                inkBounds(ink);

                // The layer is bounded by the full ink rectangle, so ink outside the view's box is
                // tinted too.
                tintLayer = canvas.saveLayer(ink.left, ink.top, ink.right, ink.bottom, null);
            }

            // A separate save lets the translate and clip be undone before the tint rectangle,
            // which is in view coordinates like ink.
            canvas.save();
            canvas.translate(x, y);

            // Only the first clipLines lines are shown.
            if (clipLines > 0 && layout.getLineCount() > clipLines) {
                // For example, with 5 lines and clipLines 2, the clip height is getLineTop(2), the
                // bottom of the second line.
                canvas.clipRect(0, 0, layout.getWidth(), layout.getLineTop(clipLines));
            }

            // Backgrounds draw beneath the text.
            drawBackgrounds(canvas);

            if (selEnd > selStart) {
                int color = selectionColor;

                if (color == 0) {
                    // Theme highlight color, with a fallback when the theme lacks one.
                    TypedValue value = new TypedValue();
                    // A non-zero resourceId means the attribute refers to a color resource;
                    // otherwise data holds the color value directly.
                    color = !getContext().getTheme().resolveAttribute(android.R.attr.textColorHighlight, value, true)
                            ? 0x6633B5E5
                            : value.resourceId != 0 ? getContext().getColor(value.resourceId) : value.data;
                }

                selectionPaint.setColor(color);

                // Clamp the selection end to the text length.
                layout.getSelectionPath(selStart, Math.min(selEnd, layout.getText().length()), selection);
                canvas.drawPath(selection, selectionPaint);
            }

            // Each drawn line has its own layout and offset, as produced by Text.drawLines.
            if (drawnLines != null) {
                for (Text.DrawnLine drawnLine : drawnLines) {
                    canvas.save();
                    canvas.translate(drawnLine.dx, drawnLine.dy);
                    drawnLine.layout.draw(canvas);
                    canvas.restore();
                }
            } else {
                layout.draw(canvas);
            }

            // Decorations come after the text so underlines and strikes paint over the glyphs.
            drawDecorations(canvas);

            canvas.restore();

            if (tintLayer >= 0) {
                // SRC_IN paints the tint color only where ink was drawn.
                tintPaint.setColor(tint);
                tintPaint.setXfermode(TINT_MODE);
                // After the restore the canvas is back in view coordinates, which matches ink.
                canvas.drawRect(ink, tintPaint);
                canvas.restoreToCount(tintLayer);
            }
        } finally {
            // Restores the flags even if drawing throws.
            if (scaleRaster) paint.setFlags(flags);
        }
    }

    /** No-op when the tint is unchanged. */
    void setTint(int color) {
        // A color of 0 turns the tint off, so drawContent skips the saveLayer.
        if (color == tint) return;

        tint = color;
        // The cached raster has the old tint baked in.
        backingDirty = true;
        invalidate();

        /* An overflowing node also draws outside its bounds, so the parent redraws too. */
        if (overflows && getParent() instanceof View parent) parent.invalidate();
    }

    /** Whether anything is drawn outside the view's bounds. */
    private boolean overflowsBox() {
        // Shared by setLayout and onSizeChanged.
        if (layout == null) return false;

        /* Without shadow or spans the layout box is all the ink. */
        if (shadow == null && !(layout.getText() instanceof Spanned)) {
            float width = layout.getWidth();
            float height = clipLines > 0 && layout.getLineCount() > clipLines
                    ? layout.getLineTop(clipLines)
                    : layout.getHeight();

            // For example, x = -2 or a layout wider than the view counts as overflow.
            return x < 0 || y < 0 || x + width > getWidth() || y + height > getHeight();
        }

        // inkBounds always contains the view's box and rounds outward, so only ink past an edge
        // makes these comparisons true.
        inkBounds(ink);

        return ink.left < 0 || ink.top < 0 || ink.right > getWidth() || ink.bottom > getHeight();
    }

    /**
     * View-local bounds of everything drawn, including the view's own box, rounded outward:
     * the layout box, span backgrounds, decorations and the shadow's blur margin.
     *
     * @param dst written in place
     */
    void inkBounds(RectF dst) {
        // The result starts from the view's own box and only grows from it.
        float boxLeft = 0, boxTop = 0, boxRight = getWidth(), boxBottom = getHeight();

        if (layout == null) {
            dst.set(boxLeft, boxTop, boxRight, boxBottom);
            return;
        }

        boolean clipped = clipLines > 0 && layout.getLineCount() > clipLines;
        float layoutWidth = layout.getWidth();
        // When lines are clipped, the height ends at the top of the first hidden line.
        float layoutHeight = clipped ? layout.getLineTop(clipLines) : layout.getHeight();

        float left = x;
        float top = y;
        float right = x + layoutWidth;
        float bottom = y + layoutHeight;

        /* Text box and decorations: the part a shadow is cast from. */
        float paintedLeft = left;
        float paintedTop = top;
        float paintedRight = right;
        float paintedBottom = bottom;
        CharSequence text = layout.getText();

        if (text instanceof Spanned span) {
            int lineCount = layout.getLineCount();

            // Follows the same per-line segment math as drawBackgrounds, so the bounds match what
            // is painted.
            for (Text.Background marker : span.getSpans(0, text.length(), Text.Background.class)) {
                int start = span.getSpanStart(marker);
                int end = span.getSpanEnd(marker);

                // Lines are in text order, so the first line starting at or after the span's end
                // ends the walk.
                for (int line = layout.getLineForOffset(start); line < lineCount; line++) {
                    int lineStart = layout.getLineStart(line);
                    int lineEnd = layout.getLineVisibleEnd(line);

                    if (lineStart >= end) break;

                    int segmentStart = Math.max(start, lineStart);
                    int segmentEnd = Math.min(end, lineEnd);

                    if (segmentStart >= segmentEnd) continue;

                    float localLeft = layout.getPrimaryHorizontal(segmentStart);
                    float localRight = segmentEnd < layout.getLineEnd(line)
                            ? layout.getPrimaryHorizontal(segmentEnd)
                            : layout.getLineRight(line);

                    // In RTL paragraphs a segment that reaches the line end extends to the line's
                    // left edge.
                    if (layout.getParagraphDirection(line) < 0 && segmentEnd >= lineEnd) {
                        localRight = layout.getLineLeft(line);
                    }

                    float baseline = layout.getLineBaseline(line);

                    left = Math.min(left, x + Math.min(localLeft, localRight));
                    // The marker's top and bottom are offsets from the line's baseline.
                    top = Math.min(top, y + baseline + marker.top);
                    right = Math.max(right, x + Math.max(localLeft, localRight));
                    bottom = Math.max(bottom, y + baseline + marker.bottom);
                }
            }

            // Follows drawDecorations' segment math, including the stop at an ellipsis, padded for
            // stroke width; for example a wavy marker of thickness 4 gets 3 px of horizontal
            // padding.
            for (Text.Decoration marker : span.getSpans(0, text.length(), Text.Decoration.class)) {
                int start = span.getSpanStart(marker);
                int end = span.getSpanEnd(marker);
                float verticalPad = decorationVerticalPad(marker);
                // style 5: wavy
                float horizontalPad = marker.style == 5 ? marker.thickness / 2f + 1f : 1f;

                for (int line = layout.getLineForOffset(start); line < lineCount; line++) {
                    int lineStart = layout.getLineStart(line);
                    int lineEnd = layout.getLineEnd(line);

                    if (lineStart >= end) break;

                    int segmentStart = Math.max(start, lineStart);
                    int segmentEnd = Math.min(end, lineEnd);

                    if (layout.getEllipsisCount(line) > 0) {
                        segmentEnd = Math.min(segmentEnd, lineStart + layout.getEllipsisStart(line));
                    }

                    if (segmentStart >= segmentEnd) continue;

                    float localLeft = layout.getPrimaryHorizontal(segmentStart);
                    float localRight = segmentEnd < lineEnd
                            ? layout.getPrimaryHorizontal(segmentEnd)
                            : layout.getLineRight(line);

                    if (layout.getParagraphDirection(line) < 0 && segmentEnd >= lineEnd) {
                        localRight = layout.getLineLeft(line);
                    }

                    float decorationLeft = x + Math.min(localLeft, localRight) - horizontalPad;
                    float decorationRight = x + Math.max(localLeft, localRight) + horizontalPad;
                    float baseline = layout.getLineBaseline(line);

                    if (marker.underline) {
                        float under = y + baseline + marker.under;

                        left = Math.min(left, decorationLeft);
                        top = Math.min(top, under - verticalPad);
                        right = Math.max(right, decorationRight);
                        bottom = Math.max(bottom, under + verticalPad);
                        paintedLeft = Math.min(paintedLeft, decorationLeft);
                        paintedTop = Math.min(paintedTop, under - verticalPad);
                        paintedRight = Math.max(paintedRight, decorationRight);
                        paintedBottom = Math.max(paintedBottom, under + verticalPad);
                    }

                    if (marker.strike) {
                        float through = y + baseline + marker.through;

                        left = Math.min(left, decorationLeft);
                        top = Math.min(top, through - verticalPad);
                        right = Math.max(right, decorationRight);
                        bottom = Math.max(bottom, through + verticalPad);
                        paintedLeft = Math.min(paintedLeft, decorationLeft);
                        paintedTop = Math.min(paintedTop, through - verticalPad);
                        paintedRight = Math.max(paintedRight, decorationRight);
                        paintedBottom = Math.max(paintedBottom, through + verticalPad);
                    }
                }
            }
        }

        if (shadow != null) {
            /* Margin covering the shadow's blur. */
            float blurMargin = 2f * Math.max(shadow.radius, 0f) + 1f;

            // The shadow is the painted box shifted by (dx, dy), then grown by the blur margin.
            left = Math.min(left, paintedLeft + shadow.dx - blurMargin);
            top = Math.min(top, paintedTop + shadow.dy - blurMargin);
            right = Math.max(right, paintedRight + shadow.dx + blurMargin);
            bottom = Math.max(bottom, paintedBottom + shadow.dy + blurMargin);
        }

        /* The line clip bounds all ink. */
        if (clipped) {
            // drawContent clips everything to the first clipLines lines, so no ink can pass that
            // rectangle.
            left = Math.max(left, x);
            top = Math.max(top, y);
            right = Math.min(right, x + layoutWidth);
            bottom = Math.min(bottom, y + layoutHeight);
        }

        // An empty ink rectangle leaves the view's box unchanged.
        if (right > left && bottom > top) {
            boxLeft = Math.min(boxLeft, left);
            boxTop = Math.min(boxTop, top);
            boxRight = Math.max(boxRight, right);
            boxBottom = Math.max(boxBottom, bottom);
        }

        // Rounded outward so fractional ink at an edge is still covered by whole pixels.
        dst.set((float) Math.floor(boxLeft), (float) Math.floor(boxTop),
                (float) Math.ceil(boxRight), (float) Math.ceil(boxBottom));
    }

    /** Vertical extent above and below a decoration's center line. */
    private static float decorationVerticalPad(Text.Decoration decoration) {
        // Half the decoration's height plus 1 px of slack; for example a solid line of thickness 2
        // gives 2, and a double line of thickness 2 gives 4.
        float thickness = decoration.thickness;

        switch (decoration.style) {
            case 2:
                // double: two bars reaching 1.5 thicknesses from the center.
                return 1f + 1.5f * thickness;
            case 5:
                // wavy
                return Math.max(thickness, 1f) + thickness / 2f + 1f;
            default:
                return thickness / 2f + 1f;
        }
    }

    /**
     * Paints underline and strike-through markers per line. Extents come from
     * layout.getLineLeft/Right at line ends and stop at any ellipsis.
     */
    private void drawDecorations(Canvas canvas) {
        CharSequence text = layout.getText();

        // Plain text carries no decoration spans.
        if (!(text instanceof Spanned span)) return;

        int lineCount = layout.getLineCount();

        // Only linePaint gets the shadow layer, so decorations cast the configured shadow while
        // backgrounds and the selection do not.
        if (shadow != null) {
            // WHY the 0.01 floor: a zero-radius setShadowLayer clears the shadow outright.
            linePaint.setShadowLayer(Math.max(0.01f, shadow.radius), shadow.dx, shadow.dy, shadow.color);
        } else {
            linePaint.clearShadowLayer();
        }

        for (Text.Decoration marker : span.getSpans(0, text.length(), Text.Decoration.class)) {
            int start = span.getSpanStart(marker);
            int end = span.getSpanEnd(marker);

            // linePaint is shared by all markers, so the color is set for each one.
            linePaint.setColor(marker.color);

            for (int line = layout.getLineForOffset(start); line < lineCount; line++) {
                int lineStart = layout.getLineStart(line);
                int lineEnd = layout.getLineEnd(line);

                // Sorted lines: a line starting beyond the span ends this marker's work.
                if (lineStart >= end) break;

                int segmentStart = Math.max(start, lineStart);
                int segmentEnd = Math.min(end, lineEnd);

                // Ellipsized text is not decorated.
                if (layout.getEllipsisCount(line) > 0) {
                    segmentEnd = Math.min(segmentEnd, lineStart + layout.getEllipsisStart(line));
                }

                if (segmentStart >= segmentEnd) continue;

                float localLeft = layout.getPrimaryHorizontal(segmentStart);

                // Mid-line the segment ends at the next offset's horizontal position; at the line
                // end it ends at the line's edge.
                float localRight = segmentEnd < lineEnd
                        ? layout.getPrimaryHorizontal(segmentEnd)
                        : layout.getLineRight(line);

                // In RTL paragraphs the line end is on the left.
                if (layout.getParagraphDirection(line) < 0 && segmentEnd >= lineEnd) localRight = layout.getLineLeft(line);

                float baseline = layout.getLineBaseline(line);

                if (marker.underline) {
                    // Min and max order the edges, because in RTL runs localLeft can exceed
                    // localRight.
                    drawLine(canvas, marker, Math.min(localLeft, localRight), Math.max(localLeft, localRight),
                            baseline + marker.under);
                }

                if (marker.strike) {
                    drawLine(canvas, marker, Math.min(localLeft, localRight), Math.max(localLeft, localRight),
                            baseline + marker.through);
                }
            }
        }
    }

    /** Styles: 2 double, 3 dotted, 4 dashed, 5 wavy, anything else solid. */
    private void drawLine(Canvas canvas, Text.Decoration decoration, float left, float right, float y) {
        // y is the decoration's center line in layout coordinates.
        float thickness = decoration.thickness;

        // linePaint is shared across styles, so a dash effect from an earlier call must not carry
        // over.
        linePaint.setPathEffect(null);

        switch (decoration.style) {
            case 2:
                // Two bars one thickness apart.
                linePaint.setStyle(Paint.Style.FILL);
                // For thickness 2 the bars span y-3 to y-1 and y+1 to y+3.
                canvas.drawRect(left, y - 1.5f * thickness, right, y - 0.5f * thickness, linePaint);
                canvas.drawRect(left, y + 0.5f * thickness, right, y + 1.5f * thickness, linePaint);
                break;
            case 3:
            case 4:
                boolean dotted = decoration.style == 3;

                linePaint.setStyle(Paint.Style.STROKE);
                linePaint.setStrokeWidth(thickness);
                // Dotted strokes alternate thickness on and off; dashed strokes use 3 on and 2
                // off, so thickness 2 gives 6 px dashes with 4 px gaps.
                linePaint.setPathEffect(new DashPathEffect(
                        dotted ? new float[]{thickness, thickness} : new float[]{3f * thickness, 2f * thickness},
                        0f));

                canvas.drawLine(left, y, right, y, linePaint);
                break;
            case 5:
                // Each quad's control point sits 2 amplitudes off the line, which puts the curve's
                // crest 1 amplitude away; thickness 1.5 gives amplitude 1.5 and period 3.
                float amplitude = Math.max(thickness, 1f);
                float period = 2f * amplitude;

                wave.rewind();
                wave.moveTo(left, y);

                // Quadratic arcs alternating above and below the line, the last one cut at right.
                boolean crestUp = true;

                // Here x is the loop's local position in layout coordinates, not the text offset
                // field.
                for (float x = left; x < right; x += period) {
                    wave.quadTo(x + period / 2f, y + (crestUp ? -2f : 2f) * amplitude,
                            Math.min(x + period, right), y);
                    crestUp = !crestUp;
                }

                linePaint.setStyle(Paint.Style.STROKE);
                linePaint.setStrokeWidth(thickness);
                canvas.drawPath(wave, linePaint);
                break;
            default:
                linePaint.setStyle(Paint.Style.FILL);
                // Solid lines are a filled rectangle centered on y, one thickness tall.
                canvas.drawRect(left, y - thickness / 2f, right, y + thickness / 2f, linePaint);
                break;
        }
    }

    /** Paints background markers as one rounded box per line. */
    private void drawBackgrounds(Canvas canvas) {
        // Runs after drawContent's translate, so all coordinates here are layout-local.
        CharSequence text = layout.getText();

        if (!(text instanceof Spanned span)) return;

        Text.Background[] markers = span.getSpans(0, text.length(), Text.Background.class);
        int lineCount = layout.getLineCount();

        for (Text.Background marker : markers) {
            int start = span.getSpanStart(marker), end = span.getSpanEnd(marker);

            backgroundPaint.setColor(marker.color);

            for (int line = layout.getLineForOffset(start); line < lineCount; line++) {
                int lineStart = layout.getLineStart(line);
                /* Trailing whitespace is not filled. */
                int lineEnd = layout.getLineVisibleEnd(line);

                if (lineStart >= end) break;

                int segmentStart = Math.max(start, lineStart);
                int segmentEnd = Math.min(end, lineEnd);

                if (segmentStart >= segmentEnd) continue;

                float localLeft = layout.getPrimaryHorizontal(segmentStart);
                // Compared with getLineEnd, not the visible end, so a segment that stops at the
                // visible end still uses its own horizontal position and leaves the trailing
                // whitespace unfilled.
                float localRight = segmentEnd < layout.getLineEnd(line)
                        ? layout.getPrimaryHorizontal(segmentEnd)
                        : layout.getLineRight(line);

                /* In RTL paragraphs the line end is on the left. */
                if (layout.getParagraphDirection(line) < 0 && segmentEnd >= lineEnd) localRight = layout.getLineLeft(line);

                float baseline = layout.getLineBaseline(line);

                backgroundRect.set(Math.min(localLeft, localRight), baseline + marker.top,
                        Math.max(localLeft, localRight), baseline + marker.bottom);
                // The marker's radius rounds both axes of each per-line box.
                canvas.drawRoundRect(backgroundRect, marker.radius, marker.radius, backgroundPaint);
            }
        }
    }
}
