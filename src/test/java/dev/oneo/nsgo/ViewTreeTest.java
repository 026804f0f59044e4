package dev.oneo.nsgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class ViewTreeTest {
  /** TEXT_REQUEST prepare (op 1) of text as prepared id 1: a 20 point black sans-serif line. */
  static final String PREPARE = "send TEXT_REQUEST i64:1 u8:1 i32:1 str:\"Hello\" str:\"sans-serif\" str:\"en\" f32:20 i16:400"
      + " i32:0x000000ff f32:0 f32:0 u8:0 u8:0 u8:0 i32:1 i32:0 i32:0 u8:0 i32:0 f32:0 f32:0 f32:0 u8:0 i32:0 f32:0 f32:NaN";
  /** An ITEM_VIEW_STYLE body up to its backdrop: no fill, border, radius or shadow. */
  static final String PLAIN = "i32:0 i32:0 f32:0 f32:0 u8:0 i32:0 f32:0 u8:0 u8:0";
  /** A backdrop colour matrix that greys: each colour becomes the mean of the three. */
  static final String GREY = "f32:0.33 f32:0.33 f32:0.33 f32:0 f32:0 f32:0.33 f32:0.33 f32:0.33 f32:0 f32:0"
      + " f32:0.33 f32:0.33 f32:0.33 f32:0 f32:0 f32:0 f32:0 f32:0 f32:1 f32:0";

  /** Element id, made and placed in the root at x, y, width, height points. */
  static String box(int id, int x, int y, int width, int height) {
    return String.format(" item:ITEM_CREATE:%d{u8:KIND_VIEW} item:ITEM_INSERT:0{i32:%1$d i32:-1} item:ITEM_FRAME:%1$d{f32:%d f32:%d f32:%d f32:%d}",
        id, x, y, width, height);
  }

  /** The window as PixelCopy copies it, drawn as a device's renderer draws it. */
  static Bitmap screenshot(EngineHarness engine) {
    View decor = engine.activity.getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
    int[] result = {-1};
    PixelCopy.request(engine.activity.getWindow(), bitmap, copied -> result[0] = copied, new Handler(Looper.getMainLooper()));
    engine.until("the window's copy", () -> result[0] == PixelCopy.SUCCESS);
    return bitmap;
  }

  /** The pixel at x, y points from the top left of the engine's view. */
  static int pixel(EngineHarness engine, Bitmap window, float x, float y) {
    int[] at = new int[2];
    engine.view().getLocationInWindow(at);
    float density = engine.view().density();
    return window.getPixel(at[0] + Math.round(x * density), at[1] + Math.round(y * density));
  }

  @Test
  public void batchBuildsAStyledViewShowingText() throws Exception {
    EngineHarness engine = EngineHarness.start(
        "expect ENVIRONMENT",
        PREPARE,
        "expect TEXT_REPLY",
        // TEXT_LAYOUT (op 3) of prepared text 1 as layout 11, 200 points wide
        "send TEXT_REQUEST i64:2 u8:3 i32:1 i32:11 f32:200",
        "expect TEXT_REPLY",
        "send BATCH item:ITEM_CREATE:1{u8:KIND_VIEW} item:ITEM_CREATE:2{u8:KIND_TEXT} item:ITEM_INSERT:0{i32:1 i32:-1}"
            + " item:ITEM_INSERT:1{i32:2 i32:0} item:ITEM_FRAME:1{f32:10 f32:20 f32:100 f32:50}"
            + " item:ITEM_VIEW_STYLE:1{i32:0xff0000ff i32:0 f32:0 f32:0 u8:0 i32:0 f32:0 u8:0 u8:0}"
            + " item:ITEM_VIEW_PROPS:1{f32:0.5 f32:4 f32:0 f32:1 f32:1 f32:0 f32:0 f32:0 f32:0 f32:0 u8:0 f32:0 u8:0 u8:0 str:\"box\""
            // no keyframes, pointer events auto, a camera 1000 points away, a drop shadow
            + " i32:0 i32:0 i32:0 u8:0 u8:0 f32:1000 f32:0 f32:0 f32:2 f32:4 f32:0 i32:0x000000ff u8:0}"
            + " item:ITEM_TEXT:2{i32:11 f32:0 f32:0}",
        "sleep 300");
    // The prepare and layout replies: generation, op, no error.
    engine.await("^< TEXT_REPLY\\(27\\) len=10 hex=00000000000000010100\\b");
    engine.await("^< TEXT_REPLY\\(27\\) len=\\d+ hex=00000000000000020300");
    ViewGroup root = (ViewGroup) engine.view().getChildAt(0);
    engine.until("a text shown in the box", () -> root.getChildCount() == 1
        && ((ViewGroup) root.getChildAt(0)).getChildAt(0) instanceof TextNode text && text.layout() != null);
    ViewGroup box = (ViewGroup) root.getChildAt(0);
    float density = engine.view().density();
    root.layout(0, 0, 400, 400);
    assertEquals(Math.round(10 * density), ((ViewGroup.MarginLayoutParams) box.getLayoutParams()).leftMargin);
    assertEquals(Math.round(100 * density), box.getLayoutParams().width);
    assertEquals(0.5f, box.getAlpha(), 0);
    assertEquals(4 * density, box.getTranslationX(), 0);
    assertEquals("box", box.getTag());
    assertEquals(1000 * density, box.getCameraDistance(), 1);
    assertEquals(0xffff0000, ((Box) box.getBackground()).getColor().getDefaultColor());
    assertEquals("Hello", ((TextNode) box.getChildAt(0)).layout().getText().toString());
  }

  @Test
  public void keyframesMoveTheElementOnTheirFirstRun() throws Exception {
    EngineHarness engine = EngineHarness.start(
        "expect ENVIRONMENT",
        "send BATCH item:ITEM_CREATE:1{u8:KIND_VIEW} item:ITEM_INSERT:0{i32:1 i32:-1}"
            + " item:ITEM_VIEW_PROPS:1{f32:1 f32:0 f32:0 f32:1 f32:1 f32:0 f32:0 f32:0 f32:0 f32:0 u8:0 f32:0 u8:0 u8:0 str:\"\""
            // Keyframes: 1 s, no delay, one run, two steps (time, opacity, scale, rotation, y offset 20, linear)
            + " i32:1000 i32:0 i32:1 u8:2 f32:0 f32:1 f32:1 f32:0 f32:20 f32:0 f32:0 f32:0 f32:0"
            + " f32:1 f32:1 f32:1 f32:0 f32:20 f32:0 f32:0 f32:0 f32:0 u8:0}",
        "sleep 300");
    ViewGroup root = (ViewGroup) engine.view().getChildAt(0);
    engine.until("the element moved down by its keyframes", () -> root.getChildCount() == 1
        && root.getChildAt(0).getTranslationY() > 0);
  }

  @Test
  public void accessibilityLabelDescribesTheElement() throws Exception {
    EngineHarness engine = EngineHarness.start(
        "expect ENVIRONMENT",
        // [str label][u8 role][u8 checked: 2 checked][u8 busy][u8 expanded][i32 level][str value text]
        "send BATCH item:ITEM_CREATE:1{u8:KIND_VIEW} item:ITEM_INSERT:0{i32:1 i32:-1}"
            + " item:ITEM_ACCESSIBILITY_LABEL:1{str:\"Accept\" u8:ROLE_CHECKBOX u8:2 u8:0 u8:0 i32:0 str:\"\"}",
        "sleep 300");
    ViewGroup root = (ViewGroup) engine.view().getChildAt(0);
    engine.until("the labelled view", () -> root.getChildCount() == 1 && root.getChildAt(0).getContentDescription() != null);
    AccessibilityNodeInfo info = root.getChildAt(0).createAccessibilityNodeInfo();
    assertEquals("Accept", info.getContentDescription().toString());
    assertEquals("android.widget.CheckBox", info.getClassName().toString());
    assertTrue(info.isCheckable() && info.isChecked());
  }

  @Test
  public void aLabelForAnUnknownElementLeavesTheSpokenWords() throws Exception {
    EngineHarness engine = EngineHarness.start(
        "expect ENVIRONMENT",
        // The view's spoken words up to SPOKEN_HEADING_LEVEL, a heading at level 2, then a label for
        // element 99, which doesn't exist.
        "send BATCH item:ITEM_ACCESSIBILITY_LABEL:0{i32:19" + " str:\"\"".repeat(18) + " str:\"heading level {level}\"}"
            + " item:ITEM_CREATE:1{u8:KIND_VIEW} item:ITEM_INSERT:0{i32:1 i32:-1}"
            + " item:ITEM_ACCESSIBILITY_LABEL:1{str:\"Settings\" u8:ROLE_HEADER u8:0 u8:0 u8:0 i32:2 str:\"\"}"
            + " item:ITEM_ACCESSIBILITY_LABEL:99{str:\"Gone\" u8:ROLE_BUTTON u8:0 u8:0 u8:0 i32:0 str:\"\"}",
        "sleep 300");
    ViewGroup root = (ViewGroup) engine.view().getChildAt(0);
    engine.until("the labelled view", () -> root.getChildCount() == 1 && root.getChildAt(0).getContentDescription() != null);
    AccessibilityNodeInfo info = root.getChildAt(0).createAccessibilityNodeInfo();
    assertEquals("heading level 2", info.getExtras().getCharSequence("AccessibilityNodeInfo.roleDescription").toString());
  }

  @Test
  public void removedAndDeletedElementsLeaveTheTreeAndUnknownOnesAreIgnored() throws Exception {
    EngineHarness engine = EngineHarness.start(
        "expect ENVIRONMENT",
        "send BATCH item:ITEM_CREATE:1{u8:KIND_VIEW} item:ITEM_CREATE:2{u8:KIND_VIEW} item:ITEM_INSERT:0{i32:1 i32:-1} item:ITEM_INSERT:0{i32:2 i32:-1}",
        // Waits for the test to look at the tree: it registers a host function then.
        "expect HOST",
        // 1 is removed but kept, 2 deleted; 99 was never made; the batch goes on after each.
        "send BATCH item:ITEM_REMOVE:1{} item:ITEM_DELETE:2{} item:ITEM_FRAME:99{f32:0 f32:0 f32:1 f32:1} item:ITEM_INSERT:99{i32:1 i32:0}"
            + " item:ITEM_CREATE:3{u8:KIND_VIEW} item:ITEM_INSERT:0{i32:3 i32:-1} item:ITEM_INSERT:0{i32:1 i32:-1} item:ITEM_INSERT:0{i32:2 i32:-1}",
        "send HOST_CALL u8:1 i32:5 str:\"missing\" str:\"null\" u8:0",
        "expect HOST");
    ViewGroup root = (ViewGroup) engine.view().getChildAt(0);
    engine.until("two views", () -> root.getChildCount() == 2);
    View first = root.getChildAt(0), second = root.getChildAt(1);
    engine.view().handle("seen", (args, reply) -> reply.resolve(null));
    // The session goes on: the host call after the batch is answered.
    engine.await("^< HOST\\(10\\) len=\\d+ hex=0300000005");
    assertEquals(2, root.getChildCount());
    assertSame(first, root.getChildAt(1));
    assertNull(second.getParent());
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void overflowShowsChildrenPastTheBoxUnlessItClips() throws Exception {
    // Box 1 (overflow 0) and box 3 (overflow 1) each hold a child placed 20 points up and left.
    EngineHarness engine = EngineHarness.start("expect ENVIRONMENT", "send BATCH" + box(1, 40, 40, 60, 60) + box(3, 140, 40, 60, 60)
        + " item:ITEM_CREATE:2{u8:KIND_VIEW} item:ITEM_INSERT:1{i32:2 i32:-1} item:ITEM_FRAME:2{f32:-20 f32:-20 f32:40 f32:40}"
        + " item:ITEM_CREATE:4{u8:KIND_VIEW} item:ITEM_INSERT:3{i32:4 i32:-1} item:ITEM_FRAME:4{f32:-20 f32:-20 f32:40 f32:40}"
        + " item:ITEM_VIEW_STYLE:2{i32:0xff0000ff i32:0 f32:0 f32:0 u8:0 i32:0 f32:0 u8:0 u8:0}"
        + " item:ITEM_VIEW_STYLE:4{i32:0x0000ffff i32:0 f32:0 f32:0 u8:0 i32:0 f32:0 u8:0 u8:0}"
        + " item:ITEM_OVERFLOW:1{u8:0} item:ITEM_OVERFLOW:3{u8:1}", "sleep 300");
    ViewGroup root = (ViewGroup) engine.view().getChildAt(0);
    engine.until("the two boxes", () -> root.getChildCount() == 2 && ((ViewGroup) root.getChildAt(1)).getChildCount() == 1
        && ((Box) ((ViewGroup) root.getChildAt(1)).getBackground()).clip);
    Bitmap window = engine.draw();
    assertEquals(Color.RED, pixel(engine, window, 30, 30));
    assertEquals(Color.BLUE, pixel(engine, window, 150, 50));
    assertTrue(pixel(engine, window, 130, 30) != Color.BLUE);
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void boxesInTheRootBlurAndGreyWhatIsBehindThem() throws Exception {
    // Canvas 1: 10 point stripes, red and blue in turn, over 200x100 points. Box 2 blurs them by 6
    // points, box 3 greys them with a colour matrix.
    StringBuilder stripes = new StringBuilder();
    for (int x = 0; x < 200; x += 10) {
      stripes.append(String.format(" u8:19 i32:%s u8:6 u8:12 f32:%d f32:0 f32:10 f32:100 u8:16 u8:0", x % 20 == 0 ? "0xff0000ff" : "0x0000ffff", x));
    }
    EngineHarness engine = EngineHarness.start("expect ENVIRONMENT", "send BATCH item:ITEM_CREATE:1{u8:KIND_CANVAS} item:ITEM_INSERT:0{i32:1 i32:-1}"
        + " item:ITEM_FRAME:1{f32:0 f32:0 f32:200 f32:100} item:ITEM_CANVAS:1{u8:0 bytes:{" + stripes.toString().trim() + "} i32:0 i32:0}"
        + box(2, 20, 20, 60, 60) + box(3, 120, 20, 60, 60)
        + " item:ITEM_VIEW_STYLE:2{" + PLAIN + " u8:0 f32:6} item:ITEM_VIEW_STYLE:3{" + PLAIN + " u8:1 " + GREY + " f32:0}",
        "sleep 300");
    ViewGroup root = (ViewGroup) engine.view().getChildAt(0);
    engine.until("the boxes", () -> root.getChildCount() == 3 && root.getChildAt(2).getWidth() > 0);
    Bitmap window = screenshot(engine);
    for (int x = 40; x < 60; x++) {
      int blurred = pixel(engine, window, x, 50), greyed = pixel(engine, window, x + 100, 50);
      assertTrue(Integer.toHexString(blurred), Color.red(blurred) > 40 && Color.blue(blurred) > 40);
      assertTrue(Integer.toHexString(greyed), Color.red(greyed) > 40 && Math.abs(Color.red(greyed) - Color.blue(greyed)) < 4
          && Math.abs(Color.red(greyed) - Color.green(greyed)) < 4);
    }
    // Beside the boxes the stripes are sharp.
    assertEquals(Color.RED, pixel(engine, window, 5, 50));
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void aStyleDrawsItsOuterShadowInsetShadowAndOutline() throws Exception {
    // A white box with no backdrop, then a green 4 point outline 16 points out, a red outer shadow
    // and a blue inset one, both 8 points of spread, unblurred, and no transition.
    EngineHarness engine = EngineHarness.start("expect ENVIRONMENT", "send BATCH" + box(1, 40, 40, 100, 60)
        + " item:ITEM_VIEW_STYLE:1{i32:0xffffffff i32:0 f32:0 f32:0 u8:0 i32:0 f32:0 u8:0 u8:0 u8:0 f32:0"
        + " f32:4 f32:16 i32:0x00ff00ff u8:0 u8:2 f32:0 f32:0 f32:0 f32:8 i32:0xff0000ff u8:0 f32:0 f32:0 f32:0 f32:8 i32:0x0000ffff u8:1"
        + " u8:0 i32:0}", "sleep 300");
    ViewGroup root = (ViewGroup) engine.view().getChildAt(0);
    engine.until("the box", () -> root.getChildCount() == 1 && root.getChildAt(0).getWidth() > 0);
    Bitmap window = engine.draw();
    assertEquals(Color.GREEN, pixel(engine, window, 22, 70));
    assertEquals(Color.RED, pixel(engine, window, 36, 70));
    assertEquals(Color.BLUE, pixel(engine, window, 44, 70));
    assertEquals(Color.WHITE, pixel(engine, window, 90, 70));
  }
}
