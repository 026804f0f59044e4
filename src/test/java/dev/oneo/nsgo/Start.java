package dev.oneo.nsgo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.regex.Pattern;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The start command (see README): runs NsgoActivity with the stand-in engine on the script named
 * by -Dnsgo.script, then prints what the engine received, the view tree and the app's files, and
 * saves a PNG of the window as target/start.png, and of each open overlay window as
 * target/start-overlay-<id>.png. As on a device whose user allows what the app asks: its manifest's
 * permissions are granted, overlays included, the services it starts run, and the microphone hears
 * silence at its real pace. The device has an accelerometer and a location provider, fed a
 * reading every 100 ms until the engine ends. Not part of the test run. Script lines "#input STEP" are simulated
 * input, given in order once the engine's elements are laid out: "tap X Y" (points in the view),
 * "type TEXT" (into the focused field, as its keyboard commits it) and "done" (the focused field's
 * action key).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {MediaStandIns.Extractor.class, MediaStandIns.Pool.class, MediaStandIns.Player.class})
public class Start {
  @Test
  public void run() throws Exception {
    String[] lines = Files.readAllLines(Path.of(System.getProperty("nsgo.script"))).toArray(new String[0]);
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(app.getPackageManager()
        .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
    ShadowSettings.setCanDrawOverlays(true);
    EngineHarness.pacedMicrophone();
    SensorManager sensors = app.getSystemService(SensorManager.class);
    Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    shadowOf(sensors).addSensor(accelerometer);
    LocationManager locations = app.getSystemService(LocationManager.class);
    shadowOf(locations).setLocationEnabled(true);
    shadowOf(locations).setProviderEnabled(LocationManager.FUSED_PROVIDER, true);
    EngineHarness engine = EngineHarness.install(lines);
    engine.services = true;
    engine.launch();
    List<String> input = Arrays.stream(lines).filter(line -> line.startsWith("#input ")).map(line -> line.substring(7).strip()).toList();
    if (!input.isEmpty()) {
      ViewGroup root = (ViewGroup) engine.view().getChildAt(0);
      engine.until("the engine's elements laid out", () -> root.getChildCount() > 0 && root.getChildAt(root.getChildCount() - 1).getWidth() > 0);
      for (String step : input) input(engine, step);
    }
    Pattern ended = Pattern.compile("^(exit|FAIL .*|host closed)$", Pattern.MULTILINE);
    for (int i = 1; i <= 100 && !ended.matcher(engine.transcript()).find(); i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      engine.runStartedServices();
      // A frame on the display: a canvas asks for the images it draws as it draws.
      engine.draw();
      long now = SystemClock.elapsedRealtimeNanos();
      shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
          .setTimestamp(now).setValues(new float[] {0, 0.1f * i, 9.81f}).build());
      Location fix = new Location(LocationManager.FUSED_PROVIDER);
      fix.setLatitude(52.52);
      fix.setLongitude(13.405);
      fix.setAccuracy(5);
      fix.setTime(System.currentTimeMillis());
      fix.setElapsedRealtimeNanos(now);
      shadowOf(locations).simulateLocation(fix);
      Thread.sleep(100);
    }
    engine.await(ended.pattern());
    shadowOf(Looper.getMainLooper()).idle();
    System.out.println("== What the engine sent (>) and received (<):\n" + engine.transcript());
    StringBuilder tree = new StringBuilder();
    tree(engine.activity.getWindow().getDecorView(), "", tree);
    System.out.println("== View tree:\n" + tree);
    StringBuilder files = new StringBuilder();
    files(app.getFilesDir(), files);
    System.out.println("== The app's files:\n" + files);
    Bitmap bitmap = engine.draw();
    try (FileOutputStream out = new FileOutputStream("target/start.png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("== Window saved as target/start.png");
    ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(WindowManager.class));
    for (View window : windows.getViews()) {
      if (!(window instanceof NsgoView overlay)) continue;
      Bitmap picture = Bitmap.createBitmap(Math.max(1, overlay.getWidth()), Math.max(1, overlay.getHeight()), Bitmap.Config.ARGB_8888);
      overlay.draw(new Canvas(picture));
      String name = "target/start-overlay-" + overlay.surface() + ".png";
      try (FileOutputStream out = new FileOutputStream(name)) {
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      System.out.println("== Overlay window " + overlay.surface() + " saved as " + name);
    }
  }

  private static void files(File directory, StringBuilder out) {
    File[] entries = directory.listFiles();
    if (entries == null) return;
    for (File entry : entries) {
      if (entry.isDirectory()) files(entry, out);
      else out.append(entry.getPath()).append(' ').append(entry.length()).append(" bytes\n");
    }
  }

  private static void input(EngineHarness engine, String step) {
    String[] words = step.split(" ", 2);
    NsgoView view = engine.view();
    switch (words[0]) {
      case "tap" -> {
        String[] at = words[1].split(" ");
        float x = Float.parseFloat(at[0]) * view.density(), y = Float.parseFloat(at[1]) * view.density();
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
      }
      case "type" -> ((EditText) view.findFocus()).onCreateInputConnection(new EditorInfo()).commitText(words[1], 1);
      case "done" -> ((EditText) view.findFocus()).onEditorAction(EditorInfo.IME_ACTION_DONE);
      default -> throw new IllegalArgumentException("unknown input step: " + step);
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static void tree(View view, String indent, StringBuilder out) {
    out.append(indent).append(view.getClass().getSimpleName())
        .append(" [").append(view.getLeft()).append(',').append(view.getTop()).append(' ')
        .append(view.getWidth()).append('x').append(view.getHeight()).append(']');
    if (view instanceof TextNode text && text.layout() != null) out.append(" text=\"").append(text.layout().getText()).append('"');
    if (view.getTag() != null) out.append(" tag=").append(view.getTag());
    if (view.getContentDescription() != null) out.append(" \"").append(view.getContentDescription()).append('"');
    out.append('\n');
    if (view instanceof ViewGroup group) {
      for (int i = 0; i < group.getChildCount(); i++) tree(group.getChildAt(i), indent + "  ", out);
    }
  }
}
