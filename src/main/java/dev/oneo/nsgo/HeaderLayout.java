/*
 * Holds the header's dimension constants and the pure arithmetic behind its collapse. It turns
 * scroll into a collapse amount, the collapse into a 0 to 1 fraction, and that fraction into title
 * alphas. It also computes pixel positions for the container, toolbar, large band and trailing
 * action. The two-argument overloads use COLLAPSE as the large title height.
 */
package dev.oneo.nsgo;

// Pure collapse math for the large header: no Android objects.
final class HeaderLayout {

  // The toolbar band both sizes share, dp.
  static final float BAR = 64.0f;
  static final float LARGE_BAR = 152.0f;
  // The default large title height the header collapses by, dp.
  static final float COLLAPSE = 88.0f;
  static final float TITLE = 22.0f;
  static final float LARGE_TITLE = 28.0f;
  static final float LARGE_PADDING_HORIZONTAL = 16.0f;
  static final float LARGE_PADDING_BOTTOM = 28.0f;
  // The collapse fraction at which the two titles hand over.
  static final float CROSSFADE = 0.6f;

  private HeaderLayout() {}

  static float collapse(boolean large, float scrolled) {
    return collapse(large, scrolled, COLLAPSE);
  }

  // The collapse for the scroll progress: 0 while not large or at the top,
  // at most the large title's height.
  static float collapse(boolean large, float scrolled, float limit) {
    // The negated test makes NaN and any value at or below 0 yield 0; a limit of 88 with 120
    // scrolled gives 88.
    if (large && !Float.isNaN(scrolled) && !(scrolled <= 0)) {
      return Math.min(scrolled, limit);
    }
    return 0;
  }

  static float fraction(boolean large, float collapsed) {
    return fraction(large, collapsed, COLLAPSE);
  }

  // The collapse as a fraction of the large title's height; 1 when not large.
  static float fraction(boolean large, float collapsed, float limit) {
    if (!large) {
      return 1f;
    }
    // For example, 44 collapsed out of 88 gives 0.5.
    return clamp01(collapsed / limit);
  }

  static float expandedBar(boolean large, float bar) {
    return expandedBar(large, bar, COLLAPSE);
  }

  // The expanded header height, dp: the bar, plus the large title when large.
  static float expandedBar(boolean large, float bar, float largeHeight) {
    float base = Math.max(BAR, bar);
    return large ? base + largeHeight : base;
  }

  static int containerHeightPx(int full, float collapsed, float density) {
    return Math.max(0, full - Math.round(collapsed * density));
  }

  static int barTopPx(int full, float expanded, float density) {
    return Math.max(0, full - Math.round(expanded * density));
  }

  static int largeBandHeightPx(int container, int barTop, int bar) {
    return Math.max(0, container - (barTop + bar));
  }

  // Fades the large title out over the first part of the collapse.
  static float largeTitleAlpha(float fraction) {
    // Fraction 0.3 gives 1 - 0.5 = 0.5, and any fraction of 0.6 or more gives 0.
    return clamp01(1f - clamp01(fraction) / CROSSFADE);
  }

  // Fades the toolbar title in over the rest of the collapse.
  static float toolbarTitleAlpha(boolean large, float fraction) {
    if (!large) {
      return 1f;
    }
    // Fraction 0.8 gives 0.2 / 0.4 = 0.5, and anything at or below 0.6 gives 0.
    return clamp01((clamp01(fraction) - CROSSFADE) / (1f - CROSSFADE));
  }

  static int backgroundColor(int authored, boolean transparent, int surface) {
    if (authored != 0) {
      return authored;
    }
    // An authored color of 0 counts as unset.
    return transparent ? 0 : surface;
  }

  // The trailing action's top, px: centered on the large title's line, but
  // never above the bar's center.
  static int actionTopPx(int container, int barTop, int bar, int line, int padBottom, int height) {
    // For a 224px container, bar top 0, a 128px bar, a 68px line, 56px bottom padding and a 96px
    // action: max(64, 224 - 56 - 34 = 134) - 48 = 86.
    return Math.max(barTop + bar / 2, container - padBottom - line / 2) - height / 2;
  }

  // Scales the color's alpha by the given fraction.
  static int withAlpha(int color, float alpha) {
    // The unsigned shift reads the alpha byte as 0 to 255; alpha 255 scaled by 0.5 rounds to 128.
    return Math.round((color >>> 24 & 0xff) * clamp01(alpha)) << 24 | color & 0xffffff;
  }

  private static float clamp01(float value) {
    if (Float.isNaN(value) || value <= 0) return 0;
    return Math.min(value, 1f);
  }
}
