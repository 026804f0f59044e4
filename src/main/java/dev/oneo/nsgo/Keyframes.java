/*
 * Decodes a keyframe animation from a stream and samples it. apply finds the segment that contains
 * a progress value, eases its local fraction, and interpolates opacity, scale, rotation and
 * vertical offset onto a copy of a base Look. equals and hashCode compare the decoded fields, so
 * identical animations are recognised as equal.
 */
package dev.oneo.nsgo;

import android.view.animation.PathInterpolator;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

// A keyframe animation: steps at fractional progress with per-segment easings applied from the segment start.
// Opacity and scale multiply the base look; rotation and the vertical offset add to it.
final class Keyframes {
  long duration;
  long delay;
  int iterations;
  float[][] steps = new float[0][]; // time, opacity, scale, rotation, y offset, then the segment's easing control
  // points x1, y1, x2, y2.
  private PathInterpolator[] easings = new PathInterpolator[0];

  static Keyframes read(DataInputStream in) throws IOException {
    Keyframes keyframes = new Keyframes();
    // Masking reads the 32-bit fields as unsigned, so they are never negative.
    keyframes.duration = in.readInt() & 0xffffffffL;
    keyframes.delay = in.readInt() & 0xffffffffL;
    keyframes.iterations = in.readInt();
    // The step count is one unsigned byte, so there are at most 255 steps of nine floats each.
    keyframes.steps = new float[in.readUnsignedByte()][9];
    keyframes.easings = new PathInterpolator[keyframes.steps.length];
    for (int s = 0; s < keyframes.steps.length; s++) {
      for (int k = 0; k < 9; k++) {
        keyframes.steps[s][k] = in.readFloat();
      }
      float[] step = keyframes.steps[s];
      // All-zero control points mean a linear segment, which needs no interpolator.
      boolean linear = step[5] == 0 && step[6] == 0
          && step[7] == 0 && step[8] == 0;
      // A segment's easing is stored at the index of its starting step, so apply never uses the
      // last step's easing.
      keyframes.easings[s] = linear ? null
          : new PathInterpolator(
          step[5], step[6],
          step[7], step[8]);
    }
    return keyframes;
  }

  // Samples the look at progress within the segment that contains it; with fewer than two steps the base look is
  // returned unchanged.
  Look apply(Look base, float progress, int iteration) {
    int i = 1;
    while (i < steps.length) {
      float[] a = steps[i - 1];
      float[] b = steps[i];
      // Progress past the last step stays in the final segment and clamps to its end. For example,
      // with steps at 0, 0.5 and 1, progress 0.75 advances to i 2 and gives local 0.5.
      if (progress > b[0] && i < steps.length - 1) {
        i++;
        continue;
      }
      float local = 1f;
      // Two steps at the same time leave local at 1, which jumps straight to the later values.
      if (b[0] > a[0]) {
        local = Math.max(0f, Math.min(1f, (progress - a[0]) / (b[0] - a[0])));
      }
      float eased = easings[i - 1] == null ? local : easings[i - 1].getInterpolation(local);
      Look result = base.copy();
      result.opacity *= a[1] + (b[1] - a[1]) * eased;
      float scaleValue = a[2] + (b[2] - a[2]) * eased;
      result.scaleX *= scaleValue;
      result.scaleY *= scaleValue;
      result.rotation += a[3] + (b[3] - a[3]) * eased;
      // The offset adds to the base translateY on every iteration.
      result.translateY += a[4] + (b[4] - a[4]) * eased;
      return result;
    }
    return base;
  }

  @Override
  public boolean equals(Object other) {
    if (!(other instanceof Keyframes)) {
      return false;
    }
    Keyframes another = (Keyframes) other;
    return duration == another.duration && delay == another.delay && iterations == another.iterations
        && Arrays.deepEquals(steps, another.steps);
  }

  @Override
  public int hashCode() {
    // Uses only the steps, which equal objects always share, so it stays consistent with equals.
    return Arrays.deepHashCode(steps);
  }
}
