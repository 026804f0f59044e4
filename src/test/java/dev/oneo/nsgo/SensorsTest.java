/*
 * Tests ITEM_SENSOR requests: a motion watch reporting at the asked cadence until stopped, a
 * background motion run that keeps the engine alive past its activity, requests refused by policy,
 * and location permission followed by a fix. Shared helpers build request items, idle the main
 * looper until a condition holds, and answer permission prompts through the activity's result
 * dispatch as the system does. Robolectric shadows supply the fake accelerometer, listeners,
 * location provider and fixes.
 */
package dev.oneo.nsgo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class SensorsTest {
  /**
   * Both location permissions, in the order the prompt requests and is answered.
   */
  private static final String[] LOCATION = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

  /** One ITEM_SENSOR op in the layout Sensors.handle reads (commands below WATCH_STEPS). */
  static String request(int id, int command, int kind, long interval, int mask) {
    // Only id, command, kind, interval and mask vary; the interval fills both i64 slots and the
    // mask is the u8 just before the last one.
    return "item:ITEM_SENSOR:0{i32:" + id + " u8:" + command + " u8:" + kind + " i32:1 f64:0 f64:0 i64:" + interval
        + " i64:0 bool:false str:\"\" str:\"\" u8:" + mask + " i64:" + interval + "}";
  }

  /** Idles the main looper until the condition holds (20 s). */
  static void until(BooleanSupplier condition) throws InterruptedException {
    // Sleeps 20 ms between looper idles and fails once 20 s have passed without the condition
    // holding.
    for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(20)) {
      if (System.currentTimeMillis() > end) fail("condition not met");
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  /** Answers the activity's open permission prompt the way the system does. */
  static void answerPrompt(NsgoActivity activity, String[] names, int... results) {
    ShadowActivity.PermissionsRequest prompt = shadowOf(activity).getLastRequestedPermission();
    // A prompt must already have been requested; the answer goes through the activity's internal
    // request-permissions result channel, so its own dispatch handles it like a real prompt
    // result.
    shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", prompt.requestCode, Activity.RESULT_OK,
        new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
  }

  @Test
  public void motionWatchReportsAtTheAskedCadenceAndStops() throws Exception {
    SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
    Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    shadowOf(sensors).addSensor(accelerometer);
    EngineHarness engine = EngineHarness.start(
        "expect ENVIRONMENT",
        "send BATCH " + request(1, Sensors.WATCH_MOTION, Sensors.MOTION, 20_000_000, 1),
        "expect SENSOR_REPORT",
        "expect SENSOR_REPORT",
        "send BATCH " + request(1, Sensors.STOP, Sensors.MOTION, 0, 0),
        "expect SENSOR_REPORT",
        "sleep 100");
    // Waits for the watch to register its listener before sending any events.
    until(() -> !shadowOf(sensors).getListeners().isEmpty());
    // Two timestamps 20 ms apart, matching the 20 ms interval asked; each report echoes the
    // timestamp and that interval.
    for (long timestamp : new long[] {1_000_000_000, 1_020_000_000}) {
      shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
          .setTimestamp(timestamp).setValues(new float[] {1, 2, 3}).build());
      engine.await("^< SENSOR_REPORT.* \\{\"id\":1,\"Generation\":1,\"Motion\":\\{\"Sensor\":1,\"Timestamp\":" + timestamp
          + ",\"Interval\":20000000,\"Accuracy\":0,\"Vector\":\\{\"X\":1,\"Y\":2,\"Z\":3}}}$");
    }
    // The STOP request ends the watch with an End report and removes its listener.
    engine.await("^< SENSOR_REPORT.* \\{\"id\":1,\"Generation\":1,\"End\":true}$");
    assertTrue(shadowOf(sensors).getListeners().isEmpty());
  }

  @Test
  public void backgroundRunKeepsTheEngineAfterItsActivityUntilTheRunEnds() throws Exception {
    SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
    shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    String motion = request(1, Sensors.BACKGROUND_MOTION, Sensors.MOTION, 20_000_000, 1);
    // ...then the options: a one-second run under MotionService.
    EngineHarness harness = EngineHarness.start("expect ENVIRONMENT", "send BATCH " + motion.substring(0, motion.length() - 1)
        + " bytes:{json:{\"BackgroundMotion\":{\"Duration\":1000000000,\"NotificationTitle\":\"Moving\"}}}}", "sleep 20000");
    until(() -> !shadowOf(sensors).getListeners().isEmpty());
    Field field = NsgoView.class.getDeclaredField("engine");
    field.setAccessible(true);
    NsgoEngine engine = (NsgoEngine) field.get(harness.view());
    // Destroying the activity must leave the engine running while the background run is active.
    harness.controller.pause().stop().destroy();
    assertTrue(engine.isAlive());
    // Advancing the looper by one second covers the run's one-second duration, after which the
    // engine thread ends.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    until(() -> !engine.isAlive());
  }

  @Test
  public void requestsSensorPolicyRejectsAreRefused() throws Exception {
    // Ids 1 and 2 are refused as unavailable, while the motion read (id 3) is granted without a
    // prompt, as Authorization 1.
    EngineHarness engine = EngineHarness.start(
        "expect ENVIRONMENT",
        // A motion watch of the location kind, a read of kind 9, and a valid read of motion.
        "send BATCH " + request(1, Sensors.WATCH_MOTION, Sensors.LOCATION, 0, 1) + " " + request(2, Sensors.READ, 9, 0, 0)
            + " " + request(3, Sensors.READ, Sensors.MOTION, 0, 0),
        "expect SENSOR_REPORT",
        "expect SENSOR_REPORT",
        "expect SENSOR_REPORT",
        "sleep 100");
    engine.await("\\{\"id\":1,\"Generation\":1,\"Error\":\"unavailable\",\"End\":true}$");
    engine.await("\\{\"id\":2,\"Generation\":1,\"Error\":\"unavailable\",\"End\":true}$");
    engine.await("\\{\"id\":3,\"Generation\":1,\"Grant\":\\{\"Authorization\":1},\"End\":true}$");
  }

  @Test
  public void locationAsksForPermissionReportsDeniedThenAFixOnceGranted() throws Exception {
    LocationManager locations = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
    shadowOf(locations).setLocationEnabled(true);
    shadowOf(locations).setProviderEnabled(LocationManager.FUSED_PROVIDER, true);
    EngineHarness engine = EngineHarness.start(
        "expect ENVIRONMENT",
        "send BATCH " + request(1, Sensors.ASK, Sensors.LOCATION, 0, 0),
        "expect SENSOR_REPORT",
        "send BATCH " + request(2, Sensors.WATCH_LOCATION, Sensors.LOCATION, 1_500_000_000, 0),
        "expect SENSOR_REPORT",
        "send BATCH " + request(3, Sensors.ASK, Sensors.LOCATION, 0, 0),
        "expect SENSOR_REPORT",
        "send BATCH " + request(4, Sensors.WATCH_LOCATION, Sensors.LOCATION, 1_500_000_000, 0),
        "expect SENSOR_REPORT",
        "sleep 100");
    ShadowActivity activity = shadowOf(engine.activity);
    // Waits for the prompt opened by the first ASK.
    until(() -> activity.getLastRequestedPermission() != null);
    ShadowActivity.PermissionsRequest refused = activity.getLastRequestedPermission();
    assertEquals(Sensors.PERMISSION_REQUEST, refused.requestCode);
    assertArrayEquals(LOCATION, refused.requestedPermissions);
    // Denying both permissions answers id 1 with Authorization 2 and refuses watch 2 as
    // not-allowed.
    answerPrompt(engine.activity, LOCATION, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED);
    engine.await("\\{\"id\":1,\"Generation\":1,\"Grant\":\\{\"Authorization\":2},\"End\":true}$");
    engine.await("\\{\"id\":2,\"Generation\":1,\"Error\":\"not-allowed\",\"End\":true}$");

    // The second ASK opens a new prompt, seen as a different request object.
    until(() -> activity.getLastRequestedPermission() != refused);
    // Granting before the answer arrives makes later checks see the permissions as granted.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
    answerPrompt(engine.activity, LOCATION, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
    engine.await("\\{\"id\":3,\"Generation\":1,\"Grant\":\\{\"Authorization\":1},\"End\":true}$");
    until(() -> !shadowOf(locations).getLocationRequests(LocationManager.FUSED_PROVIDER).isEmpty());
    // The watch interval of 1_500_000_000 ns reaches the provider as 1500 ms.
    assertEquals(1500, shadowOf(locations).getLocationRequests(LocationManager.FUSED_PROVIDER).get(0).getIntervalMillis());
    Location fix = new Location(LocationManager.FUSED_PROVIDER);
    fix.setLatitude(52.52);
    fix.setLongitude(13.405);
    fix.setAccuracy(5);
    fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    shadowOf(locations).simulateLocation(fix);
    // The accuracy of 5 set on the fix is reported as a valid horizontal accuracy.
    engine.await("\\{\"id\":4,\"Generation\":1,\"Location\":\\{\"Latitude\":52.52,\"Longitude\":13.405,.*\"Approximate\":false,"
        + "\"HorizontalAccuracy\":\\{\"Value\":5,\"Valid\":true}");
  }
}
