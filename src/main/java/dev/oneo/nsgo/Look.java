/*
 * Holds one node's visual state and turns it into Android View calls. apply compares the Look with
 * the one last recorded on the Box. It redecorates the box only when drawing fields change, and
 * writes only view properties whose values moved. Filter effects are rebuilt only when sameEffects
 * reports a difference. mix interpolates between two Looks for chosen channel groups. animatedInto
 * overlays animated channel values onto a copy, scaling lengths by a factor.
 */
package dev.oneo.nsgo;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.os.Build;
import android.view.View;

import java.util.Arrays;

// The visual style of a renderable node; unset channels stay identity.
final class Look {
  float opacity = 1f;
  float translateX, translateY;
  float scaleX = 1f, scaleY = 1f;
  float rotation;
  // Authored scale values; zero means unset.
  float rawScale, rawScaleX, rawScaleY;
  int background, borderColor;
  float radius, border;
  /**
   * When true, borders and borderColors hold per-side values that replace border and borderColor.
   */
  boolean sides;
  final float[] borders = new float[4];
  final int[] borderColors = new int[4];
  /**
   * Per-corner radii; when non-null, these are used instead of radius.
   */
  float[] corners;
  boolean continuous;
  int borderStyle;
  Outline outline;
  Shadow[] shadows = {};
  Box.Gradient[] gradients = {};
  int shadowColor;
  float shadowRadius;
  float rotationX, rotationY;
  float cameraDistance;
  float originX, originY;
  boolean backfaceHidden;
  float childPerspective;
  float[] colorMatrix;
  float blur;
  Shadow dropShadow;
  int blend;

  static final class Outline { float width, offset; int color, style; }
  static final class Shadow { float dx, dy, blur, spread; int color; boolean inset; }

  Look copy() {
    Look copy = new Look();
    copy.copyFrom(this);
    return copy;
  }

  /**
   * Only borders and borderColors are copied element by element. corners, outline, shadows,
   * gradients, colorMatrix and dropShadow are shared by reference.
   */
  void copyFrom(Look s) {
    background = s.background;
    borderColor = s.borderColor;
    shadowColor = s.shadowColor;
    radius = s.radius;
    border = s.border;
    opacity = s.opacity;
    shadowRadius = s.shadowRadius;
    translateX = s.translateX;
    translateY = s.translateY;
    scaleX = s.scaleX;
    scaleY = s.scaleY;
    rotation = s.rotation;
    rawScale = s.rawScale;
    rawScaleX = s.rawScaleX;
    rawScaleY = s.rawScaleY;
    sides = s.sides;
    // These two arrays are final, so their contents are copied rather than their references.
    System.arraycopy(s.borders, 0, borders, 0, 4);
    System.arraycopy(s.borderColors, 0, borderColors, 0, 4);
    corners = s.corners;
    continuous = s.continuous;
    borderStyle = s.borderStyle;
    outline = s.outline;
    shadows = s.shadows;
    gradients = s.gradients;
    rotationX = s.rotationX;
    rotationY = s.rotationY;
    cameraDistance = s.cameraDistance;
    originX = s.originX;
    originY = s.originY;
    backfaceHidden = s.backfaceHidden;
    childPerspective = s.childPerspective;
    colorMatrix = s.colorMatrix;
    blur = s.blur;
    dropShadow = s.dropShadow;
    blend = s.blend;
  }

  /**
   * Compares only the fields box decoration uses. shadows and gradients count as equal only when
   * they are the same array or both are empty, so distinct non-empty arrays always report a
   * difference.
   */
  boolean sameBox(Look o) {
    if (o == this) return true;
    if (o == null || background != o.background || borderColor != o.borderColor
        || radius != o.radius || border != o.border || sides != o.sides
        || continuous != o.continuous || borderStyle != o.borderStyle) return false;
    if (sides) {
      for (int i = 0; i < 4; i++)
        if (borders[i] != o.borders[i] || borderColors[i] != o.borderColors[i]) return false;
    }
    if (corners != o.corners && !Arrays.equals(corners, o.corners)) return false;
    if (outline != o.outline && (outline == null || o.outline == null
        || outline.width != o.outline.width || outline.offset != o.outline.offset
        || outline.color != o.outline.color || outline.style != o.outline.style)) return false;
    if (shadows != o.shadows && (shadows.length != 0 || o.shadows.length != 0)) return false;
    if (gradients != o.gradients && (gradients.length != 0 || o.gradients.length != 0)) return false;
    return true;
  }

  /**
   * Compares the inputs of effects(); apply re-runs effects only when this returns false.
   */
  boolean sameEffects(Look o) {
    if (o == this) return true;
    if (o == null || blur != o.blur || blend != o.blend) return false;
    if (colorMatrix != o.colorMatrix && !Arrays.equals(colorMatrix, o.colorMatrix)) return false;
    if (dropShadow != o.dropShadow && (dropShadow == null || o.dropShadow == null
        || dropShadow.dx != o.dropShadow.dx || dropShadow.dy != o.dropShadow.dy
        || dropShadow.blur != o.dropShadow.blur || dropShadow.spread != o.dropShadow.spread
        || dropShadow.color != o.dropShadow.color || dropShadow.inset != o.dropShadow.inset))
      return false;
    return true;
  }

  /**
   * Starts from a copy of b, so channels outside flags take b's values. flags 0 mixes every group;
   * otherwise bit 1 is opacity, 2 background, 4 transform, 8 border and 16 shadow.
   */
  static Look mix(Look a, Look b, float t, int flags) {
    Look look = b.copy();
    if (has(flags, 1)) look.opacity = Math.max(0, Math.min(1, mix(a.opacity, b.opacity, t)));
    if (has(flags, 2)) look.background = mix(a.background, b.background, t);
    if (has(flags, 8)) {
      look.borderColor = mix(a.borderColor, b.borderColor, t);
      look.border = Math.max(0, mix(a.border, b.border, t));
      look.radius = Math.max(0, mix(a.radius, b.radius, t));
      // Sides are mixed through side() and sideColor(), so a uniform border on one end blends
      // against per-side values on the other.
      look.sides = a.sides || b.sides;
      for (int i = 0; i < 4; i++) {
        look.borders[i] = Math.max(0, mix(a.side(i), b.side(i), t));
        look.borderColors[i] = mix(a.sideColor(i), b.sideColor(i), t);
      }
    }
    if (has(flags, 16)) {
      look.shadowColor = mix(a.shadowColor, b.shadowColor, t);
      look.shadowRadius = Math.max(0, mix(a.shadowRadius, b.shadowRadius, t));
    }
    if (has(flags, 4)) {
      look.translateX = mix(a.translateX, b.translateX, t);
      look.translateY = mix(a.translateY, b.translateY, t);
      look.scaleX = mix(a.scaleX, b.scaleX, t);
      look.scaleY = mix(a.scaleY, b.scaleY, t);
      look.rotation = mix(a.rotation, b.rotation, t);
    }
    return look;
  }

  // Writes only the view properties that changed since the last applied Look.
  void apply(View view, Box box) {
    // The box is redecorated only when box.sameLook reports a change.
    if (!box.sameLook(this)) box.decorate(this);
    Look was = box.applied();
    // A hidden backface zeroes alpha when the view faces away. rotationY 180 with rotationX 0
    // gives 1 × -1 < 0, so it is hidden; both at 180 give +1, so it is visible.
    float alpha = backfaceHidden && Math.cos(Math.toRadians(rotationX)) * Math.cos(Math.toRadians(rotationY)) < 0 ? 0 : opacity;
    if (was == null || alpha != box.appliedAlpha()) view.setAlpha(alpha);
    // The shadow is drawn through elevation, so it needs a non-transparent color and a positive
    // radius; otherwise elevation is 0.
    boolean casts = (shadowColor >>> 24) != 0 && shadowRadius > 0f;
    float elevation = casts ? shadowRadius : 0f;
    if (was == null || elevation != box.appliedElevation()) view.setElevation(elevation);
    // Shadow colors are written again whenever casting resumes, not only when the color changes.
    if (casts && (was == null || !box.appliedShadowed() || shadowColor != was.shadowColor)) {
      view.setOutlineAmbientShadowColor(shadowColor);
      view.setOutlineSpotShadowColor(shadowColor);
    }
    if (was == null || translateX != was.translateX) view.setTranslationX(translateX);
    if (was == null || translateY != was.translateY) view.setTranslationY(translateY);
    if (was == null || scaleX != was.scaleX) view.setScaleX(scaleX);
    if (was == null || scaleY != was.scaleY) view.setScaleY(scaleY);
    if (was == null || rotation != was.rotation) view.setRotation(rotation);
    if (was == null || rotationX != was.rotationX) view.setRotationX(rotationX);
    if (was == null || rotationY != was.rotationY) view.setRotationY(rotationY);
    if (cameraDistance > 0f && (was == null || cameraDistance != was.cameraDistance)) view.setCameraDistance(cameraDistance);
    // The pivot is set on every call because it depends on the current view size. origin is an
    // offset from the center: a 100×50 view with originX 10 gets pivot (60, 25).
    if (originX != 0f || originY != 0f) {
      view.setPivotX(view.getWidth() / 2f + originX);
      view.setPivotY(view.getHeight() / 2f + originY);
    } else if (view.isPivotSet()) view.resetPivot();
    if (was == null || !sameEffects(was)) effects(view);
    // Recording after the writes lets the next call diff against exactly what was applied.
    box.recordApplied(this, alpha, elevation, casts);
  }

  // On API 31+ the color matrix, blur and drop shadow become a RenderEffect chain; below that the
  // matrix goes into a hardware layer's paint. Blend modes always use the layer paint.
  private void effects(View view) {
    ColorMatrixColorFilter cm = null;
    if (colorMatrix != null) {
      float[] matrix = colorMatrix.clone();
      // The offset column (indices 4, 9, 14, 19) is scaled by 255 because ColorMatrix adds offsets
      // in 0–255 units. The clone leaves the stored matrix unchanged.
      for (int i = 4; i < 20; i += 5) matrix[i] *= 255f;
      cm = new ColorMatrixColorFilter(new ColorMatrix(matrix));
    }
    if (Build.VERSION.SDK_INT >= 31) {
      RenderEffect chain = null;
      if (cm != null) chain = RenderEffect.createColorFilterEffect(cm);
      if (blur > 0f) {
        RenderEffect b = RenderEffect.createBlurEffect(blur, blur, Shader.TileMode.DECAL);
        // createChainEffect applies its inner effect first, so the color filter runs before the
        // blur.
        chain = chain == null ? b : RenderEffect.createChainEffect(b, chain);
      }
      if (dropShadow != null && (dropShadow.color >>> 24) != 0) chain = dropShadow(chain, dropShadow);
      view.setRenderEffect(chain);
      // The render effect already carries the matrix, so it is kept out of the layer paint.
      cm = null;
    }
    // A hardware layer is used for a color filter below API 31, or for any blend; otherwise an
    // existing layer is dropped.
    if (cm != null || blend != 0) {
      Paint paint = new Paint();
      paint.setColorFilter(cm);
      // Blend indices past the table clamp to its last mode.
      if (blend != 0 && Build.VERSION.SDK_INT >= 29) paint.setBlendMode(BLENDS[Math.min(blend, BLENDS.length - 1)]);
      view.setLayerType(View.LAYER_TYPE_HARDWARE, paint);
    } else if (view.getLayerType() != View.LAYER_TYPE_NONE)
      view.setLayerType(View.LAYER_TYPE_NONE, null);
  }

  // Content alpha shape, tinted, blurred, offset and drawn under the content.
  private static RenderEffect dropShadow(RenderEffect content, Shadow shadow) {
    // With no other effect, a zero offset effect serves as the plain view content.
    RenderEffect source = content != null ? content : RenderEffect.createOffsetEffect(0, 0);
    // SRC_IN keeps the content's alpha and replaces its color with the shadow color.
    RenderEffect tinted = RenderEffect.createColorFilterEffect(
        new PorterDuffColorFilter(shadow.color, PorterDuff.Mode.SRC_IN), source);
    // Converts the blur length to a Gaussian sigma. Blur 10 gives (5 - 0.5) / 0.57735 ≈ 7.79; blur
    // 1 or less gives 0, and the blur step is skipped.
    float sigma = Math.max(0f, (shadow.blur / 2f - 0.5f) / 0.57735f);
    if (sigma > 0f) tinted =
        RenderEffect.createBlurEffect(sigma, sigma, tinted, Shader.TileMode.DECAL);
    // The offset shadow is the destination and the content is the source, so SRC_OVER draws the
    // content on top.
    return RenderEffect.createBlendModeEffect(
        RenderEffect.createOffsetEffect(shadow.dx, shadow.dy, tinted), source,
        android.graphics.BlendMode.SRC_OVER);
  }

  /**
   * Indexed by blend. The table is null below API 29, where effects never reads it.
   */
  private static final android.graphics.BlendMode[] BLENDS = Build.VERSION.SDK_INT >= 29 ? new android.graphics.BlendMode[] {
      android.graphics.BlendMode.SRC_OVER, android.graphics.BlendMode.MULTIPLY,
      android.graphics.BlendMode.SCREEN, android.graphics.BlendMode.OVERLAY,
      android.graphics.BlendMode.DARKEN, android.graphics.BlendMode.LIGHTEN,
      android.graphics.BlendMode.COLOR_DODGE, android.graphics.BlendMode.COLOR_BURN,
      android.graphics.BlendMode.HARD_LIGHT, android.graphics.BlendMode.SOFT_LIGHT,
      android.graphics.BlendMode.DIFFERENCE, android.graphics.BlendMode.EXCLUSION,
      android.graphics.BlendMode.HUE, android.graphics.BlendMode.SATURATION,
      android.graphics.BlendMode.COLOR, android.graphics.BlendMode.LUMINOSITY,
      android.graphics.BlendMode.PLUS} : null;

  /**
   * Derives scaleX and scaleY from the authored raw values.
   */
  void combineScales() {
    float[] scales = scales(rawScale, rawScaleX, rawScaleY);
    scaleX = scales[0];
    scaleY = scales[1];
  }

  // Per-axis scales override the scalar; zero means unset.
  private static float[] scales(float scale, float x, float y) {
    // Scale 2, x 0, y 3 gives (2, 3); all zero gives (1, 1).
    float sx = scale == 0 ? 1 : scale, sy = sx;
    if (x != 0) sx = x;
    if (y != 0) sy = y;
    return new float[] {sx, sy};
  }

  // This Look with the animated channels of `v` applied, as a fresh Look.
  Look animated(Animator.Values v, float f) {
    Look out = new Look();
    animatedInto(out, v, f);
    return out;
  }

  // animated() into a caller-owned Look; lengths are multiplied by `f`.
  void animatedInto(Look look, Animator.Values v, float f) {
    // Starts from a full copy, so channels v does not animate keep this Look's values.
    look.copyFrom(this);
    if (v.has(0)) look.opacity = v.opacity;
    if (v.has(1)) look.translateX = v.translateX * f;
    if (v.has(2)) look.translateY = v.translateY * f;
    boolean s = v.has(3), x = v.has(4), y = v.has(5);
    if (s || x || y) {
      // Animated scale channels merge with authored ones. Animating only scale 2 over an authored
      // scaleY of 3 gives (2, 3).
      float sc = s ? v.scale : rawScale, sx = x ? v.scaleX : rawScaleX,
          sy = y ? v.scaleY : rawScaleY;
      float[] scales = scales(sc, sx, sy);
      look.scaleX = scales[0];
      look.scaleY = scales[1];
    }
    if (v.has(6)) look.rotation = v.rotate;
    if (v.has(7)) {
      look.background = Text.argb(v.background);
    }
    if (v.has(8)) {
      look.borderColor = Text.argb(v.borderColor);
      // With per-side borders on, every side takes the animated color; otherwise the per-side
      // colors would hide the change.
      if (look.sides) Arrays.fill(look.borderColors, look.borderColor);
    }
    if (v.has(9)) look.shadowColor = Text.argb(v.shadowColor);
    if (v.has(10)) look.shadowRadius = v.shadowRadius * f;
    // Scales the shadow color's alpha by the clamped opacity.
    if (v.has(11)) {
      // Shadow alpha 128 at opacity 0.5 gives alpha 64; the RGB bits are kept.
      int alpha = Math.round((look.shadowColor >>> 24 & 0xff)*Math.max(0, Math.min(1, v.shadowOpacity)));
      look.shadowColor = (look.shadowColor & 0xffffff) | (alpha << 24);
    }
    if (v.has(13)) look.rotationX = v.rotateX;
    if (v.has(14)) look.rotationY = v.rotateY;
  }

  // Effective per-side border: the four-side values when set, the uniform one otherwise.
  float side(int i) { return sides ? borders[i] : border; }

  /**
   * The color counterpart of side().
   */
  int sideColor(int i) { return sides ? borderColors[i] : borderColor; }

  /**
   * Any positive corner counts, and corners, when set, take precedence over radius.
   */
  boolean rounded() {
    return corners != null ? (corners[0] > 0 || corners[1] > 0 || corners[2] > 0 || corners[3] > 0)
        : radius > 0;
  }

  // Rounded fill under a visible uniform border, one of them opaque, style not 2 or 3, no gradients.
  boolean hasRim() {
    int bg = background >>> 24, bc = borderColor >>> 24;
    return rounded() && border > 0 && !sides && bc != 0 && bg != 0 && (bg == 255 || bc == 255)
        && borderStyle != 2 && borderStyle != 3 && gradients.length == 0;
  }

  // The border color composited over the background.
  int rimColor() { return over(borderColor, background); }

  /**
   * Three quarters of the border width; a border of 4 gives 3.
   */
  float rimInset() { return border * 3f / 4f; }

  // Source-over composite, opaque result.
  static int over(int src, int dst) {
    // 0x80FF0000 over 0xFF0000FF gives red (255·128 + 127) / 255 = 128 and blue (255·127 + 127) /
    // 255 = 127, so the result is 0xFF80007F.
    int sa = src >>> 24, one = 255 - sa;
    return 0xff000000
        | (((((src >>> 16) & 0xff)*sa + ((dst >>> 16) & 0xff)*one + 127)/255) << 16)
        | (((((src >>> 8) & 0xff)*sa + ((dst >>> 8) & 0xff)*one + 127)/255) << 8)
        | ((src & 0xff)*sa + (dst & 0xff)*one + 127)/255;
  }

  /**
   * flags 0 selects every channel.
   */
  private static boolean has(int flags, int bit) { return flags == 0 || (flags & bit) != 0; }

  private static float mix(float a, float b, float t) { return a + (b - a)*t; }

  /**
   * Blends packed ARGB one byte at a time, alpha included. 0xFF000000 to 0xFFFFFFFF at t 0.5 gives
   * 0xFF808080, because 127.5 rounds to 128.
   */
  private static int mix(int a, int b, float t) {
    int r = 0;
    for (int s = 0; s < 32; s += 8) {
      int ca = (a >>> s) & 0xff, cb = (b >>> s) & 0xff;
      // Per-channel interpolation, rounded to nearest.
      r |= Math.max(0, Math.min(255, Math.round(ca + (cb - ca)*t))) << s;
    }
    return r;
  }
}
