package dev.oneo.nsgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(engine.activity).getNextStartedActivity().getAction());
    ShadowSettings.setCanDrawOverlays(true);
    engine.controller.pause().resume();
    engine.await("^< EVENT\\(3\\) len=14 hex=0000000050000000000000000201$");
  }

  @Test
  public void openedWindowShowsAndEndsWhenThePermissionGoes() throws Exception {
    ShadowSettings.setCanDrawOverlays(true);
    EngineHarness engine = EngineHarness.start(
        "expect ENVIRONMENT",
        "send BATCH item:ITEM_OPEN_SURFACE:0{i32:1 f32:200 f32:100 f32:0 f32:0 i32:0}",
        "sleep 20000");
    ShadowWindowManagerImpl windows = Shadow.extract(engine.activity.getSystemService(WindowManager.class));
    engine.until("the overlay window", () -> windows.getViews().stream().anyMatch(view -> view instanceof NsgoView overlay && overlay.surface() == 1));
    NsgoView overlay = (NsgoView) windows.getViews().stream().filter(view -> view instanceof NsgoView).findFirst().get();
    assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, ((WindowManager.LayoutParams) overlay.getLayoutParams()).type);
    // The overlay's surface gets its own ENVIRONMENT.
    engine.await("^< ENVIRONMENT\\(5\\) len=\\d+ hex=00000001");
    ShadowSettings.setCanDrawOverlays(false);
    engine.controller.pause().resume();
    // SURFACE: [i32 id][u8 SURFACE_ENDED][u8 OVERLAY_END_REVOKED]
    engine.await("^< SURFACE\\(16\\) len=6 hex=000000010203$");
    assertTrue(windows.getViews().stream().noneMatch(view -> view == overlay));
  }
}
