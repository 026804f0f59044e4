/*
 * Drives the app through a scripted engine harness to check how permission checks, asks and
 * settings requests are answered as EVENT_PERMISSION events. The test marks camera and microphone
 * as requested by the package, sends a batch of four items and a later batch of two checks, then
 * answers the open system prompts one at a time and reads each reply by its id. Asks are
 * serialized: the microphone prompt opens only after the camera prompt is answered, and the later
 * checks report what those answers left behind.
 */
package dev.oneo.nsgo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {
  /**
   * Builds one ITEM_PERMISSION batch item in the script's typed notation: an i64 id, a u8 action
   * and a quoted permission name; action and permission are pasted in unescaped.
   */
  static String item(long id, String action, String permission) {
    return "item:ITEM_PERMISSION:4{i64:" + id + " u8:" + action + " str:\"" + permission + "\"}";
  }

  /** The EVENT_PERMISSION answer to id: [i32 node 4][u8 82][i64 id], then its status and settings flag in hex. */
  static String answer(EngineHarness engine, long id) {
    // Blocks until the 15-byte event for this id appears; the id is padded to 16 hex digits, so id
    // 3 matches 0000000000000003, and the captured last four hex digits are the status byte
    // followed by the settings flag.
    return engine.await("^< EVENT\\(3\\) len=15 hex=0000000452" + String.format("%016x", id) + "(\\w{4})$").group(1);
  }

  @Test
  public void queriesAnswerTheStatusAndAsksWaitForTheOpenPrompt() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // Lists camera and microphone as requested by the package in the shadow package manager;
    // location is not among them.
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).requestedPermissions =
        new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
    EngineHarness engine = EngineHarness.start(
        "expect ENVIRONMENT",
        "send BATCH " + item(1, "PERMISSION_CHECK", "camera") + " " + item(2, "PERMISSION_ASK", "camera") + " "
            + item(3, "PERMISSION_ASK", "microphone") + " " + item(4, "PERMISSION_OPEN_SETTINGS", "location"),
        "expect EVENT",
        "expect EVENT",
        "expect EVENT",
        "expect EVENT",
        "send BATCH " + item(5, "PERMISSION_CHECK", "camera") + " " + item(6, "PERMISSION_CHECK", "microphone"),
        "expect EVENT",
        "expect EVENT",
        "sleep 100");
    assertEquals("0000", answer(engine, 1)); // PERMISSION_NOT_ASKED
    assertEquals("0001", answer(engine, 4)); // the settings page opened
    // The settings item starts the app-details settings activity instead of opening a prompt.
    assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", shadowOf(engine.activity).getNextStartedActivity().getAction());
    // At this point only the camera ask has reached the system, using the request code from
    // Permissions.
    assertEquals(Permissions.PERMISSION_REQUEST, shadowOf(engine.activity).getLastRequestedPermission().requestCode);
    assertArrayEquals(new String[] {Manifest.permission.CAMERA}, shadowOf(engine.activity).getLastRequestedPermission().requestedPermissions);
    // Id 3, the microphone ask, has no answer yet because its prompt is queued behind the camera
    // prompt.
    assertFalse(engine.transcript().contains("hex=00000004520000000000000003")); // the second ask waits

    // Denying camera resolves id 2, which lets the queued microphone ask open its own prompt.
    SensorsTest.answerPrompt(engine.activity, new String[] {Manifest.permission.CAMERA}, PackageManager.PERMISSION_DENIED);
    assertEquals("0200", answer(engine, 2)); // PERMISSION_DENIED
    assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, shadowOf(engine.activity).getLastRequestedPermission().requestedPermissions);
    // The grant is applied to the application before the prompt result is delivered, so later
    // checks see it as granted.
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    SensorsTest.answerPrompt(engine.activity, new String[] {Manifest.permission.RECORD_AUDIO}, PackageManager.PERMISSION_GRANTED);
    assertEquals("0100", answer(engine, 3)); // PERMISSION_GRANTED
    // The second batch's checks reflect those answers: camera is denied (id 5) and microphone is
    // granted (id 6).
    assertEquals("0200", answer(engine, 5));
    assertEquals("0100", answer(engine, 6));
  }
}
