/*
 * Paints a view's decoration on a Canvas: outer shadows, background fill, gradients, inset
 * shadows, border and focus outline. decorate copies a Look, works out which of those parts are
 * visible, and caches the result in the has* flags that every later draw reads. The private draw
 * takes OUTER, BODY and OUTLINE phase bits. When clip is off, the public draw paints all phases at
 * once. When clip is on, it paints only the body, and the static begin, children and end run the
 * other phases around the host's own drawing, passing save counts between them. One Paint and a
 * few Paths are shared by all helpers, so each helper sets the style and colour it needs before
 * drawing.
 */
package dev.oneo.nsgo;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;

// One Box renders a view's background, border, shadows, gradients and focus
// outline directly on the Canvas, reusing its Paint and Paths.
final class Box extends GradientDrawable {

    /**
     * Shared by every helper. stroke puts the style back to FILL and clears the path effect
     * afterwards. Callers of blurred clear the mask filter after each drawPath.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Holds the outer box outline during draw. When the look has a rim, it is replaced by the
     * inset shape, so the gradients then fill that inset shape too.
     */
    private final Path path = new Path();
    /**
     * Scratch path for the outer shadow shape, the inset shadow frame and the border ring. Each
     * user resets it before building on it.
     */
    private final Path ring = new Path();
    /**
     * Scratch path for the inset-shadow clip, stroked outlines and the border wedges.
     */
    private final Path side = new Path();
    /**
     * Filled by decorate through copyFrom. All drawing reads this copy, not the caller's Look.
     */
    private final Look look = new Look();
    /**
     * Returned by corners() when the look has a single radius. The contents change on the next
     * call.
     */
    private final float[] cornerBuf = new float[4];
    /**
     * Returned by widths() when the look has one border width for all sides.
     */
    private final float[] widthBuf = new float[4];
    /**
     * Holds the override colour for all four sides when the look has no per-side colours.
     */
    private final int[] colorBuf = new int[4];
    private final Path clipPath = new Path();
    private final Path childClip = new Path();
    /**
     * False until the first decorate, so sameLook cannot match before then.
     */
    private boolean decorated;
    /**
     * These five flags are set only by decorate. They count a part as present only if its colour
     * alpha is nonzero.
     */
    private boolean hasOuter;
    private boolean hasInset;
    private boolean hasBorder;
    private boolean hasBody;
    private boolean hasOutline;

    // The last look recorded as painted, with the alpha, elevation and shadow
    // state it was painted at. Allocated lazily on the first record.
    private Look applied;
    /**
     * Kept apart from the applied reference so resetApplied can drop the record but keep the
     * allocated Look for reuse.
     */
    private boolean hasApplied;
    private float appliedAlpha;
    private float appliedElevation;
    private boolean appliedShadowed;

    // Whether the box clips its view's children to its shape.
    boolean clip;

    /**
     * Lets a caller skip a decorate call when the new look would paint the same box.
     */
    boolean sameLook(Look next) {
        return decorated && look.sameBox(next);
    }

    /**
     * Returns the internal instance, which the next recordApplied overwrites. It returns null
     * before any record and after resetApplied.
     */
    Look applied() {
        return hasApplied ? applied : null;
    }

    float appliedAlpha() {
        return appliedAlpha;
    }

    float appliedElevation() {
        return appliedElevation;
    }

    boolean appliedShadowed() {
        return appliedShadowed;
    }

    /**
     * Copies next into the reused applied Look and stores the alpha, elevation and shadow flag it
     * was painted with.
     */
    void recordApplied(Look next, float alpha, float elevation, boolean shadowed) {
        if (applied == null) applied = new Look();
        applied.copyFrom(next);
        hasApplied = true;
        appliedAlpha = alpha;
        appliedElevation = elevation;
        appliedShadowed = shadowed;
    }

    void resetApplied() {
        hasApplied = false;
    }

    /**
     * Finds the Box either as the view's direct background or as layer 0 of a LayerDrawable. Any
     * other layer is ignored.
     */
    private static Box background(View hostView) {
        Drawable background = hostView.getBackground();
        if (background instanceof Box) return (Box) background;
        if (background instanceof LayerDrawable layers
                && layers.getNumberOfLayers() > 0
                && layers.getDrawable(0) instanceof Box) return (Box) layers.getDrawable(0);
        return null;
    }

    /**
     * True when the view's Box asks for clipping or when the view itself clips to its outline.
     */
    static boolean clips(View hostView) {
        Box box = background(hostView);
        return (box != null && box.clip) || hostView.getClipToOutline();
    }

    // Paints the outer shadows, then clips the canvas to the box's outer edge.
    static int begin(Canvas canvas, View hostView) {
        // Returns -1 when there is nothing to clip, and end then does nothing.
        Box box = background(hostView);
        if (box == null || !box.clip) return -1;
        int hostWidth = hostView.getWidth(), hostHeight = hostView.getHeight();
        // Bounds are reset to the view's size so the shadows and clip shape sit at 0,0 in view
        // coordinates.
        box.setBounds(0, 0, hostWidth, hostHeight);
        // Outer shadows lie outside the box, so they are painted before the clip is applied.
        if (box.hasOuter) box.draw(canvas, OUTER);
        int saved = canvas.save();
        // A rounded box clips to its shape path; a square box uses a plain rectangle.
        if (box.look.rounded()) {
            canvas.clipPath(box.shape(box.getBounds(), box.clipPath));
        } else {
            canvas.clipRect(0, 0, hostWidth, hostHeight);
        }
        return saved;
    }

    // Children clip to the padding box (the inside of the border).
    static int children(Canvas canvas, View hostView) {
        Box box = background(hostView);
        // A box without a visible border clips children the same way begin already does, so
        // nothing more is saved.
        if (box == null || !box.clip || !box.hasBorder) return -1;
        float[] widths = box.widths();
        if (widths[0] <= 0 && widths[1] <= 0 && widths[2] <= 0 && widths[3] <= 0) return -1;
        float hostWidth = hostView.getWidth(), hostHeight = hostView.getHeight();
        float left = widths[3], top = widths[0];
        // Example: a 200×100 view with widths top 4, right 2, bottom 4, left 2 gives a clip from
        // (2,4) to (198,96), which is 196×92. Widths that add up to more than the view clamp the
        // size to 0.
        float innerW = Math.max(hostWidth - widths[1] - left, 0);
        float innerH = Math.max(hostHeight - widths[2] - top, 0);
        int saved = canvas.save();
        // A square box clips with a plain rectangle; a rounded one uses the
        // inner radii of its corners.
        if (!box.look.rounded()) {
            canvas.clipRect(left, top, left + innerW, top + innerH);
        } else {
            box.childClip.reset();
            // The corners are fitted to the whole view first, then each is shrunk by its adjacent
            // widths.
            dev.oneo.nsgo.Shape.ellipticRect(box.childClip, left, top, innerW, innerH,
                    innerRadii(dev.oneo.nsgo.Shape.fit(box.corners(), hostWidth, hostHeight), widths),
                    box.look.continuous);
            canvas.clipPath(box.childClip);
        }
        return saved;
    }

    // Ends the clip, then paints the focus outline on top of it.
    static void end(Canvas canvas, View hostView, int layer) {
        // Negative means begin or children saved nothing. restoreToCount is then skipped.
        if (layer < 0) return;
        canvas.restoreToCount(layer);
        Box box = background(hostView);
        // The outline is drawn after the restore so it can reach outside the clipped area. It uses
        // the bounds begin set.
        if (box != null && box.hasOutline) box.draw(canvas, OUTLINE);
    }

    void decorate(Look next) {
        look.copyFrom(next);
        decorated = true;
        // Shadows whose colour has zero alpha (color >>> 24 == 0) are ignored, so they affect
        // neither flag.
        boolean outer = false, insideShadow = false;
        for (Look.Shadow shadow : look.shadows)
            if (shadow.color >>> 24 != 0) {
                if (shadow.inset) insideShadow = true;
                else outer = true;
            }
        hasOuter = outer;
        hasInset = insideShadow;
        // In per-side mode, any one side with a positive width and a visible colour counts as a
        // border.
        hasBorder = look.sides
                ? look.borders[0] > 0 && (look.borderColors[0] >>> 24) != 0
                || look.borders[1] > 0 && (look.borderColors[1] >>> 24) != 0
                || look.borders[2] > 0 && (look.borderColors[2] >>> 24) != 0
                || look.borders[3] > 0 && (look.borderColors[3] >>> 24) != 0
                : look.border > 0 && (look.borderColor >>> 24) != 0;
        // An inset shadow or a border alone is enough to enter the body phase, even over a
        // transparent background.
        hasBody = (look.background >>> 24) != 0 || look.gradients.length > 0
                || insideShadow || hasBorder;
        hasOutline = look.outline != null && look.outline.width > 0 && (look.outline.color >>> 24) != 0;
        // Mirrors the colour and radii into the GradientDrawable base state. Painting goes through
        // the overridden draw, not the base class.
        setColor(look.background);
        float[] radii = corners();
        // setCornerRadii takes x,y pairs in the order top-left, top-right, bottom-right,
        // bottom-left, so each corner value is written twice.
        if (radii[0] == radii[1] && radii[1] == radii[2] && radii[2] == radii[3]) {
            setCornerRadius(radii[0]);
        } else setCornerRadii(new float[] { radii[0], radii[0], radii[1], radii[1],
                radii[2], radii[2], radii[3], radii[3] });
        invalidateSelf();
    }

    // The outline of the box at the given bounds.
    Path shape(Rect bounds, Path target) {
        // The target is reset first, so one Path can be reused across calls. The corners are
        // fitted to the bounds before the path is built.
        target.reset();
        box(target, bounds.left, bounds.top, bounds.width(), bounds.height(),
                dev.oneo.nsgo.Shape.fit(corners(), bounds.width(), bounds.height()), look.continuous);
        return target;
    }

    private float[] corners() {
        // The look's own array is returned as is, so callers must not change it.
        if (look.corners != null) return look.corners;
        float radius = look.radius;
        cornerBuf[0] = radius; cornerBuf[1] = radius; cornerBuf[2] = radius; cornerBuf[3] = radius;
        return cornerBuf;
    }

    @Override
    public void draw(Canvas canvas) {
        // With clip on, the outer and outline phases belong to begin and end, so painting them
        // here would draw them twice.
        draw(canvas, clip ? (BODY) : (OUTER | BODY | OUTLINE));
    }

    /**
     * Bit flags, so phases can be combined with | and tested with &.
     */
    private static final int OUTER = 1, BODY = 2, OUTLINE = 4;

    private void draw(Canvas canvas, int phase) {
        // Each phase runs only when both requested and present, so a phase asked for but absent
        // costs nothing.
        boolean drawOuter = (phase & OUTER) != 0 && hasOuter;
        boolean drawBody = (phase & BODY) != 0 && hasBody;
        boolean drawOutline = (phase & OUTLINE) != 0 && hasOutline;
        if (!drawOuter && !drawBody && !drawOutline) return;
        Rect bounds = getBounds();
        float width = bounds.width(), height = bounds.height();
        // Empty or inverted bounds paint nothing.
        if (width <= 0 || height <= 0) return;
        // A plain square body without gradients or inset shadows is drawn with
        // drawRect where possible.
        if (!drawOuter && drawBody && !drawOutline && !look.rounded()
                && look.gradients.length == 0 && !hasInset
                && drawSquareBody(canvas, bounds.left, bounds.top, width, height)) return;
        float[] radii = dev.oneo.nsgo.Shape.fit(corners(), width, height);
        boolean continuous = look.continuous;

        int saved = canvas.save();
        // After the translate, every shape is built at 0,0 with the box's width and height.
        canvas.translate(bounds.left, bounds.top);
        box(path, 0, 0, width, height, radii, continuous);
        Look.Shadow[] shadows = look.shadows;

        // Walking backwards paints the first shadow last, so it ends up on top.
        if (drawOuter)
            for (int i = shadows.length - 1; i >= 0; i--) {
                Look.Shadow shadow = shadows[i];
                if (shadow.inset || (shadow.color >>> 24) == 0) continue;
                int layer = canvas.save();
                // Clipping out the box keeps the shadow from showing through a translucent
                // background. Each shadow has its own save so the clip does not build up.
                canvas.clipOutPath(path);
                // The ring is the box shifted by dx,dy and grown by spread on every side. Example:
                // a 100×50 box with spread 4 and dx 2 starts at x -2 and is 108×58.
                box(ring, shadow.dx - shadow.spread, shadow.dy - shadow.spread,
                        width + 2 * shadow.spread, height + 2 * shadow.spread,
                        dev.oneo.nsgo.Shape.inset(radii, -shadow.spread), continuous);
                blurred(shadow);
                canvas.drawPath(ring, paint);
                paint.setMaskFilter(null);
                canvas.restoreToCount(layer);
            }

        if (drawBody) {
            paint.setStyle(Paint.Style.FILL);
            // With a rim, the background is filled inset from the edge.
            boolean transparentBorder = look.hasRim();
            if (transparentBorder) {
                // The inset is never below 0.75. Example: a 100×60 box with rim inset 2 fills a
                // 96×56 path at (2,2). A box no wider than twice the inset gets no fill.
                float inset = Math.max(0.75f, look.rimInset());
                if (width > 2 * inset && height > 2 * inset) {
                    box(path, inset, inset, width - 2 * inset, height - 2 * inset,
                            dev.oneo.nsgo.Shape.inset(radii, inset), continuous);
                    paint.setColor(look.background);
                    canvas.drawPath(path, paint);
                }
            } else if ((look.background >>> 24) != 0) {
                paint.setColor(look.background);
                canvas.drawPath(path, paint);
            }
            // Backwards, like the shadows, so the first gradient is painted on top.
            for (int i = look.gradients.length - 1; i >= 0; i--) {
                paint.setShader(look.gradients[i].shader(width, height));
                // An opaque colour keeps the paint's alpha from fading the shader.
                paint.setColor(0xFF000000);
                canvas.drawPath(path, paint);
                paint.setShader(null);
            }
            if (hasInset || hasBorder) {
                // The widths are fetched once and shared by the inset shadows and the border.
                float[] widths = widths();
                if (hasInset) insets(canvas, width, height, radii, widths);
                if (hasBorder)
                    border(canvas, width, height, radii, widths,
                            transparentBorder ? look.rimColor() : look.borderColor);
            }
        }

        Look.Outline ring2 = look.outline;
        if (drawOutline && ring2 != null && ring2.width > 0 && (ring2.color >>> 24) != 0) {
            // reach puts the stroke's centre line offset + width/2 outside the edge. Example:
            // offset 2 and width 4 give reach 4, so the stroke covers 2 to 6 px outside the box.
            float reach = ring2.offset + ring2.width / 2f;
            stroke(canvas, -reach, -reach, width + 2 * reach, height + 2 * reach,
                    dev.oneo.nsgo.Shape.inset(radii, -reach), ring2.width, ring2.color, ring2.style);
        }
        canvas.restoreToCount(saved);
    }

    // Paints a square body with drawRect and returns true; returns false when
    // the border needs the general path (dashed or dotted, or several sides
    // with differing widths or colors).
    private boolean drawSquareBody(Canvas canvas, float origin, float ceiling,
            float width, float height) {
        // Styles 2 and 3 are the dashed and dotted styles that stroke handles.
        boolean dashed = look.borderStyle == 2 || look.borderStyle == 3;
        if (hasBorder) {
            if (dashed) return false;
            if (look.sides) {
                // Counts the sides with a positive width, whatever their colour.
                int widthsSet = 0;
                for (int i = 0; i < 4; i++) if (look.borders[i] > 0) widthsSet++;
                boolean uniform = look.borders[0] == look.borders[1]
                        && look.borders[1] == look.borders[2]
                        && look.borders[2] == look.borders[3]
                        && look.borderColors[0] == look.borderColors[1]
                        && look.borderColors[1] == look.borderColors[2]
                        && look.borderColors[2] == look.borderColors[3];
                // Declines only when the sides differ and more than one has a width. A
                // single-sided border is filled below.
                if (!uniform && widthsSet > 1) return false;
            }
        }
        if ((look.background >>> 24) != 0) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(look.background);
            canvas.drawRect(origin, ceiling, origin + width, ceiling + height, paint);
        }
        if (!hasBorder) return true;
        if (!look.sides) {
            if ((look.borderColor >>> 24) == 0 || look.border <= 0) return true;
            float bandwidth = Math.max(1f, look.border);
            float reach = bandwidth / 2f;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(bandwidth);
            paint.setColor(look.borderColor);
            paint.setStrokeCap(Paint.Cap.BUTT);
            canvas.drawRect(origin + reach, ceiling + reach, origin + width - reach,
                    ceiling + height - reach, paint);
            // Restores FILL, which the other helpers expect.
            paint.setStyle(Paint.Style.FILL);
            return true;
        }
        float[] borders = look.borders;
        int[] colors = look.borderColors;
        boolean single = borders[0] == borders[1] && borders[1] == borders[2] && borders[2] == borders[3]
                && colors[0] == colors[1] && colors[1] == colors[2] && colors[2] == colors[3];
        if (single) {
            // A transparent or zero-width uniform border paints nothing beyond the fill.
            boolean missing = (colors[0] >>> 24) == 0 || borders[0] <= 0;
            if (missing) return true;
            float line = Math.max(1f, borders[0]);
            float centerline = line / 2f;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(line);
            paint.setColor(colors[0]);
            paint.setStrokeCap(Paint.Cap.BUTT);
            canvas.drawRect(origin + centerline, ceiling + centerline,
                    origin + width - centerline, ceiling + height - centerline, paint);
            paint.setStyle(Paint.Style.FILL);
            return true;
        }
        // At most one side has a width here; fill it as a rectangle.
        paint.setStyle(Paint.Style.FILL);
        // Sides are tried in the order top, right, bottom, left, and the first visible one wins.
        // Each band is clamped to the box's height or width.
        if (borders[0] > 0 && (colors[0] >>> 24) != 0) {
            paint.setColor(colors[0]);
            canvas.drawRect(origin, ceiling, origin + width, ceiling + Math.min(borders[0], height), paint);
        } else if (borders[1] > 0 && (colors[1] >>> 24) != 0) {
            paint.setColor(colors[1]);
            canvas.drawRect(origin + width - Math.min(borders[1], width), ceiling,
                    origin + width, ceiling + height, paint);
        } else if (borders[2] > 0 && (colors[2] >>> 24) != 0) {
            paint.setColor(colors[2]);
            canvas.drawRect(origin, ceiling + height - Math.min(borders[2], height),
                    origin + width, ceiling + height, paint);
        } else if (borders[3] > 0 && (colors[3] >>> 24) != 0) {
            paint.setColor(colors[3]);
            canvas.drawRect(origin, ceiling, origin + Math.min(borders[3], width),
                    ceiling + height, paint);
        }
        return true;
    }

    private static void box(Path out, float left, float top, float width, float height,
            float[] radii, boolean continuous) {
        // Shape.roundedRect appends to the path, so the reset keeps older contours from staying in
        // it.
        out.reset();
        dev.oneo.nsgo.Shape.roundedRect(out, left, top, width, height, radii, continuous);
    }

    private void blurred(Look.Shadow shadow) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(shadow.color);
        // Example: blur 10 gives sigma 4.5 and a filter radius of about 7.79. A blur of 1 or less
        // gives sigma ≤ 0, so no mask filter is set and the edge stays sharp.
        float sigma = shadow.blur / 2 - 0.5f;
        paint.setMaskFilter(sigma > 0 ? new BlurMaskFilter(sigma / 0.57735f, BlurMaskFilter.Blur.NORMAL)
                : null);
    }

    // The four border widths: top, right, bottom, left.
    private float[] widths() {
        // The look's own array is returned as is. Order: top, right, bottom, left.
        if (look.sides) return look.borders;
        float width = look.border;
        widthBuf[0] = width; widthBuf[1] = width; widthBuf[2] = width; widthBuf[3] = width;
        return widthBuf;
    }

    private void insets(Canvas canvas, float width, float height, float[] outer, float[] widths) {
        boolean any = false;
        for (Look.Shadow shadow : look.shadows) any |= shadow.inset;
        // With no inset shadow at all, nothing is saved or clipped.
        if (!any) return;
        float left = widths[3], top = widths[0];
        float innerWidth = width - widths[1] - left, innerHeight = height - widths[2] - top;
        // The inner radius per corner: outer minus the adjacent border widths.
        float[][] radii = innerRadii(outer, widths);
        // side is the padding box, inside the border. Clipping to it keeps inset shadows off the
        // border and the outside.
        side.reset();
        dev.oneo.nsgo.Shape.ellipticRect(side, left, top, innerWidth, innerHeight, radii, look.continuous);

        int saved = canvas.save();
        canvas.clipPath(side);
        for (int i = look.shadows.length - 1; i >= 0; i--) {
            Look.Shadow shadow = look.shadows[i];
            if (!shadow.inset || (shadow.color >>> 24) == 0) continue;
            // The frame's outer edge is pushed past blur, offset and spread so the blur never
            // fades at its far side. Example: blur 6, dx 2, dy 3, spread 1 gives pad 19.
            float pad = shadow.blur * 2 + Math.abs(shadow.dx) + Math.abs(shadow.dy)
                    + Math.abs(shadow.spread) + 1;
            ring.reset();
            // With EVEN_ODD, the large rectangle minus the inner shape makes a frame, and its
            // blurred inner edge casts the shadow inward.
            ring.setFillType(Path.FillType.EVEN_ODD);
            ring.addRect(left - pad + shadow.dx, top - pad + shadow.dy,
                    left + innerWidth + pad + shadow.dx, top + innerHeight + pad + shadow.dy,
                    Path.Direction.CW);
            float[][] cut = new float[4][2];
            for (int corner = 0; corner < 4; corner++) {
                // Corner radii shrink by the spread but not below 0. A square corner stays square.
                cut[corner][0] = radii[corner][0] > 0 ? Math.max(radii[corner][0] - shadow.spread, 0) : 0;
                cut[corner][1] = radii[corner][1] > 0 ? Math.max(radii[corner][1] - shadow.spread, 0) : 0;
            }
            // The hole is moved by the offset and shrunk by spread on each side. Its size is
            // clamped at 0.
            dev.oneo.nsgo.Shape.ellipticRect(ring, left + shadow.spread + shadow.dx, top + shadow.spread + shadow.dy,
                    Math.max(innerWidth - 2 * shadow.spread, 0), Math.max(innerHeight - 2 * shadow.spread, 0),
                    cut, look.continuous);
            blurred(shadow);
            canvas.drawPath(ring, paint);
            paint.setMaskFilter(null);
        }
        canvas.restoreToCount(saved);
    }

    /**
     * Each corner gets an {x, y} pair. x loses the left or right width and y loses the top or
     * bottom width, never going below 0. Example: outer 10 with left 4 and top 2 gives {6, 8}.
     */
    private static float[][] innerRadii(float[] outer, float[] widths) {
        float top = widths[0], right = widths[1], bottom = widths[2], left = widths[3];
        return new float[][] {
                { Math.max(outer[0] - left, 0), Math.max(outer[0] - top, 0) },
                { Math.max(outer[1] - right, 0), Math.max(outer[1] - top, 0) },
                { Math.max(outer[2] - right, 0), Math.max(outer[2] - bottom, 0) },
                { Math.max(outer[3] - left, 0), Math.max(outer[3] - bottom, 0) }
        };
    }

    // The border: a dashed, dotted or uniform border is stroked; otherwise
    // each side is filled within the ring between the outer edge and the
    // inner edge.
    private void border(Canvas canvas, float width, float height, float[] outer, float[] widths,
            int colorOverride) {
        int[] colors;
        if (look.sides) {
            // In per-side mode the override colour is ignored.
            colors = look.borderColors;
        } else {
            colorBuf[0] = colorOverride; colorBuf[1] = colorOverride;
            colorBuf[2] = colorOverride; colorBuf[3] = colorOverride;
            colors = colorBuf;
        }
        float ceiling = Math.max(Math.max(widths[0], widths[1]), Math.max(widths[2], widths[3]));
        // With every width zero or negative, no border is painted.
        if (ceiling <= 0) return;
        boolean dashing = look.borderStyle == 2 || look.borderStyle == 3;
        boolean single = widths[0] == widths[1] && widths[1] == widths[2] && widths[2] == widths[3]
                && colors[0] == colors[1] && colors[1] == colors[2] && colors[2] == colors[3];
        // A single stroke at the largest width and the first colour. Example: a 100×40 box with
        // width 4 strokes a 96×36 rect at (2,2), its radii shrunk by 2.
        if (dashing || single) {
            float line = Math.max(1f, ceiling);
            float centerline = line / 2f;
            stroke(canvas, centerline, centerline, width - line, height - line,
                    dev.oneo.nsgo.Shape.inset(outer, centerline), line, colors[0], look.borderStyle);
            return;
        }
        // Each band is clamped to the box size so the inner corners stay inside it.
        float[] inner = new float[] {
                Math.min(widths[0], height), Math.min(widths[1], width),
                Math.min(widths[2], height), Math.min(widths[3], width) };

        ring.reset();
        ring.setFillType(Path.FillType.EVEN_ODD);
        dev.oneo.nsgo.Shape.roundedRect(ring, 0, 0, width, height, outer, look.continuous);
        float insetWidth = width - inner[3] - inner[1], insetHeight = height - inner[0] - inner[2];
        // When opposite bands meet or overlap there is no hole, and the ring is the full box.
        if (insetWidth > 0 && insetHeight > 0)
            dev.oneo.nsgo.Shape.ellipticRect(ring, inner[3], inner[0], insetWidth, insetHeight, innerRadii(outer, widths),
                    look.continuous);

        float cx = width / 2f, cy = height / 2f;
        int saved = canvas.save();
        // Every wedge reaches the centre. Clipping to the ring trims each one to its own band, so
        // neighbouring sides meet along the line from the outer corner to the inner corner.
        canvas.clipPath(ring);
        paint.setStyle(Paint.Style.FILL);
        // Top, right, bottom, left. Each wedge runs along its outer edge, then to its inner
        // corners and the centre.
        fill(canvas, widths[0], colors[0], 0, 0, width, 0, width - inner[1], inner[0], inner[3], inner[0], cx, cy);
        fill(canvas, widths[1], colors[1], width, 0, width, height, width - inner[1], height - inner[2], width - inner[1], inner[0], cx, cy);
        fill(canvas, widths[2], colors[2], width, height, 0, height, inner[3], height - inner[2], width - inner[1], height - inner[2], cx, cy);
        fill(canvas, widths[3], colors[3], 0, height, 0, 0, inner[3], inner[0], inner[3], height - inner[2], cx, cy);
        canvas.restoreToCount(saved);
    }

    // Strokes a rounded rectangle; style 2 is dashed, style 3 dotted.
    private void stroke(Canvas canvas, float left, float top, float width, float height,
            float[] radii, float border, int color, int style) {
        // A transparent colour or a width of zero or less draws nothing.
        if ((color >>> 24) == 0 || border <= 0) return;
        side.reset();
        dev.oneo.nsgo.Shape.roundedRect(side, left, top, width, height, radii, look.continuous);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(border);
        paint.setColor(color);
        paint.setStrokeCap(Paint.Cap.BUTT);
        // Dashes and gaps are both three widths long. Example: width 2 gives 6 on, 6 off.
        if (style == 2) paint.setPathEffect(new DashPathEffect(new float[] { border * 3, border * 3 }, 0));
        else if (style == 3) {
            // Zero-length dashes with round caps draw dots as wide as the border, spaced two
            // widths apart.
            paint.setPathEffect(new DashPathEffect(new float[] { 0, border * 2 }, 0));
            paint.setStrokeCap(Paint.Cap.ROUND);
        }
        canvas.drawPath(side, paint);
        paint.setPathEffect(null);
        paint.setStyle(Paint.Style.FILL);
    }

    // Fills one side's wedge: the outer edge (ox,oy)-(ox2,oy2), then the inner
    // corner (x,y), the center (cx,cy) and the inner corner (x2,y2).
    private void fill(Canvas canvas, float band, int color,
            float ox, float oy, float ox2, float oy2,
            float x, float y, float x2, float y2, float cx, float cy) {
        // The check uses the raw side width, so a side with a width but a clamped band still draws
        // its wedge.
        if (band <= 0 || (color >>> 24) == 0) return;
        side.reset();
        side.moveTo(ox, oy); side.lineTo(ox2, oy2); side.lineTo(x, y); side.lineTo(cx, cy); side.lineTo(x2, y2);
        side.close();
        paint.setColor(color);
        canvas.drawPath(side, paint);
    }

    /**
     * Coordinates and radii are fractions of the box size, scaled by width and height in shader.
     * kind 1 is radial, kind 2 is sweep, and any other value is linear.
     */
    static final class Gradient {
        int kind;
        float x0, y0, x1, y1;
        float cx, cy;
        float rx, ry;
        float angle;
        float[] offsets;
        int[] colors;

        Shader shader(float width, float height) {
            switch (kind) {
                case 2:
                    SweepGradient sweep = new SweepGradient(cx * width, cy * height, colors, offsets);
                    // SweepGradient starts at three o'clock; turn it so angle 0 starts at the top.
                    Matrix turn = new Matrix();
                    // angle is in degrees and turns the sweep around its centre.
                    turn.setRotate(angle - 90, cx * width, cy * height);
                    sweep.setLocalMatrix(turn);
                    return sweep;
                case 1:
                    // The radius is kept above zero, because RadialGradient rejects a radius of
                    // zero or less.
                    float baseRadius = Math.max(rx * width, 0.001f);
                    RadialGradient radial = new RadialGradient(cx * width, cy * height,
                            baseRadius, colors, offsets, Shader.TileMode.CLAMP);
                    Matrix squash = new Matrix();
                    // Scaling y turns the circle into an ellipse. Example: a 200×100 box with rx
                    // 0.5 and ry 0.5 gives a base radius of 100 and a y scale of 0.5.
                    squash.setScale(1, Math.max(ry * height, 0.001f) / baseRadius,
                            cx * width, cy * height);
                    radial.setLocalMatrix(squash);
                    return radial;
                default:
                    return new LinearGradient(x0 * width, y0 * height, x1 * width, y1 * height,
                            colors, offsets, Shader.TileMode.CLAMP);
            }
        }
    }
}
