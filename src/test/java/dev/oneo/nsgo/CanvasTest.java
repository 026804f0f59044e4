package dev.oneo.nsgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CanvasTest {
  /** A canvas (1) at 0,0 sized 100x100 on the root. */
  static final String CANVAS = "item:ITEM_CREATE:1{u8:KIND_CANVAS} item:ITEM_INSERT:0{i32:1 i32:-1} item:ITEM_FRAME:1{f32:0 f32:0 f32:100 f32:100}";

  /** A PNG of a solid colour, written to a file the script can send. */
  static String png(int color) throws Exception {
    Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(color);
    File file = Files.createTempFile("image", ".png").toFile();
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    return file.getPath();
  }

  @Test
  public void canvasDrawsItsOpsPatchesAColourAndDrawsTheImageItAskedFor() throws Exception {
    EngineHarness engine = EngineHarness.start(
        "expect ENVIRONMENT",
        // Ops: fill colour (patchable slot at offset 1) red, a new path, rect 10,10 20x20 filled;
        // fill colour blue, a new path, rect 50,10 20x20 filled; image "logo" into 10,50 20x20.
        "send BATCH " + CANVAS + " item:ITEM_CANVAS:1{u8:0 bytes:{u8:19 i32:0xff0000ff u8:6 u8:12 f32:10 f32:10 f32:20 f32:20 u8:16 u8:0"
            + " u8:19 i32:0x0000ffff u8:6 u8:12 f32:50 f32:10 f32:20 f32:20 u8:16 u8:0"
            + " u8:37 str:\"logo\" f32:0 f32:10 f32:50 f32:20 f32:20 f32:0 f32:0 f32:0 f32:0 u8:0} i32:1 i32:1 u8:1 i32:0}",
        "expect CANVAS_REQUEST",
        "send CANVAS_IMAGE str:\"logo\" i32:1 f32:1 file:" + png(0xff00ff00),
        "expect HOST",
        // Patch: slot 0 to green.
        "send BATCH item:ITEM_CANVAS:1{u8:1 i32:1 f64:0 i32:0x00ff00ff}",
        "sleep 300");
    // CANVAS_REQUEST: [str key][i32 generation][u8 cancel]
    engine.await("^< CANVAS_REQUEST\\(22\\) len=13 hex=000000046c6f676f0000000100 ");
    int[] origin = new int[2];
    engine.view().getLocationInWindow(origin);
    engine.until("the image drawn", () -> engine.draw().getPixel(origin[0] + 20, origin[1] + 60) == 0xff00ff00);
    Bitmap frame = engine.draw();
    assertEquals(0xffff0000, frame.getPixel(origin[0] + 20, origin[1] + 20));
    assertEquals(0xff0000ff, frame.getPixel(origin[0] + 60, origin[1] + 20));
    engine.view().handle("patched", (args, reply) -> reply.resolve(null));
    engine.until("the patched colour", () -> engine.draw().getPixel(origin[0] + 20, origin[1] + 20) == 0xff00ff00);
    assertEquals(0xff0000ff, engine.draw().getPixel(origin[0] + 60, origin[1] + 20));
  }

  @Test
  public void aSlotBoundToAnAnimatedValueFollowsIt() throws Exception {
    EngineHarness engine = EngineHarness.start(
        "expect ENVIRONMENT",
        // A red rect at x 10, its x (offset 7 in the ops) a patchable slot; animated value 1 is 50,
        // and the slot is bound to it.
        "send BATCH " + CANVAS + " item:ITEM_CANVAS:1{u8:0 bytes:{u8:19 i32:0xff0000ff u8:6 u8:12 f32:10 f32:10 f32:20 f32:20 u8:16 u8:0}"
            + " i32:1 i32:7 u8:0 i32:0} item:ITEM_ANIMATION:0{u8:1 i32:1 f64:50} item:ITEM_CANVAS:1{u8:2 i32:1 i32:1}",
        "sleep 300");
    int[] origin = new int[2];
    engine.until("the rect at x 50", () -> {
      engine.view().getLocationInWindow(origin);
      return engine.draw().getPixel(origin[0] + 60, origin[1] + 20) == 0xffff0000;
    });
    assertNotEquals(0xffff0000, engine.draw().getPixel(origin[0] + 20, origin[1] + 20));
  }

  @Test
  public void aCanvasPartsActionReachesTheEngine() throws Exception {
    EngineHarness engine = EngineHarness.start(
        "expect ENVIRONMENT",
        // One part: a button "ok" labelled Score over the canvas's top left, that can be activated.
        "send BATCH " + CANVAS + " item:ITEM_EVENTS:1{i64:0x400000000000}"
            + " item:ITEM_CANVAS:1{u8:0 bytes:{} i32:0 i32:1 f32:0 f32:0 f32:50 f32:50 u8:ROLE_BUTTON str:\"ok\" str:\"Score\""
            + " str:\"\" str:\"\" f32:0 f32:0 f32:0 f32:0 str:\"\" u8:0 u8:0 u8:0 u8:0 u8:0 u8:0 i32:1}",
        "expect EVENT");
    ViewGroup root = (ViewGroup) engine.view().getChildAt(0);
    engine.until("the canvas", () -> root.getChildCount() == 1 && ((CanvasNode) root.getChildAt(0)).handlesActions);
    AccessibilityNodeProvider parts = root.getChildAt(0).getAccessibilityNodeProvider();
    assertEquals("Score", parts.createAccessibilityNodeInfo(0).getContentDescription().toString());
    parts.performAction(0, AccessibilityNodeInfo.ACTION_CLICK, null);
    // EVENT_ACCESSIBILITY_ACTION (0x2e) on element 1: [str part][str action][f32 value][u8 has value]
    engine.await("^< EVENT\\(3\\) len=\\d+ hex=000000012e000000026f6b0000000861637469766174650000000000 .*\"activate\"$");
  }

  @Test
  public void imageElementsShowDecodedBytesAndPixelFramesAndKeepEmptyOnGarbage() throws Exception {
    File garbage = Files.createTempFile("garbage", ".bin").toFile();
    Files.write(garbage.toPath(), new byte[] {1, 2, 3, 4, 5});
    EngineHarness engine = EngineHarness.start(
        "expect ENVIRONMENT",
        "send BATCH item:ITEM_CREATE:2{u8:KIND_IMAGE} item:ITEM_CREATE:3{u8:KIND_IMAGE} item:ITEM_INSERT:0{i32:2 i32:-1}"
            + " item:ITEM_INSERT:0{i32:3 i32:-1} item:ITEM_FRAME:2{f32:0 f32:0 f32:40 f32:40} item:ITEM_FRAME:3{f32:50 f32:0 f32:40 f32:40}"
            + " item:ITEM_IMAGE:2{i32:7 u8:RESIZE_STRETCH f32:0 i32:1 u8:0 f32:0 f32:0 f32:0 f32:0 i32:0}"
            + " item:ITEM_IMAGE:3{i32:8 u8:RESIZE_STRETCH f32:0 i32:1 u8:0 f32:0 f32:0 f32:0 f32:0 i32:0}",
        // IMAGE: [i32 element][i32 request][u8 source][f32 width][f32 height][bytes]
        "send IMAGE i32:3 i32:8 u8:1 f32:40 f32:40 file:" + garbage,
        "send IMAGE i32:2 i32:7 u8:1 f32:40 f32:40 file:" + png(0xff00ff00),
        "expect HOST",
        // PIXEL_FRAME: [i32 element][str name][i32 width][i32 height][RGBA]
        "send PIXEL_FRAME i32:3 str:\"\" i32:1 i32:1 hex:808080ff",
        "sleep 300");
    ViewGroup root = (ViewGroup) engine.view().getChildAt(0);
    engine.until("the decoded image", () -> root.getChildCount() == 2 && shown((ImageNode) root.getChildAt(0)) != null);
    assertEquals(0xff00ff00, shown((ImageNode) root.getChildAt(0)).getPixel(1, 1));
    ImageNode garbageNode = (ImageNode) root.getChildAt(1);
    assertNull(shown(garbageNode));
    engine.view().handle("seen", (args, reply) -> reply.resolve(null));
    engine.until("the pixel frame", () -> shown(garbageNode) != null);
    assertEquals(1, shown(garbageNode).getWidth());
  }

  @Test
  public void perfPanelDrawsOverTheView() throws Exception {
    EngineHarness engine = EngineHarness.start(
        "expect ENVIRONMENT",
        // PERF_PANEL: [str lines][f32 width, margin, pad, graph, font, radius][i32 background, text RGBA][i32 bars]
        "send PERF_PANEL str:\"fps 60\" f32:100 f32:8 f32:4 f32:20 f32:12 f32:0 i32:0xff0000ff i32:0xffffffff i32:0",
        "sleep 300");
    NsgoView view = engine.view();
    // Inside the panel's top right pad, 8 points in from the view's top right corner. The view is
    // drawn itself: a window's software draw skips the overlay of a view that draws nothing.
    int x = view.getWidth() - Math.round(10 * view.density()), y = Math.round(10 * view.density());
    Bitmap frame = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
    engine.until("the panel drawn", () -> {
      view.draw(new Canvas(frame));
      return frame.getPixel(x, y) == 0xffff0000;
    });
  }

  /** The bitmap an image element shows, or null. */
  static Bitmap shown(ImageNode image) {
    for (int i = 0; i < image.getChildCount(); i++) {
      if (((ImageView) image.getChildAt(i)).getDrawable() instanceof BitmapDrawable drawable) return drawable.getBitmap();
    }
    return null;
  }
}
