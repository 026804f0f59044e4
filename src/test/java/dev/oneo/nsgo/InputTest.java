package dev.oneo.nsgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.window.BackEvent;
import android.window.OnBackAnimationCallback;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class InputTest {
  /** A box (1) at 10,10 sized 100x50 points that asked for the given events. */
  static final String BOX = "send BATCH item:ITEM_CREATE:1{u8:KIND_VIEW} item:ITEM_INSERT:0{i32:1 i32:-1}"
      + " item:ITEM_FRAME:1{f32:10 f32:10 f32:100 f32:50} item:ITEM_EVENTS:1{i64:%d}";
  /**
   * A text field (2) at 10,80 sized 200x40 points: ITEM_INPUT with keyboard 0, secure %d, then a
   * single-line field that submits on its Done key, no padding, no line height, no placeholder and
   * black 18 point sans-serif text.
   */
  static final String FIELD = "send BATCH item:ITEM_CREATE:2{u8:KIND_INPUT} item:ITEM_INSERT:0{i32:2 i32:-1}"
      + " item:ITEM_FRAME:2{f32:10 f32:80 f32:200 f32:40} item:ITEM_INPUT:2{u8:0 u8:%d u8:0 u8:0 u8:0 i32:0 u8:1 u8:1 u8:0"
      + " u8:0 str:\"-\" i32:0 i32:0 u8:0 f32:0 f32:0 f32:0 f32:0 f32:0 str:\"\""
      + " str:\"sans-serif\" str:\"en\" f32:18 i16:400 i32:0x000000ff f32:0 f32:0 u8:0 u8:0 u8:0}";

  static MotionEvent touch(int action, float x, float y) {
    long now = SystemClock.uptimeMillis();
    return MotionEvent.obtain(now, now, action, x, y, 0);
  }

  /** A finger per x, y pair, finger i at xy[2i], xy[2i + 1]. */
  static MotionEvent fingers(int action, float... xy) {
    MotionEvent.PointerProperties[] fingers = new MotionEvent.PointerProperties[xy.length / 2];
    MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[fingers.length];
    for (int i = 0; i < fingers.length; i++) {
      fingers[i] = new MotionEvent.PointerProperties();
      fingers[i].id = i;
      fingers[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
      at[i] = new MotionEvent.PointerCoords();
      at[i].x = xy[2 * i];
      at[i].y = xy[2 * i + 1];
    }
    long now = SystemClock.uptimeMillis();
    return MotionEvent.obtain(now, now, action, fingers.length, fingers, at, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
  }

  /** Two fingers through the given places (x0, y0, x1, y1 each): down, moves, up. */
  static void twoFingers(View view, float[]... places) {
    view.dispatchTouchEvent(fingers(MotionEvent.ACTION_DOWN, places[0][0], places[0][1]));
    view.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, places[0]));
    for (float[] place : places) view.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, place));
    float[] last = places[places.length - 1];
    view.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, last));
    view.dispatchTouchEvent(fingers(MotionEvent.ACTION_UP, last[0], last[1]));
  }

  /** The f32 in a transcript's hex. */
  static float f32(String hex) {
    return Float.intBitsToFloat(Integer.parseUnsignedInt(hex, 16));
  }

  static void tap(View view, float x, float y) {
    view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
    view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x, y));
  }

  static View element(EngineHarness engine, int index) {
    ViewGroup root = (ViewGroup) engine.view().getChildAt(0);
    engine.until("element " + index + " laid out", () -> root.getChildCount() > index && root.getChildAt(index).getWidth() > 0);
    return root.getChildAt(index);
  }

  @Test
  public void aShiftTapOnABoxSendsPressWithItsIdAndModifiers() throws Exception {
    EngineHarness engine = EngineHarness.start("expect ENVIRONMENT", String.format(BOX, 1L << Protocol.EVENT_PRESS), "expect EVENT 20000");
    element(engine, 0);
    float density = engine.view().density();
    long now = SystemClock.uptimeMillis();
    for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
      engine.view().dispatchTouchEvent(MotionEvent.obtain(now, now, action, 30 * density, 30 * density, KeyEvent.META_SHIFT_ON));
    }
    // Node 1, EVENT_PRESS, at 30,30 points, shift (4) and no button, not on a text.
    engine.await("^< EVENT\\(3\\) len=19 hex=00000001" + "01" + "41f00000" + "41f00000" + "0400" + "ffffffff$");
  }

  @Test
  public void aPanAPinchAndARotationMoveTheirBoundValuesAndReachTheEngine() throws Exception {
    long gestures = 1L << Protocol.EVENT_PAN | 1L << Protocol.EVENT_PINCH | 1L << Protocol.EVENT_ROTATION;
    // The box made 300x300 points; value nodes 1 to 4 (x 0, y 0, scale 1, rotation 0) bound to its
    // translation, scale and rotation (BIND), and to its pan, pinch and rotation.
    EngineHarness engine = EngineHarness.start("expect ENVIRONMENT", String.format(BOX, gestures).replace("f32:100 f32:50", "f32:300 f32:300")
        + " item:ITEM_ANIMATION:0{u8:1 i32:1 f64:0 u8:1 i32:2 f64:0 u8:1 i32:3 f64:1 u8:1 i32:4 f64:0"
        + " u8:13 i32:1 i32:1 u8:1 u8:13 i32:2 i32:1 u8:2 u8:13 i32:3 i32:1 u8:3 u8:13 i32:4 i32:1 u8:6"
        + " u8:14 i32:0 i32:1 i32:1 i32:2 u8:17 i32:0 i32:1 i32:3 u8:18 i32:0 i32:1 i32:4}", "sleep 20000");
    View box = element(engine, 0);
    NsgoView view = engine.view();
    float density = view.density();
    // One finger from the box's centre, 160,160 points, moved 10,20 points.
    view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 160 * density, 160 * density));
    for (int step = 1; step <= 5; step++) view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, (160 + 2 * step) * density, (160 + 4 * step) * density));
    view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 170 * density, 180 * density));
    // EVENT_PAN (0x17) began, then ended at 10,20 points.
    engine.await("^< EVENT\\(3\\) len=14 hex=00000001" + "17" + "01");
    engine.await("^< EVENT\\(3\\) len=14 hex=00000001" + "17" + "03" + "41200000" + "41a00000$");
    assertEquals(10 * density, box.getTranslationX(), 0.01);
    assertEquals(20 * density, box.getTranslationY(), 0.01);
    // Two fingers about its centre, now 170,180 points, spreading from past the pinch's least span.
    float x = 170 * density, y = 180 * density, half = ViewConfiguration.get(view.getContext()).getScaledMinimumScalingSpan() / 2f + 10;
    float[][] spread = new float[6][];
    for (int step = 0; step < 6; step++) spread[step] = new float[] {x - half - 10 * step, y, x + half + 10 * step, y};
    twoFingers(view, spread);
    // EVENT_PINCH (0x18) began, then ended at the scale its bound value took.
    engine.await("^< EVENT\\(3\\) len=10 hex=00000001" + "18" + "01" + "3f800000$");
    float scale = f32(engine.await("^< EVENT\\(3\\) len=10 hex=00000001" + "18" + "03" + "(\\w{8})$").group(1));
    assertTrue(scale > 1.1);
    assertEquals(scale, box.getScaleX(), 1e-4);
    // The fingers turned 30 degrees clockwise about the centre, each 60 points from it.
    float[][] turn = new float[7][];
    for (int step = 0; step < 7; step++) {
      double angle = Math.toRadians(5 * step), r = 60 * density;
      turn[step] = new float[] {x - (float) (r * Math.cos(angle)), y - (float) (r * Math.sin(angle)),
        x + (float) (r * Math.cos(angle)), y + (float) (r * Math.sin(angle))};
    }
    twoFingers(view, turn);
    // EVENT_ROTATION (0x19) began, then ended at 30 degrees.
    engine.await("^< EVENT\\(3\\) len=10 hex=00000001" + "19" + "01");
    float degrees = f32(engine.await("^< EVENT\\(3\\) len=10 hex=00000001" + "19" + "03" + "(\\w{8})$").group(1));
    assertEquals(30, degrees, 0.01);
    assertEquals(30, box.getRotation(), 0.01);
  }

  @Test
  public void typingSendsTheTextAndTheDoneKeySubmits() throws Exception {
    EngineHarness engine = EngineHarness.start("expect ENVIRONMENT", String.format(FIELD, 0), "expect EVENT 20000",
        "expect EVENT 20000", "expect EVENT 20000");
    InputField field = (InputField) ((ViewGroup) element(engine, 0)).getChildAt(0);
    assertTrue(field.requestFocus());
    field.onCreateInputConnection(new EditorInfo()).commitText("hi", 1);
    field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    // EVENT_FOCUS, then EVENT_CHANGE_TEXT and EVENT_SUBMIT_EDITING with stamp 1 and the text.
    engine.await("^< EVENT\\(3\\) len=5 hex=0000000207\\b");
    engine.await("^< EVENT\\(3\\) len=24 hex=00000002" + "09" + "0000000000000001" + "00000000" + "000000026869" + "00 ");
    engine.await("^< EVENT\\(3\\) len=24 hex=00000002" + "0a" + "0000000000000001" + "00000000" + "000000026869" + "00 ");
  }

  @Test
  public void aSecureFieldTakesAPasswordInputType() throws Exception {
    EngineHarness engine = EngineHarness.start("expect ENVIRONMENT", String.format(FIELD, 1), "sleep 20000");
    InputField field = (InputField) ((ViewGroup) element(engine, 0)).getChildAt(0);
    engine.until("a password field", () -> (field.getInputType() & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_PASSWORD);
    assertEquals(InputType.TYPE_CLASS_TEXT, field.getInputType() & InputType.TYPE_MASK_CLASS);
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE) // real typefaces, with their weight and slant
  public void aStyledPaddedFieldShowsItsFontColourAlignmentAndPadding() throws Exception {
    // FIELD padded 4, 8, 12 and 16 points (top, right, bottom, left), in red 24 point bold italic
    // monospace, centred.
    String styled = String.format(FIELD, 0).replace("f32:0 f32:0 f32:0 f32:0 f32:0 str:\"\" str:\"sans-serif\" str:\"en\" f32:18 i16:400"
        + " i32:0x000000ff f32:0 f32:0 u8:0 u8:0", "f32:4 f32:8 f32:12 f32:16 f32:0 str:\"\" str:\"monospace\" str:\"en\" f32:24 i16:700"
        + " i32:0xff0000ff f32:0 f32:0 u8:ALIGN_CENTER u8:1");
    EngineHarness engine = EngineHarness.start("expect ENVIRONMENT", styled, "sleep 20000");
    InputField field = (InputField) ((ViewGroup) element(engine, 0)).getChildAt(0);
    engine.until("the field's colour", () -> field.getCurrentTextColor() == 0xffff0000);
    float density = engine.view().density();
    assertEquals(24 * density, field.getTextSize(), 0.01);
    assertEquals(700, field.getTypeface().getWeight());
    assertTrue(field.getTypeface().isItalic());
    assertEquals(Gravity.CENTER_HORIZONTAL, field.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
    assertEquals(java.util.List.of(Math.round(4 * density), Math.round(8 * density), Math.round(12 * density), Math.round(16 * density)),
        java.util.List.of(field.getPaddingTop(), field.getPaddingRight(), field.getPaddingBottom(), field.getPaddingLeft()));
  }

  @Test
  public void aTapOnAnElementThatLetsTouchesThroughReachesTheOneBeneath() throws Exception {
    // Box 1, then over it box 3 with pointer events NONE (after its props, testID and a Keyframes
    // with no steps), holding box 4; all three ask for presses and hover.
    long events = 1L << Protocol.EVENT_PRESS | 1L << Protocol.EVENT_HOVER_IN;
    EngineHarness engine = EngineHarness.start("expect ENVIRONMENT", String.format(BOX, events)
        + " item:ITEM_CREATE:3{u8:KIND_VIEW} item:ITEM_INSERT:0{i32:3 i32:-1} item:ITEM_FRAME:3{f32:10 f32:10 f32:100 f32:50}"
        + " item:ITEM_EVENTS:3{i64:" + events + "} item:ITEM_VIEW_PROPS:3{f32:1 f32:0 f32:0 f32:1 f32:1 f32:0 f32:0 f32:0 f32:0 f32:0"
        + " u8:0 f32:0 u8:0 u8:0 str:\"\" i32:0 i32:0 i32:0 u8:0 u8:POINTER_EVENTS_NONE}"
        + " item:ITEM_CREATE:4{u8:KIND_VIEW} item:ITEM_INSERT:3{i32:4 i32:-1} item:ITEM_FRAME:4{f32:0 f32:0 f32:100 f32:50}"
        + " item:ITEM_EVENTS:4{i64:" + events + "}", "expect EVENT 20000", "expect EVENT 20000", "sleep 20000");
    element(engine, 1);
    float density = engine.view().density();
    MotionEvent move = touch(MotionEvent.ACTION_HOVER_MOVE, 30 * density, 30 * density);
    move.setSource(InputDevice.SOURCE_MOUSE);
    engine.view().dispatchGenericMotionEvent(move);
    tap(engine.view(), 30 * density, 30 * density);
    // Box 1 is hovered and pressed at 30,30; 3 and 4 get nothing.
    engine.await("^< EVENT\\(3\\) len=15 hex=0000000105" + "41f00000" + "41f00000");
    engine.await("^< EVENT\\(3\\) len=19 hex=00000001" + "01" + "41f00000" + "41f00000");
    assertFalse(engine.transcript().matches("(?s).*< EVENT\\(3\\) len=\\d+ hex=0000000[34].*"));
  }

  @Test
  public void anElementMovingUnderAStillPointerIsHoveredInAndOut() throws Exception {
    // BOX off to the right, moved under the pointer once it hovers, then away again.
    long hover = 1L << Protocol.EVENT_HOVER_IN | 1L << Protocol.EVENT_HOVER_OUT;
    EngineHarness engine = EngineHarness.start("expect ENVIRONMENT", String.format(BOX, hover).replace("f32:10 f32:10", "f32:150 f32:10"),
        "expect HOST", "send BATCH item:ITEM_FRAME:1{f32:10 f32:10 f32:100 f32:50}", "expect EVENT 20000",
        "send BATCH item:ITEM_FRAME:1{f32:150 f32:10 f32:100 f32:50}", "expect EVENT 20000", "sleep 20000");
    element(engine, 0);
    float density = engine.view().density();
    MotionEvent move = touch(MotionEvent.ACTION_HOVER_MOVE, 30 * density, 30 * density);
    move.setSource(InputDevice.SOURCE_MOUSE);
    engine.view().dispatchGenericMotionEvent(move);
    engine.view().handle("hovering", (args, reply) -> reply.resolve(null));
    // Hover in, then out, at the pointer's 30,30.
    engine.await("^< EVENT\\(3\\) len=15 hex=0000000105" + "41f00000" + "41f00000");
    engine.await("^< EVENT\\(3\\) len=15 hex=0000000106" + "41f00000" + "41f00000");
  }

  @Test
  public void hoverOverABoxSendsEnterThenLeave() throws Exception {
    long hover = 1L << Protocol.EVENT_HOVER_IN | 1L << Protocol.EVENT_HOVER_OUT | 1L << Protocol.EVENT_HOVER_MOVE;
    EngineHarness engine = EngineHarness.start("expect ENVIRONMENT", String.format(BOX, hover), "expect EVENT 20000",
        "expect EVENT 20000", "expect EVENT 20000", "expect EVENT 20000");
    element(engine, 0);
    float density = engine.view().density();
    for (float[] at : new float[][] {{30, 30}, {150, 30}}) {
      MotionEvent move = touch(MotionEvent.ACTION_HOVER_MOVE, at[0] * density, at[1] * density);
      move.setSource(InputDevice.SOURCE_MOUSE);
      engine.view().dispatchGenericMotionEvent(move);
    }
    // Enter and a move at 30,30, then leave at 150,30.
    engine.await("^< EVENT\\(3\\) len=15 hex=0000000105" + "41f00000" + "41f00000");
    engine.await("^< EVENT\\(3\\) len=15 hex=0000000131" + "41f00000");
    engine.await("^< EVENT\\(3\\) len=15 hex=0000000106" + "43160000" + "41f00000");
  }

  /** A wheel's scroll of v at 30,30 points from a source whose pointer is a mouse, as a touchpad's is too. */
  static MotionEvent wheel(EngineHarness engine, int source, float v) {
    float density = engine.view().density();
    MotionEvent.PointerProperties mouse = new MotionEvent.PointerProperties();
    mouse.toolType = MotionEvent.TOOL_TYPE_MOUSE;
    MotionEvent.PointerCoords at = new MotionEvent.PointerCoords();
    at.x = 30 * density;
    at.y = 30 * density;
    at.setAxisValue(MotionEvent.AXIS_VSCROLL, v);
    long now = SystemClock.uptimeMillis();
    return MotionEvent.obtain(now, now, MotionEvent.ACTION_SCROLL, 1, new MotionEvent.PointerProperties[] {mouse},
        new MotionEvent.PointerCoords[] {at}, 0, 0, 1, 1, 0, 0, source, 0);
  }

  @Test
  public void aWheelNotchOverABoxSendsAWheelStep() throws Exception {
    EngineHarness engine = EngineHarness.start("expect ENVIRONMENT", String.format(BOX, 1L << Protocol.EVENT_WHEEL), "expect EVENT 20000");
    element(engine, 0);
    engine.view().dispatchGenericMotionEvent(wheel(engine, InputDevice.SOURCE_MOUSE, -1));
    // Node 1, EVENT_WHEEL, one notch (phase 2) at 20,20 in the box and 30,30 in the view.
    engine.await("^< EVENT\\(3\\) len=\\d+ hex=00000001" + "3d" + "02" + "41a00000" + "41a00000" + "41f00000" + "41f00000");
  }

  @Test
  public void aTouchpadScrollOverABoxBeginsMovesAndEnds() throws Exception {
    EngineHarness engine = EngineHarness.start("expect ENVIRONMENT", String.format(BOX, 1L << Protocol.EVENT_WHEEL), "sleep 20000");
    element(engine, 0);
    for (int i = 0; i < 2; i++) {
      engine.view().dispatchGenericMotionEvent(wheel(engine, InputDevice.SOURCE_TOUCHPAD, -0.5f));
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(WheelScroll.IDLE_MS + 20));
    // Node 1, EVENT_WHEEL phases 1 and 2 with the touchpad's deltas, then 3 once it goes quiet.
    for (int phase = 1; phase <= 3; phase++) engine.await("^< EVENT\\(3\\) len=\\d+ hex=00000001" + "3d" + "0" + phase + "41a00000");
  }

  @Test
  public void backSendsTheBackEventsAndFinishesWhenUnhandled() throws Exception {
    // What the manifest's enableOnBackInvokedCallback sets, which Robolectric doesn't read.
    ShadowApplication.setEnableOnBackInvokedCallback(true);
    EngineHarness engine = EngineHarness.install("expect ENVIRONMENT", "expect EVENT 20000", "expect EVENT 20000",
        "send BATCH item:ITEM_BACK_UNHANDLED:0{}", "sleep 20000");
    engine.controller = Robolectric.buildActivity(NsgoActivity.class).setup();
    engine.activity = engine.controller.get();
    // The system's back: the window's top callback, as a swipe that starts and commits.
    OnBackAnimationCallback back = (OnBackAnimationCallback) engine.activity.getWindow().getDecorView().getViewRootImpl()
        .getOnBackInvokedDispatcher().getTopCallback();
    assertNotNull(back);
    back.onBackStarted(new BackEvent(0, 0, 0.25f, BackEvent.EDGE_LEFT));
    back.onBackInvoked();
    engine.await("^< EVENT\\(3\\) len=9 hex=000000003a3e800000\\b");
    engine.await("^< EVENT\\(3\\) len=5 hex=0000000012\\b");
    engine.until("the activity finishing", engine.activity::isFinishing);
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE) // the field's overflow needs real line heights
  public void scrollToScrollsAMultilineField() throws Exception {
    // FIELD made multiline (flags b0), holding 20 lines, then scrolled 30 points down.
    String multiline = String.format(FIELD, 0).replace("u8:0 u8:0 u8:0 u8:0 i32:0", "u8:0 u8:0 u8:0 u8:1 i32:0");
    EngineHarness engine = EngineHarness.start("expect ENVIRONMENT", multiline + " item:ITEM_INPUT_VALUE:2{str:\""
        + "x\\n".repeat(19) + "x\" i64:1}", "expect HOST", "send BATCH item:ITEM_SCROLL_TO:2{f32:0 f32:30 u8:0}", "sleep 20000");
    InputField field = (InputField) ((ViewGroup) element(engine, 0)).getChildAt(0);
    engine.until("the field laid out", () -> field.getHeight() > field.getLineHeight() * 10);
    engine.view().handle("laidOut", (args, reply) -> reply.resolve(null));
    // EVENT_SCROLL of field 2: x 0, y 30 points, then its overflow.
    engine.await("^< EVENT\\(3\\) len=17 hex=00000002" + "0b" + "00000000" + "41f00000");
  }

  /** TEXT_REQUEST prepare (op 1) of text as prepared id, then its layout (op 3) as layout id + 10, 200 points wide. */
  static String[] text(int id, String text) {
    return new String[] {
      ViewTreeTest.PREPARE.replace("i64:1 u8:1 i32:1 str:\"Hello\"", "i64:" + id + " u8:1 i32:" + id + " str:\"" + text + "\""),
      "expect TEXT_REPLY", "send TEXT_REQUEST i64:" + (id + 10) + " u8:3 i32:" + id + " i32:" + (id + 10) + " f32:200", "expect TEXT_REPLY"};
  }

  static void longPress(View view, float x, float y) {
    view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
    view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x, y));
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE) // word boundaries need real glyph widths
  public void aSelectionOverTwoTextsReportsItsRangeAndShowsItsHandlesAgain() throws Exception {
    EngineHarness engine = EngineHarness.start(concat(new String[] {"expect ENVIRONMENT"}, text(1, "Hello world"), text(2, "Again"), new String[] {
      // Two selectable texts, one above the other.
      "send BATCH item:ITEM_CREATE:1{u8:KIND_TEXT} item:ITEM_CREATE:2{u8:KIND_TEXT} item:ITEM_INSERT:0{i32:1 i32:-1}"
          + " item:ITEM_INSERT:0{i32:2 i32:-1} item:ITEM_FRAME:1{f32:0 f32:0 f32:200 f32:30} item:ITEM_FRAME:2{f32:0 f32:40 f32:200 f32:30}"
          + " item:ITEM_TEXT:1{i32:11 f32:0 f32:0} item:ITEM_TEXT:2{i32:12 f32:0 f32:0}"
          + " item:ITEM_SELECTION:1{u8:SELECTABLE_ON i32:0} item:ITEM_SELECTION:2{u8:SELECTABLE_ON i32:0}",
      "expect EVENT 20000", "expect EVENT 20000", "expect EVENT 20000", "expect EVENT 20000"}));
    NsgoView view = engine.view();
    engine.until("two texts shown", () -> ((ViewGroup) view.getChildAt(0)).getChildCount() == 2
        && ((TextNode) ((ViewGroup) view.getChildAt(0)).getChildAt(1)).layout() != null && view.getChildAt(0).getWidth() > 0);
    float density = view.density();
    longPress(view, 10 * density, 10 * density);
    // EVENT_SELECTION_CHANGE on node 0: the word pressed.
    engine.await("^< EVENT\\(3\\) len=\\d+ hex=000000002b" + "00000005" + "48656c6c6f");
    engine.until("the handles", () -> view.getChildCount() == 3 && view.getChildAt(2).getWidth() > 0);
    View start = view.getChildAt(1), end = view.getChildAt(2);
    // The end handle dragged down to the second text and past its end.
    float x = end.getLeft() + end.getWidth() / 2f, y = end.getTop() + end.getHeight() / 2f;
    view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
    view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x + 300 * density, y + 40 * density));
    view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x + 300 * density, y + 40 * density));
    engine.await("^< EVENT\\(3\\) len=\\d+ hex=000000002b" + "00000011" + "48656c6c6f20776f726c640a416761696e");
    // A tap beside the texts ends the selection; a second one shows the handles again.
    tap(view, 250 * density, 200 * density);
    engine.await("^< EVENT\\(3\\) len=\\d+ hex=000000002b" + "00000000");
    longPress(view, 10 * density, 50 * density);
    engine.await("^< EVENT\\(3\\) len=\\d+ hex=000000002b" + "00000005" + "416761696e");
    assertNotNull(start.getParent());
    assertNotNull(end.getParent());
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE) // word boundaries need real glyph widths
  public void aSelectionOverATextLaidOutShorterCopiesWhatIsLeft() throws Exception {
    // "world" selected in "Hello world", which the engine then lays out as "Hello wor"; the copy
    // is read back from the clipboard.
    EngineHarness engine = EngineHarness.start(concat(new String[] {"expect ENVIRONMENT"}, text(1, "Hello world"), text(2, "Hello wor"), new String[] {
      "send BATCH item:ITEM_CREATE:1{u8:KIND_TEXT} item:ITEM_INSERT:0{i32:1 i32:-1} item:ITEM_FRAME:1{f32:0 f32:0 f32:200 f32:30}"
          + " item:ITEM_TEXT:1{i32:11 f32:0 f32:0} item:ITEM_SELECTION:1{u8:SELECTABLE_ON i32:0}",
      "expect EVENT 20000", "send BATCH item:ITEM_TEXT:1{i32:12 f32:0 f32:0}", "send TEST i32:1 str:\"{\\\"op\\\":\\\"copy-selection\\\"}\"",
      "expect TEST_REPLY 20000", "send BATCH item:ITEM_READ_CLIPBOARD:7{u8:0}", "sleep 20000"}));
    NsgoView view = engine.view();
    engine.until("the text shown", () -> ((ViewGroup) view.getChildAt(0)).getChildCount() == 1
        && ((TextNode) ((ViewGroup) view.getChildAt(0)).getChildAt(0)).layout() != null && view.getChildAt(0).getWidth() > 0);
    float density = view.density();
    longPress(view, 85 * density, 10 * density);
    // The copy succeeds, and EVENT_CLIPBOARD on 7 holds "wor".
    engine.await("^< TEST_REPLY\\(9\\) len=12 hex=000000010000000000000000$");
    engine.await("^< EVENT\\(3\\) len=\\d+ hex=00000007" + "14" + "00000003" + "776f72");
  }

  @Test
  public void keysWaitForTheEngineAndABoundChordGoesOnlyToItsBinding() throws Exception {
    EngineHarness engine = EngineHarness.start("expect ENVIRONMENT", "send BATCH item:ITEM_KEYMAP:0{i32:1 i32:47 u8:1}",
        "expect PHYSICAL_KEY 20000", "send EXTENDED u8:EXT_KEY_REPLY i32:1", "expect EVENT 20000", "sleep 20000");
    NsgoView view = engine.view();
    engine.until("the keymap", () -> view.keyBindingShortcut(new KeyEvent(0, 0, KeyEvent.ACTION_UP, 47, 0, KeyEvent.META_CTRL_ON)));
    engine.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
    boolean[] idle = new boolean[1];
    view.whenKeysIdle(() -> idle[0] = true);
    assertFalse(idle[0]);
    // PHYSICAL_KEY 1: down, KEYCODE_A, 'a', no modifiers; the engine's answer lets what waits run.
    engine.await("^< PHYSICAL_KEY\\(30\\) len=14 hex=00000001" + "00" + "0000001d" + "00000061" + "00$");
    engine.until("the keys answered", () -> idle[0]);
    // While a test isolates the view, real keys are dropped; Ctrl+S goes only to its binding.
    view.inputGate.setIsolated(true);
    engine.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B));
    view.inputGate.enterScripted();
    engine.activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_S, 0, KeyEvent.META_CTRL_ON));
    view.inputGate.leaveScripted();
    engine.await("^< EVENT\\(3\\) len=10 hex=00000000" + "16" + "0000002f" + "01$");
    boolean[] now = new boolean[1];
    view.whenKeysIdle(() -> now[0] = true);
    assertTrue(now[0]);
  }

  static String[] concat(String[]... parts) {
    return java.util.Arrays.stream(parts).flatMap(java.util.Arrays::stream).toArray(String[]::new);
  }
}
