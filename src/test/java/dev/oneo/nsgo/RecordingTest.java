/*
 * Checks the RECORDING channel end to end: a WAV recording started and stopped with a second
 * concurrent start refused, an engine that outlives its destroyed activity until the recording
 * ends, and starts refused for a missing permission or a missing name. The recording helper grants
 * RECORD_AUDIO, paces the microphone and enables services between install and launch, so all three
 * are in place before the script runs. Each test reads RECORDING_REPORT JSON lines from the
 * transcript, and the WAV test then parses the written file's header.
 */
package dev.oneo.nsgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
  /** Starts the app on the script with the microphone allowed and paced, and its services run. */
  private static EngineHarness recording(String... lines) throws IOException {
    EngineHarness engine = EngineHarness.install(lines);
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    EngineHarness.pacedMicrophone();
    engine.services = true;
    return engine.launch();
  }

  @Test
  public void recordsAWavFileAndReportsItsEnd() throws Exception {
    EngineHarness engine = recording(
        "expect ENVIRONMENT",
        "send RECORDING json:{\"type\":\"start\",\"id\":1,\"name\":\"take.wav\",\"rate\":16000,\"channels\":1}",
        "send RECORDING json:{\"type\":\"start\",\"id\":2,\"name\":\"other.wav\"}",
        "expect RECORDING_REPORT",
        "expect RECORDING_REPORT",
        "sleep 400",
        "send RECORDING json:{\"type\":\"stop\",\"id\":1}",
        "expect RECORDING_REPORT",
        "sleep 100");
    // Only one recording runs at a time.
    engine.await("^< RECORDING_REPORT\\(18\\) .*\\{\"type\":\"ended\",\"id\":2,\"error\":\"busy\"");
    // The first start's report echoes the asked 16000 rate.
    engine.await("^< RECORDING_REPORT\\(18\\) .*\\{\"type\":\"started\",\"id\":1,.*\"rate\":16000");
    Matcher ended = engine.await(
        "^< RECORDING_REPORT\\(18\\) .*\\{\"type\":\"ended\",\"id\":1,\"error\":\"\",.*\"path\":\"([^\"]+)\".*\"frames\":(\\d+)");
    // The JSON escapes slashes as \/, so they are turned back into plain slashes before building
    // the path.
    Path take = Path.of(ended.group(1).replace("\\/", "/"));
    assertEquals(engine.activity.getFilesDir().toPath().resolve("recordings/take.wav"), take);
    long frames = Long.parseLong(ended.group(2));
    // WAV header fields are little-endian.
    ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(take)).order(ByteOrder.LITTLE_ENDIAN);
    assertEquals("RIFF", new String(wav.array(), 0, 4));
    // Offset 8 holds "WAVEfmt " and offset 36 the data chunk id, as in a 44-byte header.
    assertEquals("WAVEfmt data", new String(wav.array(), 8, 8) + new String(wav.array(), 36, 4));
    // Offset 22 holds the channel count (1) and offset 24 the sample rate.
    assertEquals(1, wav.getShort(22));
    assertEquals(16000, wav.getInt(24));
    // Two bytes per frame: 6400 frames give a 12800-byte data chunk, a 12844-byte file and a RIFF
    // size of 12836.
    assertEquals(2 * frames, wav.getInt(40));
    assertEquals(44 + 2 * frames, wav.capacity());
    assertEquals(36 + 2 * frames, wav.getInt(4));
  }

  @Test
  public void aRecordingKeepsItsEngineAfterTheViewLeavesUntilItEnds() throws Exception {
    EngineHarness engine = recording(
        "expect ENVIRONMENT",
        "send RECORDING json:{\"type\":\"start\",\"id\":5,\"name\":\"kept.wav\"}",
        "expect RECORDING_REPORT",
        "sleep 1000",
        "send RECORDING json:{\"type\":\"stop\",\"id\":5}",
        "expect RECORDING_REPORT",
        "sleep 5000");
    // Reads the view's private engine field by reflection, so the thread can still be checked
    // after the activity is gone.
    Field field = NsgoView.class.getDeclaredField("engine");
    field.setAccessible(true);
    NsgoEngine running = (NsgoEngine) field.get(engine.view());
    engine.await("^< RECORDING_REPORT\\(18\\) .*\\{\"type\":\"started\",\"id\":5");
    // Tearing the activity down mid-recording must leave the engine thread running.
    engine.controller.pause().stop().destroy();
    assertTrue(running.isAlive());
    engine.await("^< RECORDING_REPORT\\(18\\) .*\\{\"type\":\"ended\",\"id\":5,\"error\":\"\"");
    // Idles the main looper every 20 ms until the engine thread ends, for at most 20 s.
    for (long until = System.currentTimeMillis() + 20000; running.isAlive() && System.currentTimeMillis() < until; Thread.sleep(20)) {
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertFalse(running.isAlive());
  }

  @Test
  public void refusesAStartWithoutPermissionOrFileName() throws Exception {
    // No permission is granted here, so the first start is denied and a prompt opens; the 20000 ms
    // expect waits for the state report that follows the grant.
    EngineHarness engine = EngineHarness.start(
        "expect ENVIRONMENT",
        "send RECORDING json:{\"type\":\"start\",\"id\":3,\"name\":\"a.wav\"}",
        "expect RECORDING_REPORT",
        "expect RECORDING_REPORT 20000",
        "send RECORDING json:{\"type\":\"start\",\"id\":4}",
        "expect RECORDING_REPORT",
        "sleep 100");
    engine.await("^< RECORDING_REPORT\\(18\\) .*\\{\"type\":\"ended\",\"id\":3,\"error\":\"denied\"");
    assertEquals(RecordingService.PERMISSION_REQUEST, shadowOf(engine.activity).getLastRequestedPermission().requestCode);
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    // Calls the activity's result handler directly with the recording service's request code, as
    // if the prompt had been accepted.
    engine.activity.onRequestPermissionsResult(RecordingService.PERMISSION_REQUEST,
        new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_GRANTED});
    engine.await("^< RECORDING_REPORT\\(18\\) .*\\{\"type\":\"state\",\"supported\":true,\"allowed\":true\\}");
    // A start without a name names no file (not the recordings directory, which exists).
    engine.await("^< RECORDING_REPORT\\(18\\) .*\\{\"type\":\"ended\",\"id\":4,\"error\":\"failed\",\"detail\":\"the recording's name is not a file name\"");
  }
}
