/*
 * Pure decision helpers with no state: they check which command and kind pairs are allowed, pick a
 * location provider, judge whether a fix is fresh, and clamp a sampling period.
 */
package dev.oneo.nsgo;

import android.location.LocationManager;
import android.os.Build;

final class SensorPolicy {
  static boolean validRequest(int command, int kind) {
    // Kind must be 0–7. Commands 0, 1 and 5 take any of those kinds, and every other listed
    // command allows only specific ones; for example, (4, 2) is valid but (4, 1) is not.
    if (kind < 0 || kind > 7) return false;
    switch (command) {
      case 0:
      case 1:
      case 5:
        return true;
      case 2:
      case 3:
        return kind == 0 || kind == 1;
      case 4:
      case 11:
        return kind == 2;
      case 6:
        return kind == 3;
      case 7:
        return kind == 4;
      case 8:
        return kind == 5;
      case 9:
        return kind == 6;
      case 10:
        return kind == 0;
      default:
        return false;
    }
  }

  /**
   * Order of preference: fused on S and later, then network when more than 100 m is acceptable,
   * then GPS when high accuracy is asked for, then network. With metres 500, network wins even if
   * highAccuracy is true.
   */
  static String provider(
      int sdk, boolean highAccuracy, boolean fused, boolean gps, boolean network, double metres) {
    if (sdk >= Build.VERSION_CODES.S && fused) return LocationManager.FUSED_PROVIDER;
    if (metres > 100.0 && network) {
      return LocationManager.NETWORK_PROVIDER;
    }
    if (highAccuracy && gps) return LocationManager.GPS_PROVIDER;
    if (network) return LocationManager.NETWORK_PROVIDER;
    return null;
  }

  static boolean fresh(long fixTime, long start, long now, long limit) {
    // A future fix is never fresh. A fix counts if it came after start, or if limit > 0 and it is
    // at most limit old. Example: start 1000, now 5000, fix 3000, limit 2500 gives age 2000 and
    // true.
    return fixTime <= now && (fixTime >= start || (limit > 0 && now - fixTime <= limit));
  }

  static int period(long nanos, int minDelay) {
    // nanos/1000 is clamped to 10 000–1 000 000, then raised to minDelay if minDelay is larger.
    // Example: 5 000 000 becomes 5000, which clamps to 10 000.
    return Math.max(
        minDelay, (int) Math.max(10_000, Math.min(1_000_000, nanos / 1_000)));
  }
}
