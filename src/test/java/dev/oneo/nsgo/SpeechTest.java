package dev.oneo.nsgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class SpeechTest {
  @Test
  public void speakWithNoEngineAnswersSynthesisUnavailable() throws Exception {
    EngineHarness engine = EngineHarness.start(
        "expect ENVIRONMENT",
        // ITEM_SPEAK START (0): [i64 call id][u8 op][str text][str lang][str voice][f32 rate][f32 pitch]
        "send BATCH item:ITEM_SPEAK:0{i64:2 u8:0 str:\"hi\" str:\"en-US\" str:\"\" f32:1 f32:1}"
            + " item:ITEM_SPEAK:0{i64:3 u8:0 str:\"hello\" str:\"en-US\" str:\"\" f32:1 f32:1}",
        "expect EVENT 20000",
        "expect EVENT 20000");
    // EVENT [i32 node][u8 EVENT_SPEAK 90]: [i64 call id][bool stopped][str error][str voices]
    // Call 2, replaced while the engine still binds, ends as stopped.
    engine.await("^< EVENT\\(3\\) len=\\d+ hex=00000000" + "5a" + "0000000000000002" + "01");
    TextToSpeech tts = idleUntil(ShadowTextToSpeech::getLastTextToSpeechInstance);
    // With no engine installed Android's binding ends in ERROR; Robolectric leaves that to the test.
    shadowOf(tts).getOnInitListener().onInit(TextToSpeech.ERROR);
    engine.await("^< EVENT\\(3\\) len=\\d+ hex=00000000" + "5a" + "0000000000000003" + "00\\w* \"synthesis-unavailable\"");
  }

  @Test
  public void recognitionWithoutPermissionEndsNotAllowed() throws Exception {
    EngineHarness engine = EngineHarness.start(
        "expect ENVIRONMENT",
        // ITEM_SPEECH START (0): [i64 call id][u8 op][str lang][bool interim]
        "send BATCH item:ITEM_SPEECH:0{i64:4 u8:0 str:\"en-US\" bool:true}",
        "expect EVENT 20000");
    PermissionsRequest request = idleUntil(() -> shadowOf(engine.activity).getLastRequestedPermission());
    assertEquals(Speech.PERMISSION_REQUEST, request.requestCode);
    engine.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        new int[] {PackageManager.PERMISSION_DENIED});
    // EVENT [i32 node][u8 EVENT_SPEECH 73]: [i64 call id][u8 kind, ENDED 2][str text][bool final][str error]
    engine.await("^< EVENT\\(3\\) len=\\d+ hex=00000000" + "49" + "0000000000000004" + "02\\w* \"not-allowed\"");
  }

  /** Runs the main looper until value gives something. */
  private static <T> T idleUntil(Supplier<T> value) throws InterruptedException {
    for (int tries = 0; tries < 1000; tries++) {
      shadowOf(Looper.getMainLooper()).idle();
      T found = value.get();
      if (found != null) return found;
      Thread.sleep(20);
    }
    fail("nothing came");
    return null;
  }
}
