package dev.oneo.nsgo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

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
  @Test
  public void recordsAWavFileAndReportsItsEnd() throws Exception {
    EngineHarness engine = EngineHarness.install(
        "expect ENVIRONMENT",
        "send RECORDING json:{\"type\":\"start\",\"id\":1,\"name\":\"take.wav\",\"rate\":16000,\"channels\":1}",
        "send RECORDING json:{\"type\":\"start\",\"id\":2,\"name\":\"other.wav\"}",
        "expect RECORDING_REPORT",
        "expect RECORDING_REPORT",
        "sleep 400",
        "send RECORDING json:{\"type\":\"stop\",\"id\":1}",
        "expect RECORDING_REPORT",
        "sleep 100");
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    EngineHarness.pacedMicrophone();
    engine.services = true;
    engine.launch();
    // Only one recording runs at a time.
    engine.await("^< RECORDING_REPORT\\(18\\) .*\\{\"type\":\"ended\",\"id\":2,\"error\":\"busy\"");
    engine.await("^< RECORDING_REPORT\\(18\\) .*\\{\"type\":\"started\",\"id\":1,.*\"rate\":16000");
    Matcher ended = engine.await(
        "^< RECORDING_REPORT\\(18\\) .*\\{\"type\":\"ended\",\"id\":1,\"error\":\"\",.*\"path\":\"([^\"]+)\".*\"frames\":(\\d+)");
    Path take = Path.of(ended.group(1).replace("\\/", "/"));
    assertEquals(engine.activity.getFilesDir().toPath().resolve("recordings/take.wav"), take);
    long frames = Long.parseLong(ended.group(2));
    ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(take)).order(ByteOrder.LITTLE_ENDIAN);
    assertEquals("RIFF", new String(wav.array(), 0, 4));
    assertEquals("WAVEfmt data", new String(wav.array(), 8, 8) + new String(wav.array(), 36, 4));
    assertEquals(1, wav.getShort(22));
    assertEquals(16000, wav.getInt(24));
    assertEquals(2 * frames, wav.getInt(40));
    assertEquals(44 + 2 * frames, wav.capacity());
    assertEquals(36 + 2 * frames, wav.getInt(4));
  }

  @Test
  public void refusesAStartWithoutPermissionOrFileName() throws Exception {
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
    engine.activity.onRequestPermissionsResult(RecordingService.PERMISSION_REQUEST,
        new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_GRANTED});
    engine.await("^< RECORDING_REPORT\\(18\\) .*\\{\"type\":\"state\",\"supported\":true,\"allowed\":true\\}");
    // A start without a name names no file (not the recordings directory, which exists).
    engine.await("^< RECORDING_REPORT\\(18\\) .*\\{\"type\":\"ended\",\"id\":4,\"error\":\"failed\",\"detail\":\"the recording's name is not a file name\"");
  }
}
