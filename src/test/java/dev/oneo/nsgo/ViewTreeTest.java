package dev.oneo.nsgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewTreeTest {
  /** TEXT_REQUEST prepare (op 1) of text as prepared id 1: a 20 point black sans-serif line. */
  static final String PREPARE = "send TEXT_REQUEST i64:1 u8:1 i32:1 str:\"Hello\" str:\"sans-serif\" str:\"en\" f32:20 i16:400"
      + " i32:0x000000ff f32:0 f32:0 u8:0 u8:0 u8:0 i32:1 i32:0 i32:0 u8:0 i32:0 f32:0 f32:0 f32:0 u8:0 i32:0 f32:0 f32:NaN";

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
            + " item:ITEM_VIEW_PROPS:1{f32:0.5 f32:4 f32:0 f32:1 f32:1 f32:0 f32:0 f32:0 f32:0 f32:0 u8:0 f32:0 u8:0 u8:0 str:\"box\"}"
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
    assertEquals(0xffff0000, ((Box) box.getBackground()).getColor().getDefaultColor());
    assertEquals("Hello", ((TextNode) box.getChildAt(0)).layout().getText().toString());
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
}
