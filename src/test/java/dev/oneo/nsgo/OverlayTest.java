/*
 * Robolectric tests for overlay windows: the overlay-draw permission, opening a surface as an
 * application-overlay window, drawing and tapping inside it, images sent to it and per-surface
 * frame rates. Permission state is set through ShadowSettings, and pausing then resuming the
 * activity's controller simulates a return from the system settings page, which is when the app
 * rechecks the permission. Opened overlays are found through the shadow of the activity's
 * WindowManager, where they appear as NsgoView instances whose surface() is the engine's surface
 * id. withOverlay and overlay form the shared path: open surface 1 with the permission given, wait
 * for SURFACE, then locate its view.
 */
package dev.oneo.nsgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.util.Arrays;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class OverlayTest {
  @Test
  public void permissionIsDeniedThenGrantedOnReturn() throws Exception {
    // Asked once without and once with the settings page; the second answer waits for the return.
    EngineHarness engine = EngineHarness.start(
        "expect ENVIRONMENT",
        "send BATCH item:ITEM_OVERLAY_PERMISSION:0{i64:1 u8:0}",
        "expect EVENT",
        "send BATCH item:ITEM_OVERLAY_PERMISSION:0{i64:2 u8:1}",
        "expect EVENT 20000");
    // EVENT: [i32 node 0][u8 EVENT_OVERLAY_PERMISSION 0x50][i64 sequence][u8 OVERLAY_*]
    engine.await("^< EVENT\\(3\\) len=14 hex=0000000050000000000000000100$");
    engine.until("the settings page", () -> shadowOf(engine.activity).peekNextStartedActivity() != null);
    // getNextStartedActivity also consumes the intent that peekNextStartedActivity only looked at.
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(engine.activity).getNextStartedActivity().getAction());
    ShadowSettings.setCanDrawOverlays(true);
    // Pause and resume mimic coming back from the settings page; the second answer, sequence 2
    // with result 01, is sent only then.
    engine.controller.pause().resume();
    engine.await("^< EVENT\\(3\\) len=14 hex=0000000050000000000000000201$");
  }

  @Test
  public void openedWindowShowsAndEndsWhenThePermissionGoes() throws Exception {
    // Set before the harness starts so the ITEM_OPEN_SURFACE in the script finds the permission
    // already given.
    ShadowSettings.setCanDrawOverlays(true);
    EngineHarness engine = EngineHarness.start(
        "expect ENVIRONMENT",
        "send BATCH item:ITEM_OPEN_SURFACE:0{i32:1 f32:200 f32:100 f32:0 f32:0 i32:0}",
        "sleep 20000");
    ShadowWindowManagerImpl windows = Shadow.extract(engine.activity.getSystemService(WindowManager.class));
    // The window is added asynchronously; the pattern match selects the NsgoView whose surface id
    // is 1.
    engine.until("the overlay window", () -> windows.getViews().stream().anyMatch(view -> view instanceof NsgoView overlay && overlay.surface() == 1));
    NsgoView overlay = (NsgoView) windows.getViews().stream().filter(view -> view instanceof NsgoView).findFirst().get();
    assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, ((WindowManager.LayoutParams) overlay.getLayoutParams()).type);
    // The overlay's surface gets its own ENVIRONMENT.
    engine.await("^< ENVIRONMENT\\(5\\) len=\\d+ hex=00000001");
    // Revoking and resuming makes the resume check find the permission gone, which ends surface 1
    // and removes its window.
    ShadowSettings.setCanDrawOverlays(false);
    engine.controller.pause().resume();
    // SURFACE: [i32 id][u8 SURFACE_ENDED][u8 OVERLAY_END_REVOKED]
    engine.await("^< SURFACE\\(16\\) len=6 hex=000000010203$");
    assertTrue(windows.getViews().stream().noneMatch(view -> view == overlay));
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void anOverlayDrawsItsBatchSendsItsTapsAndTakesItsFrameRate() throws Exception {
    // Overlay 1 sends START and its ENVIRONMENT. EXT_FRAME_RATE: [i32 surface][f32 frames per
    // second], for overlay 1 and for the first view (0). The BATCH marked for surface 1 makes a red
    // box (5) there that asks for EVENT_PRESS.
    EngineHarness engine = withOverlay(
        "send EXTENDED u8:EXT_FRAME_RATE i32:1 f32:30",
        "send EXTENDED u8:EXT_FRAME_RATE i32:0 f32:60",
        "send BATCH item:0:1{} item:ITEM_CREATE:5{u8:KIND_VIEW} item:ITEM_INSERT:0{i32:5 i32:-1}"
            + " item:ITEM_FRAME:5{f32:10 f32:10 f32:100 f32:50} item:ITEM_VIEW_STYLE:5{i32:0xff0000ff i32:0 f32:0 f32:0 u8:0 i32:0 f32:0 u8:0 u8:0}"
            + " item:ITEM_EVENTS:5{i64:2}",
        "expect EVENT 20000");
    engine.await("^< START\\(1\\) len=16 hex=00000001");
    // withOverlay has already waited for SURFACE, so the window is known to exist by this point.
    NsgoView overlay = overlay(engine);
    ViewGroup root = (ViewGroup) overlay.getChildAt(0);
    // Layout is asynchronous; a nonzero width means box 5 has its frame.
    engine.until("the box laid out in the overlay", () -> root.getChildCount() == 1 && root.getChildAt(0).getWidth() > 0);
    float density = overlay.density();
    Bitmap picture = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
    overlay.draw(new Canvas(picture));
    // Box 5's frame is 10,10 to 110,60 points, so point 30,30 lies inside it; multiplying by
    // density gives the pixel. 0xffff0000 is opaque red in ARGB.
    assertEquals(0xffff0000, picture.getPixel(Math.round(30 * density), Math.round(30 * density)));
    // The main view's root stays empty, showing that the marked batch went to surface 1 only.
    assertEquals(0, ((ViewGroup) engine.view().getChildAt(0)).getChildCount());
    // tap takes pixel coordinates, while the event reports points.
    InputTest.tap(overlay, 30 * density, 30 * density);
    // Node 5, EVENT_PRESS, at 30,30 points, no modifiers or button, not on a text.
    engine.await("^< EVENT\\(3\\) len=19 hex=00000005" + "01" + "41f00000" + "41f00000" + "0000" + "ffffffff$");
    // Each surface keeps its own rate: 30 on the overlay window's layout params, and 60 on the
    // activity's window for view 0.
    assertEquals(30, ((WindowManager.LayoutParams) overlay.getLayoutParams()).preferredRefreshRate, 0);
    assertEquals(60, engine.activity.getWindow().getAttributes().preferredRefreshRate, 0);
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void anImageInAnOverlayShowsTheBytesSentForIt() throws Exception {
    // Image element 1 (request 5) in overlay 1; IMAGE: [i32 element][i32 request][u8 source][f32 width][f32 height][bytes]
    EngineHarness engine = withOverlay(
        "send BATCH item:0:1{} item:ITEM_CREATE:1{u8:KIND_IMAGE} item:ITEM_INSERT:0{i32:1 i32:-1} item:ITEM_FRAME:1{f32:0 f32:0 f32:40 f32:40}"
            + " item:ITEM_IMAGE:1{i32:5 u8:RESIZE_STRETCH f32:0 i32:1 u8:0 f32:0 f32:0 f32:0 f32:0 i32:0}",
        "send IMAGE i32:1 i32:5 u8:IMAGE_SOURCE f32:40 f32:40 file:" + CanvasTest.png(0xff00ff00),
        "sleep 300");
    ViewGroup root = (ViewGroup) overlay(engine).getChildAt(0);
    // CanvasTest.shown stays null until the decoded bitmap is set, so this waits for the IMAGE
    // bytes to be applied.
    engine.until("the image in the overlay", () -> root.getChildCount() == 1 && CanvasTest.shown((ImageNode) root.getChildAt(0)) != null);
    // 0xff00ff00 is opaque green in ARGB, the same colour the PNG was made from.
    assertEquals(0xff00ff00, CanvasTest.shown((ImageNode) root.getChildAt(0)).getPixel(1, 1));
  }

  /** Opens overlay window 1 (200x100 at 0,0) with the permission given, then runs the lines. */
  private static EngineHarness withOverlay(String... lines) throws Exception {
    ShadowSettings.setCanDrawOverlays(true);
    // Waiting for SURFACE makes sure the caller's lines run only once overlay 1 is open.
    String[] script = {"expect ENVIRONMENT", "send BATCH item:ITEM_OPEN_SURFACE:0{i32:1 f32:200 f32:100 f32:0 f32:0 i32:0}", "expect SURFACE"};
    return EngineHarness.start(Stream.concat(Arrays.stream(script), Arrays.stream(lines)).toArray(String[]::new));
  }

  /** Overlay window 1's view, once it is added. */
  private static NsgoView overlay(EngineHarness engine) throws Exception {
    ShadowWindowManagerImpl windows = Shadow.extract(engine.activity.getSystemService(WindowManager.class));
    engine.until("the overlay window", () -> windows.getViews().stream().anyMatch(view -> view instanceof NsgoView overlay && overlay.surface() == 1));
    // Returns the first NsgoView in the window list, the same view the until call waited for.
    return (NsgoView) windows.getViews().stream().filter(view -> view instanceof NsgoView).findFirst().get();
  }
}
