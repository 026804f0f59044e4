/*
 * Starts three kinds of sensor runs: a step counter, a barometer and proximity regions. Each
 * reading goes to the Sink as a JSON payload, and each failure goes to the Sink as a reason
 * string. start picks the starter from run.kind. Each starter stores a closer in run.extraWatch
 * before it registers anything, so the caller can always tear the run down, even after a partial
 * failure. Every callback first asks sink.active(run), so events that arrive after a run has ended
 * are dropped.
 */
package dev.oneo.nsgo;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;

import java.time.Instant;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SensorExtras {
  interface Sink {
    boolean active(Sensors.Run run);

    /**
     * cadence is the sample label ("Steps", "Pressure", "Geofence") and coalesce is a per-stream
     * key; each starter below always passes the same pair.
     */
    void sample(Sensors.Run run, String cadence, JSONObject payload, String coalesce);

    void fail(Sensors.Run run, String reason);
  }

  interface Watch {
    void close();
  }

  private final Context context;
  private final Handler ui;
  private final Sink sink;

  SensorExtras(Context context, Handler ui, Sink sink) {
    this.context = context;
    this.ui = ui;
    this.sink = sink;
  }

  /**
   * Any kind other than 3, 5 or 6 is reported as "unavailable". JSON errors can only come from
   * startRegions.
   */
  void start(Sensors.Run run) {
    try {
      switch (run.kind) {
        case 3:
          startCounter(run);
          return;
        case 5:
          startPressure(run);
          return;
        case 6:
          startRegions(run);
          return;
        default:
          sink.fail(run, "unavailable");
      }
    } catch (SecurityException missing) {
      // SecurityException is a RuntimeException, so this clause must come before the broader one
      // to report "not-allowed" instead of "failed".
      sink.fail(run, "not-allowed");
    } catch (RuntimeException | JSONException error) {
      sink.fail(run, "failed");
    }
  }

  private void startCounter(Sensors.Run run) {
    SensorManager manager = context.getSystemService(SensorManager.class);
    Sensor sensor = manager == null ? null : manager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
    if (sensor == null) {
      sink.fail(run, "unavailable");
      return;
    }
    SensorEventListener listener =
        new SensorEventListener() {
          // NaN means no reading has arrived yet. Counts are reported relative to the first total
          // seen, not as the raw device total.
          double baseline = Double.NaN;
          double last;
          String since;

          @Override
          public void onSensorChanged(SensorEvent event) {
            if (!sink.active(run) || event.values.length == 0) {
              return;
            }
            double total = event.values[0];
            if (!Double.isFinite(total) || total < 0) {
              return;
            }
            String timestamp = wallTimestamp(event.timestamp);
            // A total below the previous one means the counter went backwards. The baseline
            // restarts there, and the sample is flagged with Gap true.
            var reset = !Double.isNaN(baseline) && total < last;
            // Example: first total 1200 sets baseline 1200 and Count 0; then 1250 gives Count 50;
            // then 30 restarts the baseline, giving Count 0, Gap true and a new Since.
            if (Double.isNaN(baseline) || reset) {
              baseline = total;
              since = timestamp;
            }
            last = total;
            sink.sample(
                run,
                "Steps",
                Sensors.object(
                    "Count", Math.round(total - baseline),
                    "Since", since,
                    "Timestamp", timestamp,
                    "Gap", reset,
                    "Dropped", 0),
                "steps");
          }

          @Override
          public void onAccuracyChanged(Sensor sensor, int accuracy) {}
        };
    // The closer is set before registering, so even a failed registration leaves something the
    // caller can close.
    run.extraWatch = () -> manager.unregisterListener(listener);
    // Events are delivered on the ui handler, so the listener fields need no locking.
    if (!manager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL, ui)) {
      sink.fail(run, "unavailable");
    }
  }

  private void startPressure(Sensors.Run run) {
    SensorManager manager = context.getSystemService(SensorManager.class);
    Sensor sensor = manager == null ? null : manager.getDefaultSensor(Sensor.TYPE_PRESSURE);
    if (sensor == null) {
      sink.fail(run, "unavailable");
      return;
    }
    SensorEventListener listener =
        new SensorEventListener() {
          // 0 means no earlier event, so the first sample reports Interval 0.
          long previous;

          @Override
          public void onSensorChanged(SensorEvent event) {
            if (!sink.active(run) || event.values.length == 0) {
              return;
            }
            // The sensor reports hectopascals; for example, 1013.25 becomes 101325 Pa.
            double pascals = event.values[0] * 100;
            if (!Double.isFinite(pascals) || pascals <= 0) {
              return;
            }
            // Interval is in the event's nanosecond timestamp units. max(0, …) keeps out-of-order
            // timestamps from producing a negative value.
            long interval = previous == 0 ? 0 : Math.max(0, event.timestamp - previous);
            previous = event.timestamp;
            sink.sample(
                run,
                "Pressure",
                Sensors.object(
                    "Pascals", pascals,
                    "Timestamp", event.timestamp,
                    "Interval", interval,
                    "Gap", false,
                    "Dropped", 0),
                "pressure");
          }

          @Override
          public void onAccuracyChanged(Sensor sensor, int accuracy) {}
        };
    run.extraWatch = () -> manager.unregisterListener(listener);
    if (!manager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL, ui)) {
      sink.fail(run, "unavailable");
    }
  }

  private void startRegions(Sensors.Run run) throws JSONException {
    LocationManager manager = context.getSystemService(LocationManager.class);
    if (manager == null) {
      sink.fail(run, "unavailable");
      return;
    }
    var config = run.extra.optJSONObject("Geofences");
    var regions = config == null ? null : config.optJSONArray("Regions");
    // Between 1 and 20 regions are accepted; a missing or out-of-range list fails the run.
    if (regions == null
        || regions.length() == 0
        || regions.length() > 20) {
      sink.fail(run, "failed");
      return;
    }
    var alerts = new ArrayList<PendingIntent>();
    var keys = new ArrayList<String>();
    // The closer is installed before the loop and reads lists that fill as regions are added. If a
    // later region throws, the earlier ones can still be removed.
    run.extraWatch =
        () -> {
          for (var id : keys) {
            SensorRegionReceiver.remove(id);
          }
          for (var alert : alerts) {
            try {
              manager.removeProximityAlert(alert);
            } catch (SecurityException ignored) {
            } finally {
              // cancel is in finally, so the PendingIntent is cancelled even when
              // removeProximityAlert throws SecurityException.
              alert.cancel();
            }
          }
        };
    for (var i = 0; i < regions.length(); i++) {
      // A missing ID, Latitude, Longitude or Radius throws JSONException, which start reports as
      // "failed".
      var region = regions.getJSONObject(i);
      var id = region.getString("ID");
      // A random action gives each region a distinct intent data URI. Every PendingIntent uses
      // request code 0, so the URI is what keeps them from replacing each other.
      var action = "nsgo-sensor-region:" + UUID.randomUUID();
      SensorRegionReceiver.add(
          action,
          entering -> {
            if (!sink.active(run)) {
              return;
            }
            sink.sample(
                run,
                "Geofence",
                Sensors.object(
                    "Region", id,
                    "State", entering ? 1 : 2,
                    "Timestamp", Instant.now().toString(),
                    "Gap", false,
                    "Dropped", 0),
                "region:" + id);
          });
      keys.add(action);
      var intent = new Intent(context, SensorRegionReceiver.class).setData(Uri.parse(action));
      var flags = PendingIntent.FLAG_UPDATE_CURRENT;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // On S and later a mutability flag is required. Mutable lets the system add the
        // proximity-entering extra to the intent.
        flags |= PendingIntent.FLAG_MUTABLE;
      }
      var pending = PendingIntent.getBroadcast(context, 0, intent, flags);
      alerts.add(pending);
      // An expiration of -1 means the alert does not expire; it lasts until the closer removes it.
      manager.addProximityAlert(
          region.getDouble("Latitude"),
          region.getDouble("Longitude"),
          (float) region.getDouble("Radius"),
          -1,
          pending);
    }
  }

  /**
   * Converts an elapsed-realtime nanosecond timestamp to wall time by subtracting the event's age
   * from the current time. For example, an event 2 s old gives now minus 2000 ms. Negative ages
   * are clamped to 0.
   */
  private static String wallTimestamp(long eventElapsedNanos) {
    var ageNanos =
        Math.max(0, SystemClock.elapsedRealtimeNanos() - eventElapsedNanos);
    return Instant.ofEpochMilli(System.currentTimeMillis() - ageNanos / 1_000_000).toString();
  }
}
