/*
 * Builds and drives a navigation header: a FrameLayout holding a platform Toolbar and, below it, a
 * band with a single-line large title that collapses as the page scrolls. configure reads one
 * header description from a stream, in a fixed order with no framing, and fills the start, end and
 * title slots with views looked up by id. It then calls colors and collapse so that every default
 * is re-evaluated with the new flags. follow and measure feed scroll progress and measured sizes
 * into collapsed, measuredBar and largeHeight, and collapse turns these into layout params through
 * the pure math in HeaderLayout. applyTitleState cross-fades the two titles and moves
 * accessibility importance between them.
 */
package dev.oneo.nsgo;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toolbar;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.function.IntFunction;

final class Header {

  // The standard and grown band heights, dp.
  static final float BAR = HeaderLayout.BAR;
  static final float LARGE_BAR = HeaderLayout.LARGE_BAR;

  /**
   * The root container handed to the owner. Its height is the configured height minus the current
   * collapse, and it clips its children, so the large band shrinks from the bottom as the header
   * collapses.
   */
  final FrameLayout view;

  private final Toolbar toolbar;
  // Last reported values, kept for the owner.
  float reported;
  float[] reportedInsets;
  float reportedTitleWidth;
  // The strip below the toolbar for the large title; hidden when the header
  // is not large.
  private final FrameLayout largeBand;
  private final TextView largeTitle;
  private final BackArrow arrow;
  /**
   * Pixels per dp, used for every dp-to-px conversion in this class.
   */
  private final float density;

  // The toolbar title's own typeface, captured on its first styling; the
  // fallback for toolbar text that carries no family.
  private Typeface toolbarTypeface;
  // The toolbar's default end content inset.
  private final int toolbarEndInset;
  // The current trailing action beside the large title, placed by translation.
  private View trailing;
  private final Typeface largeTypeface;

  // Fonts of the toolbar title and the large title, re-read on every configure.
  private HeaderFont titleFont = new HeaderFont();
  private HeaderFont largeTitleFont = new HeaderFont();

  // The current collapse, dp.
  private float collapsed;

  // The large title's measured height, dp; defaults to the fixed geometry
  // for headers never measured.
  private float largeHeight = HeaderLayout.COLLAPSE;

  // The bar's measured height, dp, never below the 64dp floor.
  private float measuredBar = BAR;
  // The configured height, px.
  private int full;

  /**
   * Whether the large title band is in use; while false, collapsed stays 0 and follow ignores
   * scroll.
   */
  private boolean large;
  // Whether the trailing slot sits beside the large title rather than
  // in the toolbar.
  private boolean rightWithLargeTitle;

  private boolean dark;
  // Authored colors, 0 when unset.
  private int background;
  private int titleColor;
  private int tint;
  // The resolved color of the title text, the theme's when unset.
  private int resolvedTitleColor;

  // The toolbar title's last-written color, so unchanged colors are not
  // written again.
  private int lastToolbarTitleColor;
  /**
   * False forces applyTitleState to write the toolbar title color even if it equals
   * lastToolbarTitleColor; colors() clears it after the theme colors may have changed.
   */
  private boolean titleColorApplied;

  /**
   * A font spec read from the stream; an empty family, a size of 0, weight 0 and upright all mean
   * inherit.
   */
  private static final class HeaderFont {
    String family = "";
    float size;
    int weight; // 0 = inherit
    boolean italic;

    /**
     * Reads the family string, a float size, an unsigned 16-bit weight and a flags byte whose
     * index 0 is italic, in that order.
     */
    static HeaderFont read(DataInputStream in) throws IOException {
      HeaderFont f = new HeaderFont();
      f.family = Protocol.readString(in);
      f.size = in.readFloat();
      f.weight = in.readUnsignedShort();
      f.italic = Protocol.flag(in.readUnsignedByte(), 0);
      return f;
    }

    /**
     * Applies size and typeface. The size is set in sp, and a size of 0 or below falls back to
     * defaultDp. When any field is set, a missing weight takes the base typeface's weight, or 400
     * with no base, so setting only italic keeps the base weight.
     */
    void apply(TextView view, float defaultDp, Typeface base) {
      view.setTextSize(TypedValue.COMPLEX_UNIT_SP, size > 0 ? size : defaultDp);
      // An empty family, no weight override and upright inherit the base
      // typeface.
      view.setTypeface(family.isEmpty() && weight == 0 && !italic
          ? base
          : Text.typeface(family, weight > 0 ? weight
              : (base != null ? base.getWeight() : 400), italic));
    }
  }

  // Installed title slot view.
  private View titleHolder;
  /**
   * Whether the title slot holder stretches to the toolbar's width; titleWidth reports a width
   * only then.
   */
  private boolean titleFills;

  // The scroll progress the collapse has followed, dp.
  private float scrolled;

  // Whether the header paints no backdrop of its own.
  private boolean transparent;
  // The configured height, dp.
  float heightPoints;
  // Installed custom title, rendered in the toolbar's title position.
  private View customTitle;

  // The settled accessibility importance state of the two titles.
  private int a11yState = -1;

  /**
   * Builds the view tree once: the toolbar at the top with BAR height, then the large band with
   * zero height and GONE. All later sizes come from collapse, and back runs on navigation clicks.
   */
  Header(Context context, float density, Runnable back) {
    this.density = density;
    // Re-places the trailing action after every layout, because placeTrailing reads the large
    // title's measured height, which is current only after layout.
    view = new FrameLayout(context) {
      @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        placeTrailing();
      }
    };
    // With no outline, the Z lift raises the header above lower siblings but casts no shadow.
    view.setOutlineProvider(null);
    view.setTranslationZ(1f);
    view.setClipChildren(true);
    toolbar = new Toolbar(context);
    // Captured before any configure, so a later configure without a trailing action can fall back
    // to this inset through the max with titleInset.
    toolbarEndInset = toolbar.getContentInsetEnd();
    toolbar.setBackgroundColor(Color.TRANSPARENT);
    // Created once and reused as the navigation icon; colors() recolors it.
    arrow = new BackArrow(density);
    toolbar.setNavigationOnClickListener(v -> back.run());
    view.addView(toolbar, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        Math.round(BAR * density),
        Gravity.TOP));

    largeBand = new FrameLayout(context);
    largeBand.setClipChildren(true);
    // Stays hidden until collapse gives the band a positive height.
    largeBand.setVisibility(View.GONE);
    largeTitle = new TextView(context);
    // Capture the default typeface before configure restyles this title.
    largeTypeface = largeTitle.getTypeface();
    largeTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28f);
    largeTitle.setSingleLine(true);
    largeTitle.setEllipsize(TextUtils.TruncateAt.END);
    largeTitle.setTextAlignment(TextView.TEXT_ALIGNMENT_VIEW_START);
    // The 16dp start and end padding is overwritten by configure, which widens the end padding
    // past a trailing action.
    int pad = Math.round(16 * density);
    int bottom = Math.round(HeaderLayout.LARGE_PADDING_BOTTOM * density);
    largeTitle.setPaddingRelative(pad, 0, pad, bottom);
    largeBand.addView(largeTitle, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.WRAP_CONTENT,
        Gravity.START | Gravity.BOTTOM));
    // Zero height here; collapse writes the real height and top margin.
    view.addView(largeBand, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, 0, Gravity.TOP));
  }

  // Whether the header is not visible.
  boolean hidden() {
    return view.getVisibility() != View.VISIBLE;
  }

  // Whether the header paints no backdrop of its own.
  boolean transparent() {
    return transparent;
  }

  // Re-resolves the bar's colors for the given scheme. The back arrow's
  // default follows the title text color.
  void colors(boolean dark) {
    // The scheme is stored so that configure can call colors(dark) again once new flags are in
    // place.
    this.dark = dark;
    // Platform dark or light theme, picked by the scheme.
    Context resolved = new ContextThemeWrapper(view.getContext(),
        dark ? 16974121 : 16974124);
    // Falls back to white or near-black when the theme does not resolve textColorPrimary.
    int defaultText = themeColor(resolved, android.R.attr.textColorPrimary,
        dark ? 0xFFFFFFFF : 0xFF1F2328);
    // A nonzero authored title color overrides the theme color; 0 means unset.
    resolvedTitleColor = titleColor != 0 ? Text.argb(titleColor) : defaultText;
    largeTitle.setTextColor(resolvedTitleColor);
    int surface = themeColor(resolved, android.R.attr.colorBackground,
        dark ? 0xFF000000 : 0xFFFFFFFF);
    // An explicit authored color wins over the transparent or themed default.
    int barColor = background != 0 ? Text.argb(background) : Color.TRANSPARENT;
    // With no authored background, a header that is not transparent gets the theme surface color
    // and a transparent one gets 0, fully clear.
    int chrome = HeaderLayout.backgroundColor(barColor, transparent, surface);
    view.setBackgroundColor(chrome);
    arrow.setColor(tint != 0 ? Text.argb(tint) : defaultText);
    // Forces the toolbar title color to be written again.
    titleColorApplied = false;
    // Rewrites the toolbar title color from the new resolvedTitleColor, scaled by the current
    // collapse alpha.
    applyTitleState();
  }

  /**
   * Reads, in order: the title, a flags byte (hidden, transparent, large, back, noBack and, at
   * index 7, rightWithLargeTitle), a second byte whose index 0 is titleFills, the up description,
   * the background, title and tint colors, the left, right and title slot ids, the bar height in
   * dp, then the toolbar and large title fonts.
   */
  void configure(DataInputStream in, IntFunction<View> views) throws IOException {
    String title = Protocol.readString(in);
    int flags = in.readUnsignedByte();
    boolean hidden = Protocol.flag(flags, 0);
    boolean transparentFlag = Protocol.flag(flags, 1);
    large = Protocol.flag(flags, 2);
    boolean back = Protocol.flag(flags, 3);

    boolean noBack = Protocol.flag(flags, 4);
    rightWithLargeTitle = Protocol.flag(flags, 7);
    titleFills = Protocol.flag(in.readUnsignedByte(), 0);
    String upDescription = Protocol.readString(in);
    int backgroundArgb = in.readInt();
    int titleArgb = in.readInt();
    int tintArgb = in.readInt();
    int leftId = in.readInt();
    int rightId = in.readInt();
    int titleViewId = in.readInt();
    float barDp = in.readFloat();
    titleFont = HeaderFont.read(in);
    largeTitleFont = HeaderFont.read(in);
    background = backgroundArgb;
    titleColor = titleArgb;
    tint = tintArgb;
    transparent = transparentFlag;
    // Chrome takes effect below, in colors(), once flags are assigned.

    // A header that is not large never collapses.
    if (!large) collapsed = 0f;

    heightPoints = barDp;
    // The configured height in px, the base from which collapse subtracts; for example, 152dp at
    // density 2 gives 304.
    full = Math.round(barDp * density);
    view.setVisibility(hidden ? View.GONE : View.VISIBLE);
    // A custom title view replaces the toolbar's text title.
    toolbar.setTitle(titleViewId != 0 ? null : title);
    // The large title always gets the text, even when a custom view replaces the toolbar's text
    // title.
    largeTitle.setText(title);
    largeTitleFont.apply(largeTitle, HeaderLayout.LARGE_TITLE, largeTypeface);
    // If the toolbar has no TextView child, this styling is skipped.
    styleToolbarTitle();

    // The arrow shows only when back is set and noBack is not; an empty up description falls back
    // to the platform's default string.
    boolean showBack = back && !noBack;
    toolbar.setNavigationIcon(showBack ? arrow : null);
    toolbar.setNavigationContentDescription(
        showBack ? upDescription(upDescription) : null);
    // Remove every slot holder and the trailing action before the slots
    // are filled again.
    if (titleHolder instanceof Holder h) h.fills = false;
    // Walks backwards so each removal does not shift indices still to visit; only Holder children
    // go, so the toolbar's own title and navigation views stay.
    for (int i = toolbar.getChildCount() - 1; i >= 0; i--) {
      if (toolbar.getChildAt(i) instanceof Holder) toolbar.removeViewAt(i);
    }
    // Removed only while still parented to the container, since the views lookup may have moved it
    // elsewhere.
    if (trailing != null && trailing.getParent() == view) view.removeView(trailing);
    trailing = null;

    add(views, leftId, Gravity.START, false);
    int titleInset = 0;
    // The end slot sits beside the large title only when the header is large, rightWithLargeTitle
    // is set and an id is given; otherwise it goes into the toolbar at END.
    if (large && rightWithLargeTitle && rightId != 0) {
      trailing = views.apply(rightId);
      if (trailing != null) {
        if (trailing.getParent() instanceof ViewGroup pg) pg.removeView(trailing);
        ViewGroup.LayoutParams tl = trailing.getLayoutParams();
        // A missing or non-positive width or height, including the negative MATCH_PARENT and
        // WRAP_CONTENT constants, becomes 1px.
        int tw = tl != null ? Math.max(1, tl.width) : 1;
        int th = tl != null ? Math.max(1, tl.height) : 1;
        // Pinned to END and TOP; its vertical position comes from translationY in placeTrailing.
        FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(
            tw, th, Gravity.END | Gravity.TOP);
        tlp.setMarginEnd(Math.round(12 * density));
        view.addView(trailing, tlp);
        // Reserves the action's width plus 28dp; for example, a 96px action at density 2 gives
        // 152px, used as the toolbar's end inset and the large title's end padding.
        titleInset = tw + Math.round(28 * density);
      }
    } else {
      add(views, rightId, Gravity.END, false);
    }
    // The title slot becomes both customTitle, faded by applyTitleState, and titleHolder, measured
    // by titleWidth; both are null when there is no title view id.
    customTitle = titleHolder = add(views, titleViewId, Gravity.START, titleFills);

    // The end inset never falls below the toolbar's original default.
    toolbar.setContentInsetsRelative(toolbar.getContentInsetStart(),
        Math.max(toolbarEndInset, titleInset));
    // Keep the large title's end clear of the trailing action.
    largeTitle.setPaddingRelative(Math.round(HeaderLayout.LARGE_PADDING_HORIZONTAL * density), 0,
        Math.max(Math.round(HeaderLayout.LARGE_PADDING_HORIZONTAL * density), titleInset),
        Math.round(HeaderLayout.LARGE_PADDING_BOTTOM * density));
    // Forces applyTitleState to rewrite accessibility importance for the new views, even if the
    // state value is unchanged.
    a11yState = -1;
    // Re-evaluate every default with the new flags in place.
    colors(dark);
    // Re-lays out for the new full height; like colors() above, this ends in applyTitleState.
    collapse();
  }

  // Follows the page's scroll progress while the header is large.
  void follow(float scrollDp) {
    if (!large) return;
    scrolled = scrollDp;
    // The collapse is the scroll clamped to the range 0 to largeHeight; with largeHeight 88, a
    // scroll of 40 gives 40 and a scroll of 200 gives 88.
    float next = HeaderLayout.collapse(true, scrollDp, largeHeight);
    // Once the header is fully collapsed or back at the top, further scroll events cause no layout
    // work.
    if (next == collapsed) return;
    collapsed = next;
    collapse();
  }

  // Lays out the container, toolbar and large band for the current collapse.
  private void collapse() {
    // Full height minus the collapse in px, floored at 0; full 304px with 40dp collapsed at
    // density 2 gives 224px.
    int containerHeight = HeaderLayout.containerHeightPx(full, collapsed, density);
    ViewGroup.LayoutParams cp = view.getLayoutParams();
    // Until the owner attaches the view there are no params, so fresh ones are made; after that
    // the height is written only when it changes, to avoid needless layout requests.
    if (cp == null) {
      view.setLayoutParams(new FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.MATCH_PARENT, containerHeight, Gravity.TOP));
    } else if (cp.height != containerHeight) {
      cp.height = containerHeight;
      view.setLayoutParams(cp);
    }
    int barPx = Math.round(measuredBar * density);
    float barBase = HeaderLayout.expandedBar(large, measuredBar, largeHeight);
    // Puts the toolbar so that it, plus the expanded large title, ends at the bottom of the full
    // height; full 352px with 152dp expanded at density 2 (304px) gives a top of 48px, and the
    // result is 0 when the expanded height exceeds full.
    int barTop = HeaderLayout.barTopPx(full, barBase, density);
    // The toolbar was added with FrameLayout params in the constructor, so the cast holds.
    FrameLayout.LayoutParams tp = (FrameLayout.LayoutParams) toolbar.getLayoutParams();
    if (tp.height != barPx || tp.topMargin != barTop) {
      tp.height = barPx;
      tp.topMargin = barTop;
      toolbar.setLayoutParams(tp);
    }
    // Whatever is left of the container below the toolbar; a 224px container with top 0 and a
    // 128px bar leaves 96px, and at full collapse it reaches 0 and the band is hidden.
    int bandHeight = large
        ? HeaderLayout.largeBandHeightPx(containerHeight, barTop, barPx)
        : 0;
    if (bandHeight > 0) {
      int bandTop = barTop + barPx;
      FrameLayout.LayoutParams bp = (FrameLayout.LayoutParams) largeBand.getLayoutParams();
      if (bp.height != bandHeight || bp.topMargin != bandTop) {
        bp.height = bandHeight;
        bp.topMargin = bandTop;
        largeBand.setLayoutParams(bp);
      }
      if (largeBand.getVisibility() != View.VISIBLE) largeBand.setVisibility(View.VISIBLE);
    } else if (largeBand.getVisibility() != View.GONE) {
      largeBand.setVisibility(View.GONE);
    }
    // Title alphas and the trailing action's position both depend on the new collapse, so both are
    // refreshed after the layout change.
    applyTitleState();
    placeTrailing();
  }

  // Places the trailing action against the large title's line.
  private void placeTrailing() {
    if (trailing == null) return;
    float base = HeaderLayout.expandedBar(large, measuredBar, largeHeight);
    int barTop = HeaderLayout.barTopPx(full, base, density);
    int padBottom = largeTitle.getPaddingBottom();
    // Takes the larger of the font line height and the measured text height without its bottom
    // padding, so a title not yet measured still gives a usable line height.
    int lineH = Math.max(largeTitle.getLineHeight(),
        largeTitle.getMeasuredHeight() - padBottom);
    int h = trailing.getLayoutParams().height;
    // Centers the action on the large title's line, measured up from the container's bottom, but
    // never above the toolbar's center; as the container shrinks, the action slides up until it
    // rests on the bar.
    trailing.setTranslationY(
        HeaderLayout.actionTopPx(
            HeaderLayout.containerHeightPx(full, collapsed, density),
            barTop,
            Math.round(measuredBar * density),
            lineH,
            padBottom,
            h));
  }

  // Writes the titles' alpha for the collapse and moves accessibility
  // importance between them as they cross over.
  private void applyTitleState() {
    boolean large = this.large;
    // Runs from 0 at the top to 1 when fully collapsed; it is always 1 when the header is not
    // large.
    float progress = HeaderLayout.fraction(large, collapsed, largeHeight);
    // Progress 0.3 gives the large title alpha 0.5 while the toolbar title stays at 0 until 0.6;
    // progress 0.8 gives the toolbar title 0.5.
    largeTitle.setAlpha(large ? HeaderLayout.largeTitleAlpha(progress) : 0f);
    // An installed custom title fades in with the toolbar title.
    if (customTitle != null) {
      float a = HeaderLayout.toolbarTitleAlpha(large, progress);
      customTitle.setAlpha(a);
      // INVISIBLE rather than GONE keeps the custom title's space in the toolbar while it is faded
      // out, and its subtree is hidden from accessibility.
      customTitle.setVisibility(a > 0f ? View.VISIBLE : View.INVISIBLE);
      customTitle.setImportantForAccessibility(a > 0f
          ? View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
          : View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    }
    // The toolbar title fades through the alpha channel of its text color, scaled from
    // resolvedTitleColor's own alpha, and is written only when that color changes.
    int color = HeaderLayout.withAlpha(resolvedTitleColor,
        HeaderLayout.toolbarTitleAlpha(large, progress));
    if (!titleColorApplied || color != lastToolbarTitleColor) {
      titleColorApplied = true;
      lastToolbarTitleColor = color;
      toolbar.setTitleTextColor(color);
    }
    // 0: not large, 1: the large title is readable, 2: collapsed to the
    // toolbar title.
    int state = !large ? 0 : (progress < HeaderLayout.CROSSFADE ? 1 : 2);
    if (state == a11yState) return;
    a11yState = state;
    // When the toolbar has no title TextView, only the large title's importance changes.
    TextView titleView = toolbarTitleView();
    if (state == 0) {
      largeTitle.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      if (titleView != null) {
        titleView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
      }
    } else if (state == 1) {
      largeTitle.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
      if (titleView != null) {
        titleView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      }
    } else {
      largeTitle.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      if (titleView != null) {
        titleView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
      }
    }
  }

  // Applies the title font to the toolbar's title text, falling back to
  // its captured typeface.
  private void styleToolbarTitle() {
    TextView tv = toolbarTitleView();
    if (tv == null) return;
    // Captured on the first styling, before titleFont changes it, so a later configure with an
    // empty font returns to the toolbar's own typeface and not to the last one applied.
    if (toolbarTypeface == null) toolbarTypeface = tv.getTypeface();
    titleFont.apply(tv, HeaderLayout.TITLE, toolbarTypeface);
  }

  // The toolbar's first TextView child, its title, or null.
  private TextView toolbarTitleView() {
    // Slot holders are FrameLayouts, not TextViews, so the first TextView child is taken as the
    // title.
    for (int i = 0; i < toolbar.getChildCount(); i++) {
      View child = toolbar.getChildAt(i);
      if (child instanceof TextView tv) return tv;
    }
    return null;
  }

  // Measures for the given width and reports the expanded height, dp.
  float measure(int width) {
    // Uses the exact width with unbounded height; a width of 0 or below is raised to 1.
    toolbar.measure(
        View.MeasureSpec.makeMeasureSpec(Math.max(width, 1), View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    // The bar floors at 64dp and grows with the toolbar or the trailing action.
    int trailingHeight = trailing == null ? 0 : trailing.getLayoutParams().height;
    // For example, a toolbar measured at 112px with density 2 gives 56dp, which is floored to 64;
    // a 160px trailing action would raise the result to 80dp.
    float measuredBar = Math.max(BAR, Math.round(Math.max(toolbar.getMeasuredHeight(), trailingHeight) / density));
    // 88dp is the smallest large title height, matching HeaderLayout.COLLAPSE.
    float largeHeight = 88f;
    if (large) {
      largeTitle.measure(
          View.MeasureSpec.makeMeasureSpec(Math.max(width, 1), View.MeasureSpec.EXACTLY),
          View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
      // Rounds up; a 190px title at density 2 gives 95dp.
      largeHeight = Math.max(largeHeight,
          (float) Math.ceil(largeTitle.getMeasuredHeight() / density));
    }
    // When either height changes, the collapse is re-clamped from the stored scroll, so a shorter
    // title cannot leave collapsed above its new limit.
    if (measuredBar != this.measuredBar || largeHeight != this.largeHeight) {
      this.measuredBar = measuredBar;
      this.largeHeight = largeHeight;
      // Re-clamp the collapse against the new height and re-apply it.
      collapsed = HeaderLayout.collapse(large, scrolled, largeHeight);
      collapse();
    }
    // The expanded height in dp; for example, 64 + 95 = 159 when large, and just the bar
    // otherwise.
    return HeaderLayout.expandedBar(large, measuredBar, largeHeight);
  }

  // The laid-out width of a filling title, dp; 0 otherwise.
  float titleWidth() {
    // Returns 0 before the first layout, while the measured width is still 0.
    if (titleHolder == null || !titleFills) return 0;
    int w = titleHolder.getMeasuredWidth();
    return w > 0 ? w / density : 0;
  }

  // Sets a slot view's size, px; a filling holder keeps matching its parent's
  // width.
  static void size(View view, int width, int height) {
    // Both sides are floored at 1px, so 0 and the negative MATCH_PARENT and WRAP_CONTENT constants
    // become 1.
    int w = Math.max(1, width), h = Math.max(1, height);
    boolean fills = false;
    // Holders keep their size as state so a later configure can reuse it.
    if (view instanceof Holder hh) {
      hh.width = w;
      hh.height = h;
      fills = hh.fills;
    }
    // Only the width follows the parent when filling; the height is always explicit.
    int cw = fills ? FrameLayout.LayoutParams.MATCH_PARENT : w;
    ViewGroup.LayoutParams lp = view.getLayoutParams();
    // Views without params get FrameLayout params here; add later replaces them with Toolbar
    // params.
    if (lp == null) view.setLayoutParams(new FrameLayout.LayoutParams(cw, h));
    else { lp.width = cw; lp.height = h; view.setLayoutParams(lp); }
  }

  // Adds the view for a slot id to the toolbar with the given gravity,
  // vertically centered; returns it, or null when there is none.
  private View add(IntFunction<View> views, int id, int gravity, boolean fills) {
    // An id of 0 means an empty slot, and the lookup may also return null.
    View child = id != 0 ? views.apply(id) : null;
    if (child == null) return null;
    // Detaches the view from any earlier parent first, because addView throws for a view that
    // already has one.
    if (child.getParent() instanceof ViewGroup pg) pg.removeView(child);
    int w = 1, h = 1;
    // A holder's size comes from the width and height stored by size(), not from its layout
    // params, and it records whether it fills.
    if (child instanceof Holder holder) {
      holder.fills = fills;
      w = holder.width;
      h = holder.height;
    } else {
      ViewGroup.LayoutParams lp = child.getLayoutParams();
      if (lp != null) {
        w = Math.max(1, lp.width);
        h = Math.max(1, lp.height);
      }
    }
    Toolbar.LayoutParams params = new Toolbar.LayoutParams(
        fills ? Toolbar.LayoutParams.MATCH_PARENT : w,
        h,
        gravity | Gravity.CENTER_VERTICAL);
    // End slots get a 12dp end margin, the same margin the trailing action gets in configure.
    if (gravity == Gravity.END) params.setMarginEnd(Math.round(12 * density));
    toolbar.addView(child, params);
    return child;
  }

  // A slot container that keeps its set size, px, and whether it fills.
  static final class Holder extends FrameLayout {

    boolean fills;
    int width = 1, height = 1;

    Holder(Context context) {
      super(context);
      // Lets slot content draw past the holder's own bounds.
      setClipChildren(false);
    }
  }

  // The theme's color for an attribute, or the fallback when it does not
  // resolve.
  private static int themeColor(Context context, int attr, int fallback) {
    TypedValue value = new TypedValue();
    // resolveAttribute follows references; when the attribute does not resolve at all, the
    // fallback is returned.
    if (!context.getTheme().resolveAttribute(attr, value, true)) return fallback;
    // A nonzero resourceId points to a color resource, possibly a state list, whose default color
    // is used; any lookup failure returns the fallback.
    if (value.resourceId != 0) {
      try {
        android.content.res.ColorStateList csl =
            context.getColorStateList(value.resourceId);
        return csl.getDefaultColor();
      } catch (Exception ignored) {
        return fallback;
      }
    }
    // Otherwise the attribute holds the color value itself.
    return value.data;
  }

  // The given up description, or the platform's default when it is empty.
  private static CharSequence upDescription(String authored) {
    if (!authored.isEmpty()) return authored;
    Resources system = Resources.getSystem();
    // Looks up the platform string by name at runtime; if it is absent, id is 0 and no description
    // is set.
    int id = system.getIdentifier("action_bar_up_description", "string", "android");
    return id != 0 ? system.getString(id) : null;
  }

  /**
   * Draws a fixed 24dp back arrow in a single paint color, mirrored in right-to-left layouts.
   */
  private static final class BackArrow extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    private final int size;

    BackArrow(float density) {
      size = Math.round(24 * density);
      // Material arrow_back, path data at its 24x24 viewport scale.
      path.moveTo(20 * density, 11 * density);
      path.lineTo(7.83f * density, 11 * density);
      path.lineTo(13.42f * density, 5.41f * density);
      path.lineTo(12 * density, 4 * density);
      path.lineTo(4 * density, 12 * density);
      path.lineTo(12 * density, 20 * density);
      path.lineTo(13.41f * density, 18.59f * density);
      path.lineTo(7.83f * density, 13 * density);
      path.lineTo(20 * density, 13 * density);
      path.close();
      setAutoMirrored(true);
    }

    void setColor(int color) {
      paint.setColor(color);
      invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
      canvas.save();
      // The path is built from the origin, so the canvas is moved to the bounds' corner; the arrow
      // is not scaled to the bounds.
      canvas.translate(getBounds().left, getBounds().top);
      if (isAutoMirrored() && getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
        // Mirrors about the icon's center, so the arrow points right in right-to-left layouts.
        canvas.scale(-1f, 1f, size / 2f, size / 2f);
      }
      canvas.drawPath(path, paint);
      canvas.restore();
    }

    @Override public boolean onLayoutDirectionChanged(int layoutDirection) {
      invalidateSelf();
      // Returning true reports a visible change, so the drawable is redrawn in the new direction.
      return true;
    }
    @Override public void setAlpha(int alpha) {}
    @Override public void setColorFilter(ColorFilter colorFilter) {}
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    @Override public int getIntrinsicWidth() { return size; }
    @Override public int getIntrinsicHeight() { return size; }
  }
}
