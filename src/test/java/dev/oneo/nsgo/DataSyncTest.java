/*
 * Exercises the data-sync session. Scripts send start and stop commands on the extended channel,
 * the tests run DataSyncService by hand through the harness, and the reports the engine receives
 * are matched against the expected JSON. The service keeps its session and instance in static
 * fields, so each test clears them first. The cases are a plain start and stop, a wake lock on
 * request, a second engine refused while another owns the session, and an engine kept alive after
 * its activity is destroyed until its session ends.
 */
package dev.oneo.nsgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.pm.PackageManager;
import android.os.PowerManager;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class DataSyncTest {
  /**
   * Session 7's start command; its title becomes the title of the service's foreground
   * notification.
   */
  private static final String START =
      "send EXTENDED u8:EXT_DATA_SYNC json:{\"op\":\"start\",\"id\":7,\"title\":\"Sync\",\"body\":\"b\"}";
  private static final String STOP = "send EXTENDED u8:EXT_DATA_SYNC json:{\"op\":\"stop\",\"id\":7}";

  @Before
  public void freeTheSlot() throws Exception {
    // The session and the service are static: an earlier test's would outlive it.
    for (String name : new String[] {"session", "service"}) {
      Field field = DataSyncService.class.getDeclaredField(name);
      field.setAccessible(true);
      field.set(null, null);
    }
  }

  @Test
  public void sessionStartsAndStops() throws Exception {
    EngineHarness engine = EngineHarness.start(
        "expect DATA_SYNC_REPORT", START, "expect DATA_SYNC_REPORT 20000", STOP, "expect DATA_SYNC_REPORT", "exit");
    // The first report only states that sessions are supported, and it arrives before any command.
    engine.await("^< DATA_SYNC_REPORT\\(43\\).* \\{\"type\":\"state\",\"supported\":true\\}$");
    DataSyncService service = engine.runService(DataSyncService.class).get();
    assertEquals("Sync", String.valueOf(shadowOf(service).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TITLE)));
    engine.await("\\{\"type\":\"started\",\"id\":7\\}$");
    engine.await("\\{\"type\":\"ended\",\"id\":7,\"error\":\"stopped\",\"detail\":\"\"\\}$");
    assertTrue(shadowOf(service).isStoppedBySelf());
  }

  @Test
  public void sessionAskingAWakeLockHoldsOne() throws Exception {
    // Android grants the manifest's normal permissions at install.
    Application app = RuntimeEnvironment.getApplication();
    // The permissions the manifest requests are granted here so that the wake lock can be taken.
    shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
    EngineHarness engine = EngineHarness.start(START.replace("}", ",\"wakeLock\":true}"), "expect DATA_SYNC_REPORT 20000", "sleep 20000");
    engine.runService(DataSyncService.class);
    engine.await("\\{\"type\":\"started\",\"id\":7\\}$");
    PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
    assertTrue(lock != null && lock.isHeld());
  }

  @Test
  public void startWhileAnotherEngineOwnsTheSessionIsRefused() throws Exception {
    EngineHarness owner = EngineHarness.start(START, "sleep 20000");
    owner.runService(DataSyncService.class);
    // Replacing "7" turns START into session 8, since the id is the only 7 in it. Install leaves
    // the script for the next activity, which the line below builds.
    EngineHarness other = EngineHarness.install(START.replace("7", "8"), "expect DATA_SYNC_REPORT", "sleep 20000");
    Robolectric.buildActivity(NsgoActivity.class).setup();
    other.await("\\{\"type\":\"ended\",\"id\":8,\"error\":\"busy\",");
  }

  @Test
  public void engineOutlivesItsActivityUntilItsSessionEnds() throws Exception {
    EngineHarness harness = EngineHarness.start(
        START, "expect DATA_SYNC_REPORT", "expect DATA_SYNC_REPORT 20000", "sleep 1000", STOP, "sleep 20000");
    harness.runService(DataSyncService.class);
    harness.await("\"started\"");
    // The view's private engine is read so its thread can still be watched after the activity is
    // gone.
    Field field = NsgoView.class.getDeclaredField("engine");
    field.setAccessible(true);
    NsgoEngine engine = (NsgoEngine) field.get(harness.view());
    harness.controller.pause().stop().destroy();
    assertTrue(engine.isAlive());
    harness.until("the engine outlived its session", () -> !engine.isAlive());
    // Both START and STOP went out, so the script kept running after destroy. Splitting with limit
    // -1 counts each occurrence, including one at the very end.
    assertEquals(harness.transcript(), 2, harness.transcript().split("> EXTENDED", -1).length - 1);
  }
}
