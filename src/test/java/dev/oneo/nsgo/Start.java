package dev.oneo.nsgo;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): runs NsgoActivity with the stand-in engine on the script named
 * by -Dnsgo.script, then prints what the engine received, the view tree, and saves a PNG of the
 * window as target/start.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {MediaStandIns.Extractor.class, MediaStandIns.Pool.class, MediaStandIns.Player.class})
public class Start {
  @Test
  public void run() throws Exception {
    String[] lines = Files.readAllLines(Path.of(System.getProperty("nsgo.script"))).toArray(new String[0]);
    EngineHarness engine = EngineHarness.start(lines);
    engine.await("^(exit|FAIL .*|host closed)$");
    shadowOf(Looper.getMainLooper()).idle();
    System.out.println("== What the engine sent (>) and received (<):\n" + engine.transcript());
    View window = engine.activity.getWindow().getDecorView();
    StringBuilder tree = new StringBuilder();
    tree(window, "", tree);
    System.out.println("== View tree:\n" + tree);
    Bitmap bitmap = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()), Bitmap.Config.ARGB_8888);
    window.draw(new Canvas(bitmap));
    try (FileOutputStream out = new FileOutputStream("target/start.png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("== Window saved as target/start.png");
  }

  private static void tree(View view, String indent, StringBuilder out) {
    out.append(indent).append(view.getClass().getSimpleName())
        .append(" [").append(view.getLeft()).append(',').append(view.getTop()).append(' ')
        .append(view.getWidth()).append('x').append(view.getHeight()).append(']');
    if (view.getContentDescription() != null) out.append(" \"").append(view.getContentDescription()).append('"');
    out.append('\n');
    if (view instanceof ViewGroup group) {
      for (int i = 0; i < group.getChildCount(); i++) tree(group.getChildAt(i), indent + "  ", out);
    }
  }
}
