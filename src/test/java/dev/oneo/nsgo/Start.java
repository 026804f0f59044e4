package dev.oneo.nsgo;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): runs NsgoActivity with the stand-in engine on the script named
 * by -Dnsgo.script, then prints what the engine received, the view tree, and saves a PNG of the
 * window as target/start.png. Not part of the test run. Script lines "#input STEP" are simulated
 * input, given in order once the engine's elements are laid out: "tap X Y" (points in the view),
 * "type TEXT" (into the focused field, as its keyboard commits it) and "done" (the focused field's
 * action key).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
  @Test
  public void run() throws Exception {
    String[] lines = Files.readAllLines(Path.of(System.getProperty("nsgo.script"))).toArray(new String[0]);
    EngineHarness engine = EngineHarness.start(lines);
    List<String> input = Arrays.stream(lines).filter(line -> line.startsWith("#input ")).map(line -> line.substring(7).strip()).toList();
    if (!input.isEmpty()) {
      ViewGroup root = (ViewGroup) engine.view().getChildAt(0);
      engine.until("the engine's elements laid out", () -> root.getChildCount() > 0 && root.getChildAt(root.getChildCount() - 1).getWidth() > 0);
      for (String step : input) input(engine, step);
    }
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
