/*
 * Turns binary sensor requests into permission prompts, location fixes, motion streams and
 * extended sensor watches, and reports results back to the engine as JSON. handle decodes a
 * request, replaces any run with the same id, checks authorization, then queues a permission
 * prompt or starts a location, motion, background-motion or extended watch. Every callback checks
 * that its Run is still the one mapped in runs, so replies from stopped or replaced runs are
 * dropped. Final answers and per-stream samples go through send into two queues, and a single
 * writer thread drains them to the engine in order.
 */
package dev.oneo.nsgo;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import org.json.JSONException;
import org.json.JSONObject;

final class Sensors {
  /**
   * Three separate numbering schemes share this block: sensor kinds, request commands and
   * authorization states, so equal numbers such as LOCATION and READ mean different things.
   * PERMISSION_REQUEST is the request code passed to requestPermissions.
   */
  static final int LOCATION = 0, BACKGROUND = 1, MOTION = 2, STEPS = 3,
          ACTIVITY = 4, PRESSURE = 5, GEOFENCES = 6, ACTIVITY_PERMISSION = 7,
          READ = 0, ASK = 1, LOCATE = 2, WATCH_LOCATION = 3,
          WATCH_MOTION = 4, STOP = 5, WATCH_STEPS = 6, WATCH_ACTIVITY = 7,
          WATCH_PRESSURE = 8, WATCH_GEOFENCES = 9, PRECISE = 10,
          BACKGROUND_MOTION = 11, NOT_ASKED = 0, GRANTED = 1, DENIED = 2,
          RESTRICTED = 3, UNAVAILABLE = 4, PERMISSION_REQUEST = 28284;

  private final Context context;
  private final Supplier<Activity> activity;
  private final NsgoEngine engine;
  private final Runnable backgroundEnded;
  private final Handler ui = new Handler(Looper.getMainLooper());
  /**
   * Maps an operation id to its live Run. Code everywhere checks that runs.get(id) is the same
   * object, so stale callbacks from a run that was stopped or replaced are ignored.
   */
  private final HashMap<Long, Run> runs = new HashMap<>();
  /**
   * Only the head of this queue is ever prompted; permissionResult and the Settings observer
   * answer the head and then move on to the next entry.
   */
  private final ArrayDeque<Run> prompts = new ArrayDeque<>();
  /**
   * Latest sample per stream key, such as "5:location" or "5:motion:2". Putting a new value under
   * an existing key keeps that key's original LinkedHashMap position, so drain still takes the
   * longest-waiting stream first.
   */
  private final LinkedHashMap<String, JSONObject> samples = new LinkedHashMap<>();
  /**
   * Final replies, each ending its run; drain always sends these before any sample.
   */
  private final ArrayDeque<JSONObject> answers = new ArrayDeque<>();
  /**
   * One thread means engine writes never overlap and leave in the order drain takes them.
   */
  private final ExecutorService writer = Executors.newSingleThreadExecutor(
          runnable -> new Thread(runnable, "nsgo-sensors"));
  private final SensorExtras extras;
  /**
   * writing is true while a drain task is queued or running and is guarded by the object lock;
   * settingsLeft records that the app lost focus while Settings was shown.
   */
  private boolean writing, closed, settingsLeft;

  Sensors(Context context, Supplier<Activity> activity, NsgoEngine engine,
          Runnable backgroundEnded) {
    // The application context is kept so this object does not hold on to an Activity.
    this.context = context.getApplicationContext();
    this.activity = activity;
    this.engine = engine;
    this.backgroundEnded = backgroundEnded;
    // The sink lets extended watches use the same identity check, send path and failure reply as
    // local runs; sample keys are prefixed with the run id so streams from different runs never
    // coalesce.
    this.extras = new SensorExtras(this.context, ui,
            new SensorExtras.Sink() {
              @Override public boolean active(Run run) {
                return !closed && runs.get(run.id) == run;
              }
              @Override public void sample(Run run, String name,
                      JSONObject payload, String key) {
                if (active(run)) send(objectWith(report(run), name, payload),
                        run.id + ":" + key);
              }
              @Override public void fail(Run run, String error) {
                Sensors.this.fail(run, error);
              }
            });
  }

  // One mutable Run owns resources for exactly one sensor operation id.
  static final class Run {
    long id, generation, interval, maxAge, startedMillis, startedNanos, endNanos;
    int command, kind, mask;
    double accuracy, distance;
    String title, body;
    boolean background;
    LocationListener location;
    SensorEventListener motion;
    CancellationSignal cancellation;
    Object serviceToken;
    JSONObject extra = new JSONObject();
    SensorExtras.Watch extraWatch;
    Runnable deadline;
  }

  // Reads one fixed-layout sensor request and starts, answers or stops it.
  void handle(DataInputStream input) throws IOException {
    // The fields must be read in exactly this order and width, because the stream carries no field
    // tags.
    Run run = new Run();
    // Masking turns the signed int into an unsigned 32-bit value, for example -1 becomes
    // 4294967295.
    run.id = input.readInt() & 0xffffffffL;
    run.command = input.readUnsignedByte();
    run.kind = input.readUnsignedByte();
    run.generation = input.readInt() & 0xffffffffL;
    run.accuracy = input.readDouble();
    run.distance = input.readDouble();
    run.interval = input.readLong();
    run.maxAge = input.readLong();
    run.background = input.readBoolean();
    run.title = Protocol.readString(input);
    run.body = Protocol.readString(input);
    run.mask = input.readUnsignedByte();
    // The motion interval is always read, which keeps the layout aligned, but it replaces
    // run.interval only for MOTION requests.
    long motionInterval = input.readLong();
    if (run.kind == MOTION) run.interval = motionInterval;
    // Commands from WATCH_STEPS on carry an extra JSON block of extended options.
    if (run.command >= WATCH_STEPS) {
      try { run.extra = new JSONObject(Protocol.readString(input)); }
      catch (JSONException error) {
        throw new IOException("invalid extended sensor options", error);
      }
    }
    // For geofences the JSON options override the fixed background, title and body fields.
    if (run.kind == GEOFENCES) {
      JSONObject geofences = run.extra.optJSONObject("Geofences");
      if (geofences != null) {
        run.background = geofences.optBoolean("Background");
        run.title = geofences.optString("NotificationTitle");
        run.body = geofences.optString("NotificationBody");
      }
    }
    // Any earlier run with this id is torn down first, so a repeated id replaces the old operation
    // and STOP needs nothing more.
    stop(run.id);
    if (closed) return;
    // A STOP for an id that has no run still receives an End reply.
    if (run.command == STOP) { send(objectWith(report(run), "End", true), null); return; }
    // The run is registered before validation because fail and grant send nothing for runs missing
    // from the map.
    runs.put(run.id, run);
    if (!SensorPolicy.validRequest(run.command, run.kind)) { fail(run, "unavailable"); return; }
    // A PRECISE request asks only for an upgrade from approximate to fine location, so it needs
    // both permissions declared and some location access already granted.
    if (run.command == PRECISE) {
      if (!declared("android.permission.ACCESS_FINE_LOCATION")
              || !declared("android.permission.ACCESS_COARSE_LOCATION")) {
        fail(run, "not-configured");
        return;
      }
      if (authorization(LOCATION) != GRANTED) { fail(run, "not-allowed"); return; }
      if (allowed("android.permission.ACCESS_FINE_LOCATION")) { grant(run); return; }
      // A run is prompted at once only when the queue was empty; otherwise finishPrompt on the
      // earlier entry starts it later.
      prompts.add(run);
      if (prompts.size() == 1) prompt(run);
      return;
    }
    // READ and ASK never start a sensor; they end with a Grant reply carrying the authorization
    // state.
    if (run.command <= ASK) {
      // Reads, motion and settled authorizations answer at once; the rest prompt.
      if (run.command != READ && run.kind != MOTION
              && authorization(run.kind) != GRANTED
              && authorization(run.kind) != UNAVAILABLE) {
        prompts.add(run);
        if (prompts.size() == 1) prompt(run);
      } else grant(run);
      return;
    }
    // Watches and LOCATE need the kind already granted; they never trigger a prompt.
    if (authorization(run.kind) != GRANTED) {
      fail(run, authorization(run.kind) == UNAVAILABLE ? "unavailable" : "not-allowed");
      return;
    }
    if (run.command == BACKGROUND_MOTION) { startBackgroundMotion(run); return; }
    if (run.kind == GEOFENCES && run.background) {
      if (authorization(BACKGROUND) != GRANTED) { fail(run, "not-allowed"); return; }
      if (run.title.isEmpty()) { fail(run, "not-configured"); return; }
      try {
        // A non-null serviceToken marks the run as holding a background service; hasBackground and
        // stopProvider rely on it.
        run.serviceToken = new Object();
        LocationService.add(context, run.serviceToken, run.title, run.body,
                () -> fail(run, "failed"));
      } catch (RuntimeException error) { fail(run, "failed"); return; }
    }
    // Kinds numbered STEPS and above go to SensorExtras; only LOCATION, BACKGROUND and MOTION are
    // handled here.
    if (run.kind >= STEPS) extras.start(run);
    else if (run.kind == MOTION) startMotion(run);
    else startLocation(run);
  }

  private boolean allowed(String name) {
    return context.checkSelfPermission(name) == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Reads the manifest's requested permissions; an unknown package or an empty list counts as not
   * declared.
   */
  private boolean declared(String name) {
    try {
      String[] names = context.getPackageManager().getPackageInfo(
              context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
      return names != null && Arrays.asList(names).contains(name);
    } catch (PackageManager.NameNotFoundException error) { return false; }
  }

  // Maps a sensor kind to NOT_ASKED, GRANTED, DENIED or UNAVAILABLE.
  private int authorization(int kind) {
    if (kind == ACTIVITY) return UNAVAILABLE;
    if (kind == STEPS || kind == ACTIVITY_PERMISSION) {
      if (context.getSystemService(SensorManager.class) == null) return UNAVAILABLE;
      // Before Android Q activity recognition needs no runtime grant.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return GRANTED;
      if (!declared("android.permission.ACTIVITY_RECOGNITION")) return UNAVAILABLE;
      if (allowed("android.permission.ACTIVITY_RECOGNITION")) return GRANTED;
      // Steps and the activity permission share one remembered flag, "asked.7", because prompt
      // writes key 7 for both kinds.
      return context.getSharedPreferences("nsgo.sensors", Context.MODE_PRIVATE)
              .getBoolean("asked.7", false) ? DENIED : NOT_ASKED;
    }
    if (kind == PRESSURE || kind == MOTION) {
      return context.getSystemService(SensorManager.class) == null
              ? UNAVAILABLE : GRANTED;
    }
    if (context.getSystemService(LocationManager.class) == null) return UNAVAILABLE;
    // Background location needs both foreground-service permissions declared; otherwise it is
    // reported as UNAVAILABLE.
    if (kind == BACKGROUND) {
      if (!declared("android.permission.FOREGROUND_SERVICE")
              || !declared("android.permission.FOREGROUND_SERVICE_LOCATION")) {
        return UNAVAILABLE;
      }
      // Before Q, or without the separate background permission in the manifest, background access
      // follows foreground location.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
              || !declared("android.permission.ACCESS_BACKGROUND_LOCATION")) {
        return authorization(LOCATION);
      }
      // Without the grant, control falls through to the remembered flag, stored under "asked.1".
      if (allowed("android.permission.ACCESS_BACKGROUND_LOCATION")) return GRANTED;
    } else {
      if (allowed("android.permission.ACCESS_FINE_LOCATION")
              || allowed("android.permission.ACCESS_COARSE_LOCATION")) return GRANTED;
      // Coarse location must be declared because every foreground prompt requests it.
      if (!declared("android.permission.ACCESS_COARSE_LOCATION")) return UNAVAILABLE;
    }
    // checkSelfPermission cannot tell a refusal from a permission never asked for, so the flag
    // written in prompt separates DENIED from NOT_ASKED.
    return context.getSharedPreferences("nsgo.sensors", Context.MODE_PRIVATE)
            .getBoolean("asked." + kind, false) ? DENIED : NOT_ASKED;
  }

  private void prompt(Run run) {
    // A head whose run was replaced or stopped is skipped without prompting.
    if (runs.get(run.id) != run) { finishPrompt(); return; }
    Activity active = activity.get();
    // With no Activity, or background asked before foreground location is granted, the run is
    // answered with its current status and no dialog is shown.
    if (active == null || (run.kind == BACKGROUND && authorization(LOCATION) != GRANTED)) {
      grant(run);
      finishPrompt();
      return;
    }
    // The flag is written before the dialog appears, so a later refusal reads back as DENIED
    // rather than NOT_ASKED.
    context.getSharedPreferences("nsgo.sensors", Context.MODE_PRIVATE).edit()
            .putBoolean("asked." + (run.kind == STEPS || run.kind == ACTIVITY_PERMISSION ? 7 : run.kind), true).apply();
    String[] names;
    // From API 30 this path never calls requestPermissions; the answer comes from awaitSettings
    // instead.
    if (run.kind == BACKGROUND && Build.VERSION.SDK_INT >= 30
            && declared("android.permission.ACCESS_BACKGROUND_LOCATION")) {
      // Background location is granted from the app's system Settings page.
      active.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
              Uri.parse("package:" + context.getPackageName())));
      awaitSettings(run);
      return;
    } else if (run.kind == STEPS || run.kind == ACTIVITY_PERMISSION) {
      // Android presents one activity-recognition prompt for both features.
      names = new String[] { "android.permission.ACTIVITY_RECOGNITION" };
      active.requestPermissions(names, PERMISSION_REQUEST);
      return;
    } else if (run.kind == BACKGROUND && Build.VERSION.SDK_INT >= 29
            && declared("android.permission.ACCESS_BACKGROUND_LOCATION")) {
      names = new String[] { "android.permission.ACCESS_BACKGROUND_LOCATION" };
    } else if (declared("android.permission.ACCESS_FINE_LOCATION")) {
      // Coarse is listed together with fine so the user can choose approximate access.
      names = new String[] { "android.permission.ACCESS_COARSE_LOCATION",
              "android.permission.ACCESS_FINE_LOCATION" };
    } else {
      names = new String[] { "android.permission.ACCESS_COARSE_LOCATION" };
    }
    active.requestPermissions(names, PERMISSION_REQUEST);
  }

  private void awaitSettings(Run run) {
    // Polls window focus: once focus was lost and comes back, the user has
    // returned from Settings and the request is answered.
    settingsLeft = false;
    Runnable observer = new Runnable() {
      @Override public void run() {
        // Polling stops silently once the object is closed or the run is no longer the prompt
        // head; a head that was stopped or whose id has been reused is dropped so the next runs.
        if (closed || prompts.peek() != run) return;
        if (runs.get(run.id) != run) { finishPrompt(); return; }
        Activity active = activity.get();
        if (active != null && !active.hasWindowFocus()) settingsLeft = true;
        // Both conditions are needed: focus is checked every 200 ms, and a grant happens only
        // after a poll that saw focus lost is followed by one that sees it back.
        if (settingsLeft && active != null && active.hasWindowFocus()) {
          grant(run);
          finishPrompt();
        } else ui.postDelayed(this, 200L);
      }
    };
    ui.postDelayed(observer, 200L);
  }

  /**
   * Answers the head prompt with authorization recomputed from the system, not from the result
   * arrays, so it does not matter which permissions the dialog returned.
   */
  void permissionResult() {
    Run run = prompts.peek();
    if (run != null) grant(run);
    finishPrompt();
  }

  private void finishPrompt() {
    prompts.poll();
    // The next prompt is posted so it runs after the current callback finishes; emptiness is
    // checked again because close may clear the queue before the post runs.
    if (!prompts.isEmpty()) ui.post(() -> { if (!prompts.isEmpty()) prompt(prompts.peek()); });
  }

  private JSONObject report(Run run) {
    // Base of every reply: the unsigned id plus the request's generation counter, echoed back
    // unchanged.
    return object("id", run.id, "Generation", run.generation);
  }

  private void grant(Run run) {
    if (runs.get(run.id) != run) return;
    // Full is true only if fine location is granted by the time this reply is built.
    if (run.command == PRECISE) {
      send(objectWith(report(run), "Precise", object("Full",
              allowed("android.permission.ACCESS_FINE_LOCATION")), "End", true), null);
      stopProvider(run);
      return;
    }
    // The payload carries one of the numeric states from authorization, for example 2 for DENIED.
    JSONObject payload = object("Authorization", authorization(run.kind));
    send(objectWith(report(run), "Grant", payload, "End", true), null);
    stopProvider(run);
  }

  private void fail(Run run, String error) {
    // The identity check makes fail and grant answer a run at most once, because stopProvider
    // removes the run; a later service failure callback therefore sends nothing.
    if (runs.get(run.id) != run) return;
    send(objectWith(report(run), "Error", error, "End", true), null);
    stopProvider(run);
  }

  /**
   * The fused flag is used only on API 31 and above and only when that provider exists and is
   * enabled; a null result from SensorPolicy means no usable provider.
   */
  private String provider(LocationManager manager, double accuracy) {
    boolean fused = Build.VERSION.SDK_INT >= 31 && manager.hasProvider("fused")
            && manager.isProviderEnabled("fused");
    return SensorPolicy.provider(Build.VERSION.SDK_INT,
            allowed("android.permission.ACCESS_FINE_LOCATION"), fused,
            manager.isProviderEnabled(LocationManager.GPS_PROVIDER),
            manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER), accuracy);
  }

  private void startLocation(Run run) {
    LocationManager manager = (LocationManager) context.getSystemService(
            Context.LOCATION_SERVICE);
    try {
      String name = provider(manager, run.accuracy);
      if (name == null) { fail(run, "unavailable"); return; }
      if (run.background) {
        if (authorization(BACKGROUND) != GRANTED) { fail(run, "not-allowed"); return; }
        if (run.title.isEmpty()) { fail(run, "not-configured"); return; }
        run.serviceToken = new Object();
        LocationService.add(context, run.serviceToken, run.title, run.body,
                () -> fail(run, "failed"));
      }
      // startedNanos is the reference for freshness in acceptable and for the Cached flag in
      // location.
      run.startedMillis = System.currentTimeMillis();
      run.startedNanos = SystemClock.elapsedRealtimeNanos();
      // A one-shot request with a positive maxAge may be answered from the provider's last known
      // fix without starting it.
      if (run.command == LOCATE && run.maxAge > 0) {
        Location cached = manager.getLastKnownLocation(name);
        if (acceptable(run, cached)) { location(run, cached); return; }
      }
      run.location = new LocationListener() {
        @Override public void onLocationChanged(Location location) {
          if (runs.get(run.id) != run) return;
          if (acceptable(run, location)) Sensors.this.location(run, location);
          else if (run.command == LOCATE) ui.postDelayed(() -> {
            if (runs.get(run.id) == run) freshLocation(run, manager, name);
          }, 200L);
        }
        @Override public void onProviderDisabled(String provider) {
          if (runs.get(run.id) != run) return;
          // Disabling a provider restarts the run. stopProvider unmaps the run and releases its
          // listener and service, put maps it again so identity checks still pass, and
          // startLocation picks a provider again.
          stopProvider(run); runs.put(run.id, run); startLocation(run);
        }
        @Override public void onProviderEnabled(String provider) { }
        @Override public void onStatusChanged(String provider, int status, Bundle extras) { }
      };
      // The interval arrives in nanoseconds and the API takes milliseconds: 1_500_000_000 becomes
      // 1500, and negative values clamp to 0.
      if (run.command == LOCATE) freshLocation(run, manager, name);
      else if (Build.VERSION.SDK_INT >= 31) manager.requestLocationUpdates(name,
              new LocationRequest.Builder(Math.max(0L, run.interval / 1_000_000L))
                      .setMinUpdateDistanceMeters((float) run.distance)
                      .setQuality(run.accuracy > 0 && run.accuracy <= 100 ?
                              LocationRequest.QUALITY_HIGH_ACCURACY :
                              LocationRequest.QUALITY_BALANCED_POWER_ACCURACY).build(),
              context.getMainExecutor(), run.location);
      else manager.requestLocationUpdates(name, Math.max(0L, run.interval / 1_000_000L),
              (float) run.distance, run.location, Looper.getMainLooper());
    } catch (SecurityException error) { fail(run, "not-allowed"); }
    catch (RuntimeException error) { fail(run, "failed"); }
  }

  /**
   * On API 30 and above the request can be cancelled through run.cancellation, which stopProvider
   * uses. Fixes are routed through run.location, so the same acceptance check and retry apply; a
   * null fix ends the run as "unavailable".
   */
  private void freshLocation(Run run, LocationManager manager, String name) {
    try {
      if (Build.VERSION.SDK_INT >= 30) {
        run.cancellation = new CancellationSignal();
        manager.getCurrentLocation(name, run.cancellation, context.getMainExecutor(),
                location -> {
                  if (runs.get(run.id) != run) return;
                  if (location == null) fail(run, "unavailable");
                  else run.location.onLocationChanged(location);
                });
      } else manager.requestSingleUpdate(name, run.location, Looper.getMainLooper());
    } catch (SecurityException error) { fail(run, "not-allowed"); }
    catch (RuntimeException error) { fail(run, "failed"); }
  }

  /**
   * Fixes without an accuracy value are always rejected; freshness is judged by SensorPolicy.fresh
   * from the fix time, the start time, the current time and maxAge, all in nanoseconds.
   */
  private boolean acceptable(Run run, Location location) {
    return location != null && location.hasAccuracy() && SensorPolicy.fresh(
            location.getElapsedRealtimeNanos(), run.startedNanos,
            SystemClock.elapsedRealtimeNanos(), run.maxAge);
  }

  private void location(Run run, Location value) {
    // Age is the fix's age in nanoseconds, clamped so clock skew never yields a negative value.
    long provider = Math.max(0,
            SystemClock.elapsedRealtimeNanos() - value.getElapsedRealtimeNanos());
    JSONObject payload = object(
            "Latitude", value.getLatitude(), "Longitude", value.getLongitude(),
            "Timestamp", Instant.ofEpochMilli(value.getTime()).toString(),
            "Monotonic", value.getElapsedRealtimeNanos(), "HasMonotonic", true,
            "Age", provider, "Cached", value.getElapsedRealtimeNanos() < run.startedNanos,
            "Approximate", !allowed("android.permission.ACCESS_FINE_LOCATION"),
            "HorizontalAccuracy", number(value.getAccuracy(), value.hasAccuracy()),
            "Altitude", number(value.getAltitude(), value.hasAltitude()),
            "VerticalAccuracy", number(value.hasVerticalAccuracy() ?
                    value.getVerticalAccuracyMeters() : 0.0, value.hasVerticalAccuracy()),
            "Speed", number(value.getSpeed(), value.hasSpeed()),
            "Course", number(value.getBearing(), value.hasBearing()));
    if (Build.VERSION.SDK_INT >= 34 && value.hasMslAltitude()) {
      put(payload, "MSLAltitude", number(value.getMslAltitudeMeters(), true));
    }
    JSONObject event = objectWith(report(run), "Location", payload);
    // A one-shot request ends with this fix; a watch sends it as a coalescing sample on the run's
    // location stream.
    if (run.command == LOCATE) {
      put(event, "End", true);
      send(event, null);
      stopProvider(run);
    } else send(event, run.id + ":location");
  }

  // Motion mask bits: 1 accelerometer, 2 gyroscope, 4 magnetometer, 8 device motion.
  private static int sensorType(int kind) {
    // Only the mask bit values are mapped; 8 and any other value select the rotation vector.
    return switch (kind) {
      case 1 -> Sensor.TYPE_ACCELEROMETER;
      case 2 -> Sensor.TYPE_GYROSCOPE;
      case 4 -> Sensor.TYPE_MAGNETIC_FIELD;
      default -> Sensor.TYPE_ROTATION_VECTOR;
    };
  }

  private void startMotion(Run run) {
    SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    // The loop visits bits 1, 2, 4 and 8; any requested sensor missing fails the whole run before
    // anything is registered.
    for (int bit = 1; bit <= 8; bit <<= 1) {
      if ((run.mask & bit) != 0 && manager.getDefaultSensor(sensorType(bit)) == null) {
        fail(run, "unavailable"); return;
      }
    }
    // Device motion also needs gravity, linear acceleration and gyroscope as companion inputs.
    if ((run.mask & 8) != 0 && (manager.getDefaultSensor(Sensor.TYPE_GRAVITY) == null
            || manager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION) == null
            || manager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) == null)) {
      fail(run, "unavailable"); return;
    }
    run.motion = new SensorEventListener() {
      // The listener keeps the newest companion vectors plus the last timestamp for each mask bit,
      // indexed 0 to 3.
      JSONObject gravity, acceleration, rotation;
      long[] last = new long[4];
      @Override public void onSensorChanged(SensorEvent event) {
        if (runs.get(run.id) != run) return;
        // Besides the posted deadline, every event checks the end time, so a late deadline still
        // ends the run.
        if (run.command == BACKGROUND_MOTION &&
                SystemClock.elapsedRealtimeNanos() >= run.endNanos) {
          fail(run, "timeout");
          return;
        }
        int type = event.sensor.getType();
        // Gravity and linear acceleration are only stored for device motion and never sent on
        // their own.
        if (type == Sensor.TYPE_GRAVITY) gravity = vector(event.values);
        else if (type == Sensor.TYPE_LINEAR_ACCELERATION) acceleration = vector(event.values);
        else {
          int bit = type == Sensor.TYPE_GYROSCOPE ? 2
                  : type == Sensor.TYPE_ACCELEROMETER ? 1
                  : type == Sensor.TYPE_MAGNETIC_FIELD ? 4
                  : type == Sensor.TYPE_ROTATION_VECTOR ? 8 : 0;
          // Gyroscope readings are stored as rotation even when bit 2 is not requested, because
          // device motion needs them.
          if (type == Sensor.TYPE_GYROSCOPE) rotation = vector(event.values);
          if (bit == 0 || (run.mask & bit) == 0) return;
          // The index is the bit position: 1 gives 0, 2 gives 1, 4 gives 2 and 8 gives 3.
          int index = Integer.numberOfTrailingZeros(bit);
          // The first event reports the requested interval; after that it is the gap between event
          // timestamps, for example 1_020_000_000 - 1_000_000_000 = 20_000_000 ns.
          long interval = last[index] == 0 ? run.interval : event.timestamp - last[index];
          last[index] = event.timestamp;
          JSONObject payload = object("Sensor", bit, "Timestamp", event.timestamp,
                  "Interval", interval, "Accuracy", event.accuracy);
          if (bit == 8) {
            // Device-motion events are dropped until all three companion vectors have arrived at
            // least once.
            if (gravity == null || acceleration == null || rotation == null) return;
            float[] quaternion = new float[4];
            // getQuaternionFromVector fills w, x, y, z in that order, hence W comes from index 0.
            SensorManager.getQuaternionFromVector(quaternion, event.values);
            put(payload, "Attitude", object("X", quaternion[1], "Y", quaternion[2],
                    "Z", quaternion[3], "W", quaternion[0]));
            put(payload, "HeadingReferenced", true);
            put(payload, "Gravity", gravity);
            put(payload, "UserAcceleration", acceleration);
            put(payload, "RotationRate", rotation);
          } else put(payload, "Vector", vector(event.values));
          // Each mask bit has its own stream, so a fast sensor cannot overwrite another sensor's
          // pending sample.
          send(objectWith(report(run), "Motion", payload), run.id + ":motion:" + bit);
        }
      }
      @Override public void onAccuracyChanged(Sensor sensor, int accuracy) { }
    };
    try {
      // The companion sensors use the period computed with a minimum delay of 0 rather than their
      // own minimum delay.
      int delay = SensorPolicy.period(run.interval, 0);
      for (int bit = 1; bit <= 8; bit <<= 1) {
        if ((run.mask & bit) == 0) continue;
        Sensor sensor = manager.getDefaultSensor(sensorType(bit));
        if (!manager.registerListener(run.motion, sensor,
                SensorPolicy.period(run.interval, sensor.getMinDelay()), ui)) {
          fail(run, "unavailable");
          return;
        }
      }
      if ((run.mask & 8) != 0) for (int type : new int[] {
              Sensor.TYPE_GRAVITY, Sensor.TYPE_LINEAR_ACCELERATION,
              Sensor.TYPE_GYROSCOPE }) {
        // The gyroscope is registered here only when bit 2 did not already register it with this
        // listener.
        if ((type != Sensor.TYPE_GYROSCOPE || (run.mask & 2) == 0)
                && !manager.registerListener(run.motion,
                manager.getDefaultSensor(type), delay, ui)) {
          fail(run, "unavailable");
          return;
        }
      }
    } catch (SecurityException error) { fail(run, "not-allowed"); }
  }

  /**
   * Runs motion under a foreground service for a limited time; the options come from the
   * BackgroundMotion JSON block.
   */
  private void startBackgroundMotion(Run run) {
    JSONObject background = run.extra.optJSONObject("BackgroundMotion");
    if (background == null || background.optLong("Duration") <= 0) {
      fail(run, "failed");
      return;
    }
    if (!declared("android.permission.FOREGROUND_SERVICE")
            || background.optString("NotificationTitle").isEmpty()) {
      fail(run, "not-configured");
      return;
    }
    try {
      // This throws NameNotFoundException when MotionService is missing from the manifest, which
      // is reported as not-configured.
      context.getPackageManager().getServiceInfo(
              new ComponentName(context, MotionService.class), 0);
      run.serviceToken = new Object();
      MotionService.add(context, run.serviceToken,
              background.optString("NotificationTitle"), background.optString("NotificationBody"),
              () -> fail(run, "failed"), () -> fail(run, "timeout"));
      // Duration is in nanoseconds and capped at 180 s, for example a request of 300_000_000_000
      // runs for 180_000_000_000.
      long requested = Math.min(background.optLong("Duration"), 180_000_000_000L);
      run.endNanos = SystemClock.elapsedRealtimeNanos() + requested;
      run.deadline = () -> { if (runs.get(run.id) == run) fail(run, "timeout"); };
      // Converted to milliseconds with a floor of 1, so a duration under 1 ms still posts a
      // deadline.
      ui.postDelayed(run.deadline, Math.max(1, requested / 1_000_000));
      startMotion(run);
    } catch (PackageManager.NameNotFoundException error) {
      fail(run, "not-configured");
    } catch (RuntimeException error) { fail(run, "failed"); }
  }

  boolean hasBackground() {
    for (Run run : runs.values()) if (run.serviceToken != null) return true;
    return false;
  }

  private void stop(long id) {
    var run = runs.get(id); if (run != null) stopProvider(run);
  }

  private void stopProvider(Run run) {
    // Two-argument remove drops the mapping only if it still points to this run, so a newer run
    // with the same id stays mapped.
    runs.remove(run.id, run);
    if (run.cancellation != null) run.cancellation.cancel();
    if (run.deadline != null) ui.removeCallbacks(run.deadline);
    if (run.extraWatch != null) {
      run.extraWatch.close();
      run.extraWatch = null;
    }
    if (run.location != null) ((LocationManager) context.getSystemService(
            Context.LOCATION_SERVICE)).removeUpdates(run.location);
    if (run.motion != null) ((SensorManager) context.getSystemService(
            Context.SENSOR_SERVICE)).unregisterListener(run.motion);
    // The service tied to the token is released, with the choice depending on which command
    // started it; nulling the token keeps hasBackground accurate and makes release run only once.
    if (run.serviceToken != null) {
      if (run.command == BACKGROUND_MOTION) MotionService.remove(context, run.serviceToken);
      else LocationService.remove(context, run.serviceToken);
      run.serviceToken = null;
      // The callback runs once the last background run ends; it is posted and checks closed again,
      // so close never triggers it.
      if (!closed && !hasBackground()) ui.post(() -> { if (!closed) backgroundEnded.run(); });
    }
  }

  void close() {
    if (closed) return; closed = true;
    // The runs are copied first because stopProvider removes entries from the map.
    for (Run run : new ArrayList<>(runs.values())) stopProvider(run);
    prompts.clear();
    // The lock is needed because drain reads both queues on the writer thread.
    synchronized (this) { samples.clear(); answers.clear(); }
    writer.shutdownNow();
  }

  // Answers are queued in order; each sample stream keeps only its newest value
  // and counts the ones it replaced.
  private synchronized void send(JSONObject payload, String stream) {
    if (closed) return;
    if (stream == null) answers.add(payload);
    else {
      // A sample replaces any pending value on its stream instead of queueing behind it.
      var old = samples.put(stream, payload);
      if (old != null) {
        // The payload key is found by probing the known names, with Location as the fallback.
        String name = "Location";
        for (String candidate : new String[] { "Motion", "Steps", "Activity",
                "Pressure", "Geofence" }) if (payload.has(candidate)) {
          name = candidate;
          break;
        }
        var current = payload.optJSONObject(name);
        var replaced = old.optJSONObject(name);
        // The drop count carries over: if the replaced sample had Dropped 2, the new one gets 0 +
        // 2 + 1 = 3.
        put(current, "Dropped", current.optLong("Dropped") +
                (replaced == null ? 0 : replaced.optLong("Dropped")) + 1);
      }
    }
    // Only one drain is scheduled at a time; later sends just enqueue and the running drain picks
    // them up.
    if (!writing) { writing = true; writer.execute(this::drain); }
  }

  private void drain() {
    while (true) {
      JSONObject payload;
      synchronized (this) {
        // Final answers go first; a stream sample is taken only when no answer is waiting.
        payload = answers.poll();
        if (payload == null && !samples.isEmpty())
          payload = samples.remove(samples.keySet().iterator().next());
        // writing is cleared under the same lock send uses, so a send that arrives just after the
        // check starts a new drain and no payload is stranded.
        if (payload == null || closed) { writing = false; return; }
      }
      // The write happens outside the lock so send never waits on engine I/O.
      engine.write(Protocol.SENSOR_REPORT, payload.toString().getBytes(StandardCharsets.UTF_8));
    }
  }

  private static JSONObject vector(float[] values) {
    return object("X", values[0], "Y", values[1], "Z", values[2]);
  }
  static JSONObject number(double value, boolean valid) {
    return object("Value", value, "Valid", valid);
  }
  static void put(JSONObject target, String name, Object value) {
    // The checked JSON exception is rethrown as an unchecked one so the builders can be used
    // inside expressions.
    try { target.put(name, value); } catch (JSONException impossible) {
      throw new IllegalArgumentException(impossible);
    }
  }
  static JSONObject objectWith(JSONObject target, Object... values) {
    // Arguments alternate name and value; the same target is returned so calls can be chained.
    for (int i = 0; i < values.length; i += 2) put(target, (String) values[i], values[i + 1]);
    return target;
  }
  static JSONObject object(Object... values) {
    return objectWith(new JSONObject(), values);
  }
}
