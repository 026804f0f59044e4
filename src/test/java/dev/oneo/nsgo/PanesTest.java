/*
 * Robolectric tests for scroll panes, native and registered components, animations, transitions,
 * zoom rastering and sticky cells, all driven by engine scripts through EngineHarness. Most tests
 * build the SCROLL element tree, wait with laidOutPane until the pane has a measured child, then
 * drive touches, insets or Choreographer frames and check pixels, scroll offsets or EVENT bytes in
 * the transcript. frames advances the main looper in 16 ms steps so frame-driven work such as
 * momentum, animations and transitions can progress while the test waits. Where a script has
 * "expect HOST", its later lines are held back until the test calls engine.view().handle, which
 * tells the engine about a host handler, so those lines arrive only after the layout or
 * registration the test has finished.
 */
package dev.oneo.nsgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsAnimation;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Scroll panes, native elements and animations, as the engine drives them through NsgoActivity. */
@RunWith(RobolectricTestRunner.class)
public class PanesTest {
  /** A 200x300 point vertical scroll (1) of 1000 points of content holding one tall box (2). */
  static final String SCROLL = "send BATCH item:ITEM_CREATE:1{u8:KIND_SCROLL} item:ITEM_INSERT:0{i32:1 i32:-1}"
      + " item:ITEM_FRAME:1{f32:0 f32:0 f32:200 f32:300} item:ITEM_SCROLL_CONTENT:1{f32:200 f32:1000}"
      + " item:ITEM_CREATE:2{u8:KIND_VIEW} item:ITEM_INSERT:1{i32:2 i32:-1} item:ITEM_FRAME:2{f32:0 f32:0 f32:200 f32:1000}";

  /** Runs the main looper a frame at a time, as a display would, until condition holds. */
  static void frames(EngineHarness engine, String what, java.util.function.BooleanSupplier condition) {
    // engine.until polls the lambda repeatedly; each poll first idles the main looper for 16 ms,
    // so any Choreographer callback due by then runs before the condition is checked.
    engine.until(what, () -> {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
      return condition.getAsBoolean();
    });
  }

  /** The pane of the scroll element, once laid out; the engine is told through a host registration. */
  static ViewGroup laidOutPane(EngineHarness engine) {
    ViewGroup root = (ViewGroup) engine.view().getChildAt(0);
    // The scroll element is the root's only child, and its first child is the pane; a nonzero
    // height means measuring and layout are done.
    frames(engine, "a laid out pane", () -> root.getChildCount() == 1
        && ((ViewGroup) root.getChildAt(0)).getChildAt(0).getHeight() > 0);
    // This registration is what a script's "expect HOST" waits for, so later lines such as
    // ITEM_SCROLL_TO reach a pane that is already laid out.
    engine.view().handle("laidOut", (args, reply) -> reply.resolve(null));
    return (ViewGroup) ((ViewGroup) root.getChildAt(0)).getChildAt(0);
  }

  @Test
  public void scrollToMovesThePaneAndTheEngineReceivesTheOffset() throws Exception {
    EngineHarness engine = EngineHarness.start("expect ENVIRONMENT", SCROLL, "expect HOST",
        "send BATCH item:ITEM_SCROLL_TO:1{f32:0 f32:100 u8:0}", "sleep 2000");
    ViewGroup pane = laidOutPane(engine);
    // EVENT_SCROLL of element 1: x 0, y 100, zoom 1
    engine.await("^< EVENT\\(3\\) len=17 hex=000000010b0000000042c800003f800000$");
    // The engine speaks in points and the pane in pixels; at a density of 2 this expects a scrollY
    // of 200.
    assertEquals(Math.round(100 * engine.view().density()), pane.getScrollY());
  }

  @Test
  public void aFocusedFieldInAPaneIsKeptClearOfTheKeyboard() throws Exception {
    // SCROLL holding InputTest's field as element 3, 250 points down, focused.
    String field = String.format(InputTest.FIELD, 0).replace(":2{", ":3{").replace("send BATCH", "")
        .replace("item:ITEM_INSERT:0{i32:2", "item:ITEM_INSERT:1{i32:3").replace("f32:10 f32:80", "f32:0 f32:250");
    EngineHarness engine = EngineHarness.start("expect ENVIRONMENT", SCROLL + field + " item:ITEM_FOCUS:3{}", "sleep 20000");
    ViewGroup pane = laidOutPane(engine);
    NsgoView view = engine.view();
    engine.until("the focused field", () -> view.findFocus() instanceof InputField);
    View focused = view.findFocus();
    // The keyboard's top comes to 200 points down the window, over the field.
    int keyboardTop = Math.round(200 * view.density());
    WindowInsets insets = new WindowInsets.Builder()
        .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, view.getRootView().getHeight() - keyboardTop)).build();
    view.dispatchWindowInsetsAnimationProgress(insets, List.of(new WindowInsetsAnimation(WindowInsets.Type.ime(), null, 250)));
    int[] at = new int[2];
    frames(engine, "the field above the keyboard", () -> {
      focused.getLocationInWindow(at);
      // The field's bottom edge has to sit at or above the keyboard's top.
      return at[1] + focused.getHeight() <= keyboardTop;
    });
    // The bottom padding is the part of the 300-point pane that the keyboard covers; at a density
    // of 2 that is 600 − 400 = 200 pixels.
    assertEquals(Math.round(300 * view.density()) - keyboardTop, pane.getPaddingBottom());
  }

  @Test
  public void aFlingReportsDragAndMomentum() throws Exception {
    EngineHarness engine = EngineHarness.start("expect ENVIRONMENT", SCROLL, "sleep 3000");
    ViewGroup pane = laidOutPane(engine);
    long down = SystemClock.uptimeMillis();
    float y = 280;
    pane.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, y, 0));
    // Five moves of 40 pixels, 10 ms apart, take y from 280 to 80, which is fast enough for the
    // release at 60 ms to fling.
    for (int i = 1; i <= 5; i++) {
      pane.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, 100, y -= 40, 0));
    }
    pane.dispatchTouchEvent(MotionEvent.obtain(down, down + 60, MotionEvent.ACTION_UP, 100, y, 0));
    // Drag start (37), drag end (38), momentum start (39), then momentum end (40) as it coasts out.
    engine.await("^< EVENT\\(3\\) len=17 hex=0000000125");
    engine.await("^< EVENT\\(3\\) len=17 hex=0000000126");
    engine.await("^< EVENT\\(3\\) len=17 hex=0000000127");
    // Momentum ends only once the coasting has run its frames, so this advances frames instead of
    // waiting on the transcript alone.
    frames(engine, "momentum's end", () -> engine.transcript().contains("hex=0000000128"));
  }

  @Test
  public void aSwitchSendsItsToggleAndAnUnknownClassShowsAnEmptyBox() throws Exception {
    EngineHarness engine = EngineHarness.start("expect ENVIRONMENT",
        "send BATCH item:ITEM_CREATE:3{u8:KIND_NATIVE} item:ITEM_INSERT:0{i32:3 i32:-1} item:ITEM_FRAME:3{f32:0 f32:0 f32:52 f32:32}"
            + " item:ITEM_NATIVE:3{str:\"dev.oneo.nsgo.Switch\" str:\"{\\\"checked\\\":false}\"}"
            + " item:ITEM_CREATE:4{u8:KIND_NATIVE} item:ITEM_INSERT:0{i32:4 i32:-1} item:ITEM_NATIVE:4{str:\"no.such.View\" str:\"{}\"}",
        "sleep 3000");
    // EVENT_NATIVE_SIZE of element 3: its natural 52x32 points.
    engine.await("^< EVENT\\(3\\) len=13 hex=0000000323" + hex(52) + hex(32));
    ViewGroup root = (ViewGroup) engine.view().getChildAt(0);
    Switch toggle = (Switch) ((ViewGroup) root.getChildAt(0)).getChildAt(0);
    toggle.performClick();
    // The toggle's change arrives as the callback name, then its arguments as the JSON array
    // [null,true].
    engine.await("^< EVENT\\(3\\) len=\\d+ hex=0000000322.* \"onCheckedChanged\" \"\\[null,true\\]\"$");
    assertEquals(0, ((ViewGroup) root.getChildAt(1)).getChildCount());
    // The unknown class is shown as an empty box and sends no size event for element 4.
    assertFalse(engine.transcript().contains("hex=0000000423"));
  }

  @Test
  public void aRegisteredComponentReceivesPropsAndCommands() throws Exception {
    EngineHarness engine = EngineHarness.start("expect ENVIRONMENT", "expect HOST",
        "send BATCH item:ITEM_CREATE:4{u8:KIND_NATIVE} item:ITEM_INSERT:0{i32:4 i32:-1}"
            + " item:ITEM_NATIVE:4{str:\"meter\" str:\"{\\\"level\\\":3}\"} item:ITEM_NATIVE_COMMAND:4{str:\"reset\" str:\"[1,\\\"now\\\"]\"}",
        "sleep 3000");
    List<String> calls = new ArrayList<>();
    // Registered before the handle call releases the batch, so element 4 is built with the "meter"
    // factory.
    engine.view().registerComponent("meter", context -> new Recorder(context, calls));
    engine.view().handle("registered", (args, reply) -> reply.resolve(null));
    engine.until("a prop and a command", () -> calls.size() == 2);
    // The prop arrives as its name and value; the command's arguments print as a list, so the JSON
    // [1,"now"] becomes "[1, now]".
    assertEquals(List.of("level=3", "reset [1, now]"), calls);
    ViewGroup root = (ViewGroup) engine.view().getChildAt(0);
    assertEquals(Recorder.View.class, ((ViewGroup) root.getChildAt(0)).getChildAt(0).getClass());
  }

  @Test
  public void anOpacityAnimationReachesItsEndAndReportsIt() throws Exception {
    EngineHarness engine = EngineHarness.start("expect ENVIRONMENT",
        "send BATCH item:ITEM_CREATE:5{u8:KIND_VIEW} item:ITEM_INSERT:0{i32:5 i32:-1} item:ITEM_FRAME:5{f32:0 f32:0 f32:50 f32:50}"
            // CREATE_VALUE 1 at 0, BIND it to element 5's opacity, START run 7: TIMING of value 1
            // to 1 over 100 ms, linear.
            + " item:ITEM_ANIMATION:0{u8:1 i32:1 f64:0 u8:13 i32:1 i32:5 u8:0 u8:11 i32:0 i32:7 u8:1"
            + " u8:1 i32:1 f64:1 i64:100000000 i64:0 u8:0 u8:0 f32:0 f32:0 f32:1 f32:1 f64:0 u8:0"
            + " f64:0 f64:0 f64:0 f64:0 f64:0 f64:0 u8:0 f64:0 f64:0 f64:0 i64:0 i32:0 i32:0 f64:0}",
        "sleep 3000");
    ViewGroup root = (ViewGroup) engine.view().getChildAt(0);
    engine.until("the animated box", () -> root.getChildCount() == 1);
    View box = root.getChildAt(0);
    // EVENT_ANIMATION on the view: run 7, value 0, finished.
    frames(engine, "the run's end", () -> engine.transcript().contains("hex=00000000240000000700000000" + "01"));
    assertEquals(1f, box.getAlpha(), 0);
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void aSoftEdgeTintHoldsToItsMetricThenFades() throws Exception {
    // A soft top edge (effect 1) of metric 16 points, tinted opaque black, over white content.
    EngineHarness engine = EngineHarness.start("expect ENVIRONMENT", SCROLL
        + " item:ITEM_VIEW_STYLE:2{i32:0xffffffff i32:0 f32:0 f32:0 u8:0 i32:0 f32:0 u8:0 u8:0}"
        + " item:ITEM_SCROLL_CONFIG:1{u8:0 u8:0 u8:0 f32:0 u8:0 i32:0 f32:0.998 f32:0 f32:0 f32:0 f32:0 u8:0 u8:0"
        + " f32:1 f32:1 f32:1 f32:0 f32:0 u8:1 f32:16 i32:0x000000ff i32:0 u8:0 u8:0 u8:0}", "sleep 3000");
    laidOutPane(engine);
    float density = engine.view().density();
    Bitmap window = engine.draw();
    int[] location = new int[2];
    engine.view().getLocationInWindow(location);
    int x = location[0] + 50, top = location[1];
    // Pixel rows are taken at one x, 50 pixels into the view; row top+1 lies at the edge and 14
    // points down lies inside the 16-point metric.
    int edge = window.getPixel(x, top + 1), beforeFade = window.getPixel(x, top + Math.round(14 * density));
    // Equal colours show the tint holding at full strength up to its metric; the hex string is
    // only the failure message.
    assertEquals(Integer.toHexString(edge), edge, beforeFade);
    // At 30 points, past the metric, the tint has faded toward the white content, so red rises
    // above the black of the held tint.
    assertTrue(Color.red(window.getPixel(x, top + Math.round(30 * density))) > Color.red(beforeFade));
  }

  @Test
  public void aFrameTransitionMovesTheElementToItsNewFrame() throws Exception {
    EngineHarness engine = EngineHarness.start("expect ENVIRONMENT",
        "send BATCH item:ITEM_CREATE:5{u8:KIND_VIEW} item:ITEM_INSERT:0{i32:5 i32:-1} item:ITEM_FRAME:5{f32:0 f32:0 f32:50 f32:50}",
        // To x 100 over 200 ms, eased in and out (curve 3).
        "send BATCH item:ITEM_FRAME:5{f32:100 f32:0 f32:50 f32:50 u8:1 u8:3 f32:0 f32:0 f32:0 f32:0 f32:0 u8:0"
            + " i64:200000000 i64:0 i64:0 f64:0}",
        "sleep 3000");
    ViewGroup root = (ViewGroup) engine.view().getChildAt(0);
    int end = Math.round(100 * engine.view().density());
    // The box's x on each frame, from before the engine places it.
    List<Integer> seen = new ArrayList<>();
    // The callback posts itself again each frame until the box reaches its end margin, recording
    // the left margin once the box exists.
    Choreographer.getInstance().postFrameCallback(new Choreographer.FrameCallback() {
      @Override
      public void doFrame(long frameNanos) {
        if (root.getChildCount() == 1) seen.add(((ViewGroup.MarginLayoutParams) root.getChildAt(0).getLayoutParams()).leftMargin);
        if (!seen.contains(end)) Choreographer.getInstance().postFrameCallback(this);
      }
    });
    frames(engine, "the box at its new frame", () -> seen.contains(end));
    // An in-between margin shows the box moved over several frames rather than jumping to its new
    // frame.
    assertTrue("passes between: " + seen, seen.stream().anyMatch(x -> x > 0 && x < end));
  }

  @Test
  public void aFrameRequestIsAnsweredWithTheFrameTime() throws Exception {
    long before = SystemClock.uptimeNanos();
    EngineHarness engine = EngineHarness.start("expect ENVIRONMENT", "send WANT_FRAME i32:0", "expect FRAME 20000", "sleep 100");
    // FRAME: [i32 surface 0][i64 frame time ns], on the clock of the view's frames.
    long time = Long.parseLong(TestAgentTest.await(engine, "^< FRAME\\(12\\) len=12 hex=00000000([0-9a-f]{16})\\b").group(1), 16);
    // The frame time has to fall between the start of the test and now on the uptime clock, so
    // both readings come from SystemClock.uptimeNanos.
    assertTrue(time + " in " + before + ".." + SystemClock.uptimeNanos(), time >= before && time <= SystemClock.uptimeNanos());
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void aBackdropInAPaneGreysThePanesBackground() throws Exception {
    // Scroll 1 has a red background; box 3 in it greys what is behind it with a colour matrix.
    EngineHarness engine = EngineHarness.start("expect ENVIRONMENT", SCROLL
        + " item:ITEM_VIEW_STYLE:1{i32:0xff0000ff i32:0 f32:0 f32:0 u8:0 i32:0 f32:0 u8:0 u8:0}"
        + " item:ITEM_CREATE:3{u8:KIND_VIEW} item:ITEM_INSERT:1{i32:3 i32:-1} item:ITEM_FRAME:3{f32:20 f32:20 f32:100 f32:100}"
        + " item:ITEM_VIEW_STYLE:3{" + ViewTreeTest.PLAIN + " u8:1 " + ViewTreeTest.GREY + " f32:0}", "sleep 300");
    laidOutPane(engine);
    int greyed = ViewTreeTest.pixel(engine, ViewTreeTest.screenshot(engine), 70, 70);
    // Red above 40 with green within 4 of it means the red background behind box 3 came out grey
    // instead of staying red or going black.
    assertTrue(Integer.toHexString(greyed), Color.red(greyed) > 40 && Math.abs(Color.red(greyed) - Color.green(greyed)) < 4);
  }

  @Test
  public void aStyleTransitionPlaysFromTheShownBackground() throws Exception {
    EngineHarness engine = EngineHarness.start("expect ENVIRONMENT",
        "send BATCH item:ITEM_CREATE:5{u8:KIND_VIEW} item:ITEM_INSERT:0{i32:5 i32:-1} item:ITEM_FRAME:5{f32:0 f32:0 f32:50 f32:50}"
            + " item:ITEM_VIEW_STYLE:5{i32:0x000000ff i32:0 f32:0 f32:0 u8:0 i32:0 f32:0 u8:0 u8:0}",
        "sleep 300",
        // To white over 200 ms, its background only (TRANSITION_BACKGROUND): no backdrop, outline or shadows.
        "send BATCH item:ITEM_VIEW_STYLE:5{i32:0xffffffff i32:0 f32:0 f32:0 u8:0 i32:0 f32:0 u8:0 u8:0 u8:0 f32:0"
            + " f32:0 f32:0 i32:0 u8:0 u8:0 u8:2 i32:200}",
        "sleep 3000");
    ViewGroup root = (ViewGroup) engine.view().getChildAt(0);
    // The box's backgrounds, frame by frame.
    List<Integer> seen = new ArrayList<>();
    Choreographer.getInstance().postFrameCallback(new Choreographer.FrameCallback() {
      @Override
      public void doFrame(long frameNanos) {
        // 0 stands for no box yet, and only new colours are recorded, so seen lists the distinct
        // backgrounds in the order they were shown.
        int shown = root.getChildCount() == 1 ? ((Box) root.getChildAt(0).getBackground()).getColor().getDefaultColor() : 0;
        if (shown != 0 && !seen.contains(shown)) seen.add(shown);
        if (!seen.contains(Color.WHITE)) Choreographer.getInstance().postFrameCallback(this);
      }
    });
    frames(engine, "the white box", () -> seen.contains(Color.WHITE));
    // Black first, then a colour whose red is strictly between 0 and 255, proves the transition
    // started from the shown black and passed through a blend.
    assertTrue("passes between: " + seen, seen.contains(Color.BLACK) && seen.stream().anyMatch(c -> Color.red(c) > 0 && Color.red(c) < 255));
  }

  @Test
  public void aZoomRerastersTheCanvasesInItsPane() throws Exception {
    // Scroll 1 zooms 1..4; canvas 2 in it; then a zoom to 2.3, whose half step is 2.5.
    EngineHarness engine = EngineHarness.start("expect ENVIRONMENT",
        "send BATCH item:ITEM_CREATE:1{u8:KIND_SCROLL} item:ITEM_INSERT:0{i32:1 i32:-1} item:ITEM_FRAME:1{f32:0 f32:0 f32:200 f32:200}"
            + " item:ITEM_SCROLL_CONFIG:1{u8:0 u8:0 u8:0 f32:0 u8:0 i32:0 f32:0.998 f32:0 f32:0 f32:0 f32:0 u8:0 u8:0"
            + " f32:1 f32:4 f32:1 f32:0 f32:0 u8:0 u8:0 u8:0 u8:0} item:ITEM_SCROLL_CONTENT:1{f32:200 f32:200}"
            + " item:ITEM_CREATE:2{u8:KIND_CANVAS} item:ITEM_INSERT:1{i32:2 i32:-1} item:ITEM_FRAME:2{f32:0 f32:0 f32:100 f32:100}",
        "sleep 300", "send BATCH item:ITEM_ZOOM_TO:1{f32:2.3 u8:0 f32:0 f32:0 u8:0}", "sleep 3000");
    ViewGroup root = (ViewGroup) engine.view().getChildAt(0);
    // canvas is searched afresh on each poll, since the canvas may not exist yet.
    frames(engine, "the canvas at the zoom's raster scale", () -> canvas(root) != null && canvas(root).rasterScale() == 2.5f);
  }

  /** The first canvas under view, or null. */
  static CanvasNode canvas(View view) {
    // Depth-first search, parent before its children, returning the first match.
    if (view instanceof CanvasNode canvas) return canvas;
    // The pattern binding ends the loop at once when view is not a ViewGroup.
    for (int i = 0; view instanceof ViewGroup group && i < group.getChildCount(); i++) {
      CanvasNode found = canvas(group.getChildAt(i));
      if (found != null) return found;
    }
    return null;
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void aStuckCellShowsOverTheCellsAfterIt() throws Exception {
    // Green row 3 sticks over 0..500 points; orange row 4 follows it; the pane scrolls to 150.
    EngineHarness engine = EngineHarness.start("expect ENVIRONMENT", SCROLL
        + " item:ITEM_CREATE:3{u8:KIND_VIEW} item:ITEM_INSERT:1{i32:3 i32:-1} item:ITEM_FRAME:3{f32:0 f32:0 f32:200 f32:100}"
        + " item:ITEM_VIEW_STYLE:3{i32:0x00ff00ff i32:0 f32:0 f32:0 u8:0 i32:0 f32:0 u8:0 u8:0}"
        + " item:ITEM_CREATE:4{u8:KIND_VIEW} item:ITEM_INSERT:1{i32:4 i32:-1} item:ITEM_FRAME:4{f32:0 f32:100 f32:200 f32:100}"
        + " item:ITEM_VIEW_STYLE:4{i32:0xffa500ff i32:0 f32:0 f32:0 u8:0 i32:0 f32:0 u8:0 u8:0}"
        + " item:ITEM_STICKY_CELLS:1{i32:1 i32:3 f32:0 f32:500}", "expect HOST",
        "send BATCH item:ITEM_SCROLL_TO:1{f32:0 f32:150 u8:0}", "sleep 3000");
    ViewGroup pane = laidOutPane(engine);
    // Equality on the rounded pixel offset waits for the exact scroll position, not only some
    // movement.
    frames(engine, "the pane scrolled", () -> pane.getScrollY() == Math.round(150 * engine.view().density()));
    // Scrolled by 150 points, viewport y 25 shows content y 175, which is inside orange row 4
    // (100..200); green there shows that row 3, stuck over 0..500, is drawn on top of it.
    assertEquals(Color.GREEN, ViewTreeTest.pixel(engine, engine.draw(), 100, 25));
  }

  static String hex(float value) {
    // Gives the 8 hex digits of the float's IEEE bits as they appear in the transcript, for
    // example 42500000 for 52.
    return String.format("%08x", Float.floatToIntBits(value));
  }

  /** A component that records what it receives. */
  static final class Recorder implements NsgoComponent {
    static final class View extends android.view.View {
      View(Context context) {
        super(context);
      }
    }

    private final View view;
    private final List<String> calls;

    Recorder(Context context, List<String> calls) {
      // One view is built per component and returned by every view() call, which lets the test
      // find the Recorder.View class in the tree.
      view = new View(context);
      this.calls = calls;
    }

    @Override
    public android.view.View view() {
      return view;
    }

    @Override
    public void setProp(String name, Object value) {
      calls.add(name + "=" + value);
    }

    @Override
    public void setAnimatedColor(String name, int argb) { }

    @Override
    public void setAnimatedNumber(String name, double value) { }

    @Override
    public void command(String name, Object args) {
      calls.add(name + " " + args);
    }

    @Override
    public void destroy() { }
  }
}
