package dev.oneo.nsgo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): runs NsgoActivity with the stand-in engine on the script named
 * by -Dnsgo.script, then prints what the engine received, the view tree and the app's files, and
 * saves a PNG of the window as target/start.png. As on a device whose user allows what the app
 * asks: its manifest's permissions are granted, the services it starts run, and the microphone
 * hears silence at its real pace. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
  @Test
  public void run() throws Exception {
    String[] lines = Files.readAllLines(Path.of(System.getProperty("nsgo.script"))).toArray(new String[0]);
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(app.getPackageManager()
        .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
    EngineHarness.pacedMicrophone();
    EngineHarness engine = EngineHarness.install(lines);
    engine.services = true;
    engine.launch();
    engine.await("^(exit|FAIL .*|host closed)$");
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
  }

  private static void files(File directory, StringBuilder out) {
    File[] entries = directory.listFiles();
    if (entries == null) return;
    for (File entry : entries) {
      if (entry.isDirectory()) files(entry, out);
      else out.append(entry.getPath()).append(' ').append(entry.length()).append(" bytes\n");
    }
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
