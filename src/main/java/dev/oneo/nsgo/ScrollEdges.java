/*
 * Draws up to four edge bands, indexed by side 0 to 3, over a scrolling container's children: each
 * band can blur the content under it and lay a tint or hairline on top. setEdges normalizes the
 * incoming edges and invalidates only when something changed. On API 31 and later with a hardware
 * canvas, dispatchDraw records the children into one RenderNode per frame, and each side's blur
 * nodes redraw that recording through a RenderEffect. Otherwise the children draw normally and
 * only the tint overlays appear. draw also coordinates with Backdrop when a descendant blurs.
 */
package dev.oneo.nsgo;

import android.content.Context;
import android.graphics.BlendMode;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RenderEffect;
import android.graphics.RenderNode;
import android.graphics.Shader;
import android.os.Build;
import android.view.View;
import android.widget.FrameLayout;

import java.util.function.Consumer;

final class ScrollEdges extends FrameLayout {
  /**
   * Indexed by side; null means no effect on that side, and setEdges never stores an edge whose
   * band is zero or negative.
   */
  private final Scrolling.Config.Edge[] edges = new Scrolling.Config.Edge[4];
  private final float density;
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  /**
   * Scratch arrays reused across draws so the draw path allocates nothing; rect receives left,
   * top, right, bottom from bandRect.
   */
  private final int[] rect = new int[4];
  private final float[] line = new float[4];
  /**
   * Gradient stops filled by softTintStops; both arrays are sized for nine stops.
   */
  private final int[] stopColors = new int[9];
  private final float[] stopPositions = new float[9];
  /**
   * Per-side soft-tint shader cache, dropped when that side's edge is removed.
   */
  private final TintCache[] tintCaches = new TintCache[4];
  // Backdrop-blur state for this view; {@link Backdrop} owns the mechanics, {@link #draw} wires it.
  final Object backdropState = Backdrop.createState();
  private final Backdrop.Callbacks backdropCallbacks = new Backdrop.Callbacks() {
    @Override public void superDraw(Canvas canvas) {
      ScrollEdges.super.draw(canvas);
    }

    @Override public boolean drawChild(Canvas canvas, View child, long drawingTime) {
      return ScrollEdges.this.drawChild(canvas, child, drawingTime);
    }

    @Override public void superOnDrawForeground(Canvas canvas) {
      ScrollEdges.super.onDrawForeground(canvas);
    }
  };
  // Routes a blurring descendant inside the scroll subtree to the backdrop-blur provider.
  Backdrop.Host backdropHost;
  /**
   * Created lazily on the first hardware-accelerated edge draw and released on detach.
   */
  private Hardware hardware;
  /**
   * Recomputed on every setEdges call; true when any entry of edges is non-null.
   */
  private boolean hasEdges;

  ScrollEdges(Context context, float density) {
    super(context);
    this.density = density;
    paint.setStyle(Paint.Style.FILL);
  }

  @Override public void draw(Canvas canvas) {
    // The count returned by Box.begin is handed back to Box.end after drawing, whichever branch
    // runs.
    int count = Box.begin(canvas, this);
    // Without a blurring descendant this is a plain draw; without edges the whole container goes through Backdrop.
    if (backdropHost == null || !backdropHost.hasBackdropDescendant(this)) {
      super.draw(canvas);
    } else if (!hasEdges) {
      Backdrop.drawContainer(this, canvas, backdropHost, backdropCallbacks, backdropState);
    } else {
      // Edges drawn: forward the container background to the child holding the blur while drawing, then restore.
      View provider = null;
      // Only the first child containing a blurring descendant receives the forwarded container
      // background.
      for (int i = 0; i < getChildCount() && provider == null; i++)
        if (backdropHost.hasBackdropDescendant(getChildAt(i))) provider = getChildAt(i);
      if (provider != null)
        backdropHost.setInherited(provider, Backdrop.forwardContainerBackground(this, backdropState, provider));
      // The finally clears the inherited background even if drawing throws, so no later frame sees
      // stale state.
      try { super.draw(canvas); } finally {
        if (provider != null) backdropHost.setInherited(provider, null);
      }
    }
    Box.end(canvas, this, count);
  }

  boolean hasEdges() {
    return hasEdges;
  }

  /**
   * A null array clears every side; otherwise indices 0 to 3 are read, so it needs at least four
   * entries.
   */
  void setEdges(Scrolling.Config.Edge[] newEdges) {
    boolean changed = false;
    hasEdges = false;
    for (int i = 0; i < 4; i++) {
      Scrolling.Config.Edge edge = newEdges != null ? newEdges[i] : null;
      // An edge whose band works out to zero or less is treated exactly like no edge.
      if (edge != null && ScrollEdgeMath.band(edge.effect, edge.extent) <= 0) edge = null;
      if (!sameEdge(edges[i], edge)) {
        edges[i] = edge;
        changed = true;
        // The tint cache is dropped only when a side is removed; a changed but non-null edge
        // relies on the cache's own key check.
        if (edge == null) tintCaches[i] = null;
      }
      if (edges[i] != null) hasEdges = true;
    }
    // Identical edges skip sync and invalidate, so repeated calls with the same config cost
    // nothing.
    if (!changed) return;
    // sync releases blur nodes for sides that are now null, and the content recording when no
    // edges remain.
    if (hardware != null) hardware.sync(edges, hasEdges);
    invalidate();
  }

  private static boolean sameEdge(Scrolling.Config.Edge a, Scrolling.Config.Edge b) {
    if (a == b) return true;
    if (a == null || b == null) return false;
    // Equality covers only effect, extent, tint and line.
    return a.effect == b.effect && a.extent == b.extent && a.tint == b.tint && a.line == b.line;
  }

  @Override public void onDescendantInvalidated(View child, View target) {
    super.onDescendantInvalidated(child, target);
    // The bands depend on the children's pixels, so any descendant change has to redraw the whole
    // container to refresh them.
    if (hasEdges && child != this) invalidate();
  }

  @Override protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    if (hardware != null) hardware.discard();
  }

  /**
   * Passed to Hardware.record as a Consumer, so the children paint into the recording canvas and
   * not straight to the screen.
   */
  private void drawChildren(Canvas canvas) {
    super.dispatchDraw(canvas);
  }

  @Override protected void dispatchDraw(Canvas canvas) {
    // A negative count means Box.children made no save, so there is nothing to restore.
    int count = Box.children(canvas, this);
    drawEdges(canvas);
    if (count >= 0) canvas.restoreToCount(count);
  }

  private void drawEdges(Canvas canvas) {
    if (!hasEdges) { super.dispatchDraw(canvas); return; }
    int width = getWidth(), height = getHeight();
    if (width <= 0 || height <= 0) { super.dispatchDraw(canvas); return; }
    // RenderNode recording and RenderEffect blur need API 31 and a hardware canvas; the fallback
    // path further down draws no blur.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && canvas.isHardwareAccelerated()) {
      if (hardware == null) hardware = new Hardware(density);
      hardware.record(canvas, width, height, this::drawChildren);
      for (int side = 0; side < 4; side++) {
        Scrolling.Config.Edge edge = edges[side];
        if (edge == null) continue;
        float extent = ScrollEdgeMath.band(edge.effect, edge.extent);
        // The band is in dp; for example 24 dp at density 2.5 gives 60 px.
        int bandPx = Math.round(extent * density);
        if (bandPx <= 0) continue;
        ScrollEdgeMath.bandRect(side, width, height, bandPx, rect);
        int left = rect[0], top = rect[1], right = rect[2], bottom = rect[3];
        // An empty band rectangle, such as one wider than the view, is skipped.
        if (right <= left || bottom <= top) continue;
        hardware.drawSide(canvas, side, edge, width, height, left, top, right, bottom);
        // The overlay goes over the blurred band; the hardware path passes 0.8 for both tint
        // factors, the software path 0.85 and 0.95.
        drawSideOverlay(canvas, side, edge, extent, left, top, right, bottom, 0.8f, 0.8f);
      }
      return;
    }
    // Software path: the children draw first, and then only the overlays go on top.
    super.dispatchDraw(canvas);
    for (int side = 0; side < 4; side++) {
      Scrolling.Config.Edge edge = edges[side];
      if (edge == null) continue;
      float extent = ScrollEdgeMath.band(edge.effect, edge.extent);
      int bandPx = Math.round(extent * density);
      if (bandPx <= 0) continue;
      ScrollEdgeMath.bandRect(side, width, height, bandPx, rect);
      int left = rect[0], top = rect[1], right = rect[2], bottom = rect[3];
      if (right <= left || bottom <= top) continue;
      drawSideOverlay(canvas, side, edge, extent, left, top, right, bottom, 0.85f, 0.95f);
    }
  }

  // Effect 1 is a soft gradient tint, effect 2 a flat tint with an optional hairline.
  private void drawSideOverlay(Canvas canvas, int side, Scrolling.Config.Edge edge, float extent, int left, int top, int right, int bottom,
      float strongTint, float edgeFlow) {
    if (edge.effect == 1) {
      // A soft edge with a fully transparent tint draws nothing.
      if ((edge.tint >>> 24) == 0) return;
      paint.setShader(softTintShader(side, edge.extent, extent, edge.tint, strongTint, left, top, right, bottom));
      // With a shader set, only the paint's alpha applies, so opaque black leaves the gradient's
      // own alphas unscaled.
      paint.setColor(0xFF000000);
      canvas.drawRect(left, top, right, bottom, paint);
      paint.setShader(null);
      return;
    }
    if (edge.effect == 2) {
      paint.setShader(null);
      if ((edge.tint >>> 24) != 0) {
        // The flat tint's alpha is scaled by edgeFlow through withAlpha.
        paint.setColor(ScrollEdgeMath.withAlpha(edge.tint, edgeFlow));
        canvas.drawRect(left, top, right, bottom, paint);
      }
      if ((edge.line >>> 24) != 0) {
        // The hairline is half a dp thick, converted to pixels.
        ScrollEdgeMath.hairlineRect(side, left, top, right, bottom, 0.5f * density, line);
        paint.setColor(edge.line);
        canvas.drawRect(line[0], line[1], line[2], line[3], paint);
      }
    }
  }

  private Shader softTintShader(int side, float extentDp, float extent, int tint, float strongTint, int left, int top, int right, int bottom) {
    // A hit needs every key to match exactly; the values come from the same deterministic
    // computation each frame, so exact float comparison holds.
    TintCache cache = tintCaches[side];
    if (cache != null && cache.extent == extentDp && cache.band == extent && cache.tint == tint && cache.strongTint == strongTint &&
        cache.left == left && cache.top == top && cache.right == right && cache.bottom == bottom) {
      return cache.shader;
    }
    ScrollEdgeMath.edgeLine(side, left, top, right, bottom, line);
    // A zero-length gradient line has no direction, so the end is nudged one pixel down to keep
    // LinearGradient well defined.
    if (line[0] == line[2] && line[1] == line[3]) line[3] = line[1] + 1f;
    ScrollEdgeMath.softTintStops(extent, extent, tint, strongTint, stopColors, stopPositions);
    Shader shader = new LinearGradient(line[0], line[1], line[2], line[3], stopColors, stopPositions, Shader.TileMode.CLAMP);
    if (cache == null) {
      cache = new TintCache();
      tintCaches[side] = cache;
    }
    cache.extent = extentDp;
    cache.band = extent;
    cache.tint = tint;
    cache.strongTint = strongTint;
    cache.left = left;
    cache.top = top;
    cache.right = right;
    cache.bottom = bottom;
    cache.shader = shader;
    return shader;
  }

  private static final class TintCache {
    float extent;
    float band;
    int tint;
    float strongTint;
    int left;
    int top;
    int right;
    int bottom;
    Shader shader;
  }

  /**
   * Owns the per-frame content recording and the per-side blur RenderNodes used on the hardware
   * path.
   */
  private static final class Hardware {
    private final float density;
    private final SideBlur[] sides = new SideBlur[4];
    private final int[] cap = new int[4];
    private final float[] maskLine = new float[4];
    /**
     * Recording of the children, drawn once to the screen and reused as the source by every side
     * node.
     */
    private RenderNode contentNode;

    Hardware(float density) {
      this.density = density;
    }

    void sync(Scrolling.Config.Edge[] edges, boolean hasEdges) {
      for (int i = 0; i < 4; i++) {
        if (edges[i] == null && sides[i] != null) {
          sides[i].discard();
          sides[i] = null;
        }
      }
      if (!hasEdges && contentNode != null) {
        contentNode.discardDisplayList();
        contentNode = null;
      }
    }

    void discard() {
      for (int i = 0; i < 4; i++) {
        if (sides[i] != null) {
          sides[i].discard();
          sides[i] = null;
        }
      }
      if (contentNode != null) {
        contentNode.discardDisplayList();
        contentNode = null;
      }
    }

    /**
     * Re-recorded every frame, so the blur nodes always sample the current content; it is drawn to
     * the real canvas here, and the sides then draw blurred copies over it.
     */
    void record(Canvas canvas, int width, int height, Consumer<Canvas> drawChildren) {
      if (contentNode == null) contentNode = new RenderNode("nsgo-scroll-content");
      contentNode.setPosition(0, 0, width, height);
      contentNode.setClipToBounds(true);
      Canvas recording = contentNode.beginRecording(width, height);
      drawChildren.accept(recording);
      contentNode.endRecording();
      canvas.drawRenderNode(contentNode);
    }

    void drawSide(Canvas canvas, int side, Scrolling.Config.Edge edge, int width, int height, int left, int top, int right, int bottom) {
      // Sides 0 and 2 are horizontal strips measured by height; the other sides are measured by
      // width.
      int bandPx = side != 0 && side != 2 ? right - left : bottom - top;
      if (bandPx <= 0) return;
      SideBlur blur = sides[side];
      // Nodes are rebuilt only when effect, view size or band thickness change; tint is applied at
      // record time, so a tint change needs no rebuild.
      if (blur == null || blur.effect != edge.effect || blur.w != width || blur.h != height || blur.bandPx != bandPx) {
        if (blur != null) blur.discard();
        blur = buildSide(side, edge.effect, width, height, bandPx);
        sides[side] = blur;
      }
      if (blur == null || blur.nodes.length == 0) return;
      int save = canvas.save();
      // The capture rects extend past the band by a blur margin, and this clip keeps that overflow
      // from showing.
      canvas.clipRect(left, top, right, bottom);
      for (int i = 0; i < blur.nodes.length; i++) {
        RenderNode node = blur.nodes[i];
        if (node == null) continue;
        int capLeft = blur.capL[i], capTop = blur.capT[i];
        Canvas recording = node.beginRecording(blur.capW[i], blur.capH[i]);
        // The tint fill goes underneath the content inside the node, so the RenderEffect blurs
        // both together.
        if ((edge.tint >>> 24) != 0) recording.drawColor(edge.tint);
        // Translating by the capture origin maps the capture rect onto the node's local origin.
        recording.translate(-capLeft, -capTop);
        recording.drawRenderNode(contentNode);
        node.endRecording();
        canvas.drawRenderNode(node);
      }
      canvas.restoreToCount(save);
    }

    private SideBlur buildSide(int side, int effect, int width, int height, int bandPx) {
      if (effect == 1) {
        ScrollEdgeMath.Level[] levels = ScrollEdgeMath.softLevels();
        SideBlur blur = new SideBlur(effect, width, height, bandPx, levels.length);
        for (int i = 0; i < levels.length; i++) {
          ScrollEdgeMath.Level level = levels[i];
          // Level radii are in dp; a level with no blur is left as a null node, and drawSide skips
          // it.
          float blurRadius = level.total * density;
          if (blurRadius <= 0) continue;
          // The capture is widened by a margin so the blur has real neighbouring pixels to sample
          // at the band border.
          int margin = ScrollEdgeMath.blurMarginPx(blurRadius);
          ScrollEdgeMath.captureRect(side, width, height, bandPx, margin, cap);
          int capLeft = cap[0], capTop = cap[1], capW = cap[2] - cap[0], capH = cap[3] - cap[1];
          if (capW <= 0 || capH <= 0) continue;
          // The mask line is in node-local coordinates, running across the band between this
          // level's full and gone positions.
          ScrollEdgeMath.levelMaskLine(side, capW, capH, bandPx, level.full, level.gone, maskLine);
          if (maskLine[0] == maskLine[2] && maskLine[1] == maskLine[3]) maskLine[3] = maskLine[1] + 1f;
          // The blur is kept where the mask is opaque and fades out along the mask line.
          Shader mask = new LinearGradient(maskLine[0], maskLine[1], maskLine[2], maskLine[3],
              0xFF000000, 0, Shader.TileMode.CLAMP);
          // DST_IN multiplies the blurred pixels by the mask alpha: opaque mask keeps the blur and
          // transparent removes it, so the stacked levels blur progressively toward the edge.
          RenderEffect effectNode = RenderEffect.createBlendModeEffect(
              RenderEffect.createBlurEffect(blurRadius, blurRadius, Shader.TileMode.CLAMP),
              RenderEffect.createShaderEffect(mask), BlendMode.DST_IN);
          RenderNode node = new RenderNode("nsgo-scroll-edge-soft-" + side + "-" + i);
          node.setPosition(capLeft, capTop, capLeft + capW, capTop + capH);
          node.setClipToBounds(true);
          node.setRenderEffect(effectNode);
          blur.nodes[i] = node;
          blur.capL[i] = capLeft;
          blur.capT[i] = capTop;
          blur.capW[i] = capW;
          blur.capH[i] = capH;
        }
        return blur;
      }
      if (effect == 2) {
        // The flat effect uses one fixed 6.4 dp blur with no mask.
        float blurRadius = 6.4f * density;
        if (blurRadius <= 0) return null;
        int margin = ScrollEdgeMath.blurMarginPx(blurRadius);
        ScrollEdgeMath.captureRect(side, width, height, bandPx, margin, cap);
        int capLeft = cap[0], capTop = cap[1], capW = cap[2] - cap[0], capH = cap[3] - cap[1];
        if (capW <= 0 || capH <= 0) return null;
        SideBlur blur = new SideBlur(effect, width, height, bandPx, 1);
        RenderNode node = new RenderNode("nsgo-scroll-edge-hard-" + side);
        node.setPosition(capLeft, capTop, capLeft + capW, capTop + capH);
        node.setClipToBounds(true);
        node.setRenderEffect(RenderEffect.createBlurEffect(blurRadius, blurRadius, Shader.TileMode.CLAMP));
        blur.nodes[0] = node;
        blur.capL[0] = capLeft;
        blur.capT[0] = capTop;
        blur.capW[0] = capW;
        blur.capH[0] = capH;
        return blur;
      }
      // Any other effect value gets no blur nodes.
      return null;
    }

    /**
     * effect, w, h and bandPx are the keys drawSide compares to detect a stale blur; the parallel
     * arrays hold each level's node and capture rect.
     */
    private static final class SideBlur {
      final int effect, w, h, bandPx;
      final RenderNode[] nodes;
      final int[] capL, capT, capW, capH;

      SideBlur(int effect, int w, int h, int bandPx, int levels) {
        this.effect = effect;
        this.w = w;
        this.h = h;
        this.bandPx = bandPx;
        nodes = new RenderNode[levels];
        capL = new int[levels];
        capT = new int[levels];
        capW = new int[levels];
        capH = new int[levels];
      }

      void discard() {
        for (int i = 0; i < nodes.length; i++) {
          if (nodes[i] != null) {
            nodes[i].discardDisplayList();
            nodes[i] = null;
          }
        }
      }
    }
  }
}
