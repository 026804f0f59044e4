/*
 * Links a ShaderNode to a view group that hosts it. Pictures of the host, or of what lies behind
 * it, are captured into up to four ShaderPicture input slots, and the shader node is added to the
 * host as a full-size child. start snapshots a "before" picture; configure moves that snapshot
 * into the frozen slot and attaches; capture re-takes stale slots and passes them to
 * shader.inputs; detach releases everything. host.effect marks which effect owns a group, and only
 * one effect is attached per group.
 */
package dev.oneo.nsgo;

import android.annotation.TargetApi;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

@TargetApi(Build.VERSION_CODES.Q)
final class ShaderEffect {
  final ShaderNode shader;
  NsgoView.Group host;
  /**
   * True when the input pictures must be re-captured on the next capture call.
   */
  boolean stale = true;

  private final View owner;
  private final Supplier<View> root;
  private final ShaderPicture[] inputs = new ShaderPicture[4];
  private ShaderPicture before;
  /**
   * -1 never matches a real margin, so the first attach always lays out the node.
   */
  private int margin = -1;
  private int width, height;
  private boolean needsDraw;

  ShaderEffect(View owner, ShaderNode shader, Supplier<View> root) {
    this.owner = owner;
    this.shader = shader;
    this.root = root;
  }

  private NsgoView.Group target() {
    // Roles 3 and 4 capture the root view; the other roles capture the owner. A non-group target
    // yields null and disables capture.
    var candidate = shader.role == 3 || shader.role == 4 ? root.get() : owner;
    return candidate instanceof NsgoView.Group group ? group : null;
  }

  private boolean transition() {
    return shader.role == 2 || shader.role == 4 || shader.role == 5;
  }

  private int frozenSide() {
    return shader.backwards ? 3 : 2;
  }

  /**
   * Transition roles may only read slots 2–3, and others only slots 0–1. For example, reads 0b0110
   * gives 0b0010 normally and 0b0100 for a transition.
   */
  private int required() {
    int allowed = transition() ? 0b1100 : 0b0011;
    return shader.reads & allowed;
  }

  void start() {
    var capture = target();
    if (capture == null || !capture.isAttachedToWindow() || capture.getWidth() <= 0
        || capture.getHeight() <= 0) return;
    if (before != null) before.close();
    // A complete capture of slot 0; this is null if the picture could not be taken.
    before = take(null, capture, shader.margin, 0, true);
  }

  void configure() {
    if (transition() && !shader.running) {
      detach();
      return;
    }
    // The snapshot replaces all inputs; the other slots are closed and will be re-taken on the
    // next capture.
    if (before != null) {
      closeInputs();
      inputs[frozenSide()] = before;
      before = null;
      shader.resetEffectFrame();
    }
    attach();
    // Forces the next capture to pass inputs to the shader even if no slot changes.
    needsDraw = true;
    dirty();
  }

  void dirty() {
    stale = true;
    if (host != null) shader.postInvalidateOnAnimation();
  }

  private void attach() {
    var next = target();
    if (next != host) {
      removeOutput();
      host = next;
    }
    // A host owned by another effect is left untouched.
    if (host == null || host.effect != null && host.effect != this) return;

    if (margin == shader.margin && shader.getParent() == host) return;
    margin = shader.margin;
    shader.resetEffectFrame();
    var params = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.TOP | Gravity.LEFT);
    // Negative margins make the node extend margin px beyond the host on every side, matching
    // pictures sized width + 2*margin.
    params.setMargins(-margin, -margin, -margin, -margin);
    if (shader.getParent() != host) {
      NsgoView.detach(shader);
      host.addView(shader, params);
    } else {
      shader.setLayoutParams(params);
    }
    host.effect = this;
    shader.pictureShown = () -> {
      if (host != null) host.invalidate();
    };
    stale = true;
  }

  void capture() {
    if (!shader.available() || transition() && !shader.running) return;
    attach();
    if (host == null || host.effect != this || !host.isAttachedToWindow()
        || !host.isHardwareAccelerated() || host.getWidth() <= 0 || host.getHeight() <= 0) return;
    // A size change invalidates every picture size, so all slots are re-taken.
    if (width != host.getWidth() || height != host.getHeight()) {
      width = host.getWidth();
      height = host.getHeight();
      shader.resetEffectFrame();
      stale = true;
    }

    int required = required();
    if (stale) {
      // During a transition the frozen slot keeps its snapshot and is never re-captured.
      var unchanged = transition() ? frozenSide() : -1;
      stale = false;
      for (var i = 0; i < inputs.length; i++) {
        if (i == unchanged || (required & (1 << i)) == 0) continue;
        var current = inputs[i];
        // A picture whose size no longer matches host plus margins is discarded and recreated.
        if (current != null && (current.width != width + 2 * margin || current.height != height + 2 * margin)) {
          current.close();
          current = null;
        }
        var next = take(current, host, margin, i, false);
        if (inputs[i] != next) needsDraw = true;
        inputs[i] = next;
      }
    }
    if (needsDraw) {
      needsDraw = false;
      shader.inputs(inputs, required);
    }
  }

  /**
   * Reuses or creates a picture sized to the capture plus inset on each side. Its update callback
   * draws the shader and keeps invalidating while still stale, so failed captures are retried.
   */
  private ShaderPicture take(ShaderPicture reused, NsgoView.Group capture, int inset, int side, boolean complete) {
    ShaderPicture output = reused;
    try {
      if (output == null) {
        output = new ShaderPicture(capture.getWidth() + 2 * inset, capture.getHeight() + 2 * inset, () -> {
          shader.draw();
          if (stale && host != null) shader.postInvalidateOnAnimation();
        });
      }
      var captured = output.take(canvas -> {
        canvas.translate(inset, inset);
        // Slot 1 records the content behind the host; the other slots record the host's own
        // picture.
        if (side == 1) drawBehind(canvas, capture);
        else capture.picture(canvas, complete);
      });
      // Complete captures return null on failure. Other captures keep the picture and set stale so
      // the next capture retries.
      if (complete && !captured) {
        output.close();
        return null;
      }
      if (!captured) stale = true;
      return output;
    } catch (RuntimeException error) {
      Log.w("nsgo", "shader picture capture", error);
      if (output != null) output.close();
      return null;
    }
  }

  private void closeInputs() {
    for (var input : inputs) if (input != null) input.close();
    Arrays.fill(inputs, null);
  }

  private void removeOutput() {
    if (host != null && host.effect == this) {
      host.effect = null;
      host.invalidate();
    }
    shader.pictureShown = null;
    shader.resetEffectFrame();
    shader.inputs(null, 0);
    NsgoView.detach(shader);
    host = null;
  }

  void detach() {
    removeOutput();
    closeInputs();
    if (before != null) {
      before.close();
      before = null;
    }
    // Zero sizes make the next capture treat the host as resized.
    height = 0;
    width = 0;
  }

  private void drawBehind(Canvas canvas, View target) {
    var app = root.get();
    var ancestors = new ArrayList<View>();
    // Collects the chain from the target up to the root. It bails out if the root is not an
    // ancestor or is the target itself.
    for (var node = (View) target; node != null; node = node.getParent() instanceof View parent ? parent : null) {
      ancestors.add(node);
      if (node == app) break;
    }
    var root = ancestors.size() - 1;
    if (root <= 0 || ancestors.get(root) != app) return;

    var local = new Matrix();
    var inverse = new Matrix();
    // inverse becomes root-local to target-local, so content drawn in root coordinates lands at
    // the right place in the target's canvas.
    target.transformMatrixToGlobal(local);
    if (!local.invert(inverse)) return;
    local.reset();
    app.transformMatrixToGlobal(local);
    inverse.preConcat(local);

    var before = canvas.save();
    canvas.concat(inverse);
    drawBehind(canvas, ancestors, root);
    canvas.restoreToCount(before);
  }

  /**
   * Draws the parent's background and its children below target in order. At index 1 it stops
   * before target itself; at higher levels it recurses into the ancestor child and then stops, so
   * views above are left out.
   */
  private static void drawBehind(Canvas canvas, List<View> ancestors, int index) {
    var parent = (ViewGroup) ancestors.get(index);
    var target = ancestors.get(index - 1);
    var background = parent.getBackground();
    if (background != null) background.draw(canvas);

    for (var i = 0; i < parent.getChildCount(); i++) {
      var child = parent.getChildAt(i);
      if (child == target && index == 1) break;
      // ShaderNode children are skipped so the effect never captures its own output.
      if (child.getVisibility() != View.VISIBLE || child instanceof ShaderNode) continue;

      var before = canvas.save();
      canvas.translate(
          child.getLeft() - parent.getScrollX(),
          child.getTop() - parent.getScrollY());
      canvas.concat(child.getMatrix());
      if (child.getAlpha() < 1) {
        // A child's alpha is applied through an offscreen layer that is restored together with the
        // transform.
        canvas.saveLayerAlpha(null, Math.round(child.getAlpha() * 255));
      }
      if (child == target) drawBehind(canvas, ancestors, index - 1);
      else child.draw(canvas);
      canvas.restoreToCount(before);
      if (child == target) break;
    }
  }

}
