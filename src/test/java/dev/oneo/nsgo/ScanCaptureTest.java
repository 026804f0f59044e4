/*
 * Checks two requests on a plainly started harness: a SCAN start that asks for the camera and
 * reports a failure when refused, and a BATCH of two CAPTURE items, of which only the one for node
 * 0 gets an answer, a PNG of the view. The capture test turns on native graphics mode so the view
 * is actually drawn into the image it checks.
 */
package dev.oneo.nsgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.util.regex.Matcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class ScanCaptureTest {
  @Test
  public void scanAsksForTheCameraAndReportsARefusal() throws Exception {
    EngineHarness engine = EngineHarness.start(
        "expect ENVIRONMENT",
        "send SCAN u8:SCAN_START i32:0 i32:5",
        "expect SCAN_REPORT 20000",
        "sleep 100");
    // Idles the main looper every 20 ms until a permission prompt has been requested, for at most
    // 20 s.
    for (long until = System.currentTimeMillis() + 20000;
        shadowOf(engine.activity).getLastRequestedPermission() == null && System.currentTimeMillis() < until; Thread.sleep(20)) {
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertEquals(Scanner.PERMISSION_REQUEST, shadowOf(engine.activity).getLastRequestedPermission().requestCode);
    // Refusing the camera prompt makes the scan end with a failure report.
    engine.activity.onRequestPermissionsResult(Scanner.PERMISSION_REQUEST,
        new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
    // SCAN_REPORT: surface 0, count 5, status SCAN_FAILED, the message.
    engine.await("^< SCAN_REPORT\\(23\\) len=\\d+ hex=000000000000000502\\w* \"camera access denied\"");
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void captureRepliesWithAPngOfTheViewAndNothingOnAnUnknownId() throws Exception {
    EngineHarness engine = EngineHarness.start(
        "expect ENVIRONMENT",
        "send BATCH item:ITEM_CAPTURE:9{} item:ITEM_CAPTURE:0{}",
        "expect CAPTURE_REPLY 20000",
        "sleep 100");
    // CAPTURE_REPLY: node 0, the PNG's length, then the PNG, whose IHDR holds its width and height.
    Matcher reply = engine.await("^< CAPTURE_REPLY\\(39\\) len=\\d+ hex=00000000\\w{8}89504e470d0a1a0a0000000d49484452(\\w{8})(\\w{8})");
    assertEquals(engine.view().getWidth(), Integer.parseInt(reply.group(1), 16));
    assertEquals(engine.view().getHeight(), Integer.parseInt(reply.group(2), 16));
    // Item 9 names no known node, so no reply for node 9 appears anywhere in the transcript.
    assertFalse(engine.transcript(), engine.transcript().contains("hex=00000009"));
  }
}
