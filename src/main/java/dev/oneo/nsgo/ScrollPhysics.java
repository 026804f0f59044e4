/*
 * Stateless scroll math: finding the snap point a release should settle on, projecting where a
 * friction-decayed fling comes to rest, and clamping a sticky header's offset.
 */
package dev.oneo.nsgo;

final class ScrollPhysics {
  // Release speed threshold below which the release settles to the nearest snap point.
  private static final float SLOW = 0.3f;

  private ScrollPhysics() {}

  /**
   * Sources are tried in priority order: a fixed interval, then explicit anchors, then paging.
   * Example: interval 100, gravity 1, view 300, content 1000 gives range 700, off 100 and count 8,
   * so the points are 0, 0, 100 … 700 after clamping.
   */
  private static float[] snapPoints(float interval, int gravity, float[] anchors, boolean paged, float viewPrimary, float contentPrimary) {
    float range = Math.max(contentPrimary - viewPrimary, 0f);
    if (interval > 0) {
      float off = gravity == 1 ? (viewPrimary - interval) / 2f : gravity == 2 ? (viewPrimary - interval) : 0f;
      int count = Math.max((int) Math.ceil((range + off) / interval), 0);
      float[] points = new float[count + 1];
      for (int i = 0; i <= count; i++) points[i] = Math.min(Math.max(i * interval - off, 0f), range);
      return points;
    }
    if (anchors.length > 0) {
      float[] points = new float[anchors.length];
      for (int i = 0; i < points.length; i++) points[i] = Math.min(Math.max(anchors[i], 0f), range);
      return points;
    }
    if (paged) {
      float step = Math.max(viewPrimary, 1f);
      int count = (int) Math.ceil(range / step);
      float[] points = new float[count + 1];
      for (int i = 0; i <= count; i++) points[i] = Math.min(i * step, range);
      return points;
    }
    return new float[0];
  }

  // Along the release direction the target is the next point that way; below SLOW it is the nearest point.
  static float snapTarget(float interval, int gravity, float[] anchors, boolean paged, boolean dragged, float displayed,
      float position, float velocity, float viewPrimary, float contentPrimary) {
    float[] points = snapPoints(interval, gravity, anchors, paged, viewPrimary, contentPrimary);
    if (points.length == 0) return Float.NaN;
    float range = Math.max(contentPrimary - viewPrimary, 0f);
    // Dragged or purely paged releases anchor on the displayed position and need a point strictly
    // more than half a unit beyond it, so a release sitting on a point moves on to the next one.
    boolean mixed = dragged || (paged && interval <= 0 && anchors.length == 0);
    float anchor = mixed ? displayed : position;
    if (velocity > SLOW) {
      // Half a unit of slack absorbs float rounding around the anchor.
      for (float point : points) if (mixed ? point > anchor + 0.5f : point >= anchor - 0.5f) return point;
      // With no point beyond the anchor, the result is the end of the range (or 0 when moving
      // back).
      return range;
    }
    if (velocity < -SLOW) {
      for (int i = points.length - 1; i >= 0; i--) {
        float point = points[i];
        if (mixed ? point < anchor - 0.5f : point <= anchor + 0.5f) return point;
      }
      return 0f;
    }
    // Ties keep the earlier point.
    float best = points[0];
    for (float point : points) if (Math.abs(point - anchor) < Math.abs(best - anchor)) best = point;
    return best;
  }

  // The resting position of a fling whose velocity decays by the friction multiplier each step.
  static float projected(float position, float velocity, float friction) {
    // Summing v·fⁿ over time gives a displacement of v/(-ln f); for example position 0, velocity
    // 10 and friction 0.9 rest near 95.
    return position - velocity / (float) Math.log(friction);
  }

  // Sticky offset relative to start, clamped between 0 and end - start.
  static float stickyShift(float start, float end, float laterShift, double pinnedAt, float px) {
    float value = laterShift;
    // A pinned position adds the distance from px back to where the header pinned.
    if (!Double.isNaN(pinnedAt)) value += (float) pinnedAt - px;
    float range = end - start;
    // With a negative range the clamp runs from range up to 0; for example start 100, end 300,
    // laterShift 200 and no pin give 100.
    value = Math.min(Math.max(value - start, Math.min(range, 0f)), Math.max(range, 0f));
    return value;
  }
}
