package dev.oneo.nsgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.MediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaStandIns.Extractor.class, MediaStandIns.Pool.class, MediaStandIns.Player.class})
public class AudioTest {
  @Test
  public void loadReportsDurationOrFailure() throws Exception {
    EngineHarness engine = EngineHarness.start(
        "expect ENVIRONMENT",
        // LOAD (0): [i32 id][u8 type][i32 playback][bool absent][str source][i64 limit][i64 max duration µs]
        "send BATCH item:ITEM_AUDIO:0{i32:1 u8:0 i32:0 bool:false str:\"asset:tone.wav\" i64:1048576 i64:10000000}",
        "send BATCH item:ITEM_AUDIO:0{i32:2 u8:0 i32:0 bool:false str:\"/no/such.wav\" i64:1048576 i64:10000000}",
        "expect AUDIO_REPORT",
        "expect AUDIO_REPORT");
    // AUDIO_REPORT: [i32 owner][i32 id][i32 nested][u8 type][i64 duration µs][i64 position][i64 bytes]...
    // LOADED (0): 250 ms of 8 kHz mono 16-bit PCM, 4000 bytes.
    engine.await("^< AUDIO_REPORT\\(33\\) len=\\d+ hex=000000000000000100000000" + "00" + "000000000003d090"
        + "0000000000000000" + "0000000000000fa0");
    // FAILURE (7) for a file that is not there.
    engine.await("^< AUDIO_REPORT\\(33\\) len=\\d+ hex=000000000000000200000000" + "07\\w* \"not-supported\"");
  }

  @Test
  public void aSourceSentLaterLoadsOrFails() throws Exception {
    EngineHarness engine = EngineHarness.start(
        "expect ENVIRONMENT",
        // LOAD with no source (absent), then EXT_AUDIO_FILE: [i32 owner][i32 id][str source][str code][str message]
        "send BATCH item:ITEM_AUDIO:0{i32:1 u8:0 i32:0 bool:true i64:1048576 i64:10000000}",
        "send BATCH item:ITEM_AUDIO:0{i32:2 u8:0 i32:0 bool:true i64:1048576 i64:10000000}",
        "send EXTENDED u8:EXT_AUDIO_FILE i32:0 i32:1 str:\"asset:tone.wav\" str:\"\" str:\"\"",
        "send EXTENDED u8:EXT_AUDIO_FILE i32:0 i32:2 str:\"\" str:\"not-allowed\" str:\"the user refused\"",
        "expect AUDIO_REPORT",
        "expect AUDIO_REPORT");
    engine.await("^< AUDIO_REPORT\\(33\\) len=\\d+ hex=000000000000000100000000" + "00" + "000000000003d090");
    engine.await("^< AUDIO_REPORT\\(33\\) len=\\d+ hex=000000000000000200000000" + "07\\w* \"not-allowed\" \"the user refused\"");
  }

  @Test
  public void streamedTrackPausesWhenTheActivityStops() throws Exception {
    EngineHarness engine = EngineHarness.start(
        "expect ENVIRONMENT",
        // OPEN (4): [bool absent][str source][f32 volume][f32 rate][bool loop][u8 session][i64 interval ms]
        // [i64 start ms][i64 loop start ms]; then RESUME (6).
        "send BATCH item:ITEM_AUDIO:0{i32:2 u8:4 i32:0 bool:false str:\"asset:tone.wav\" f32:1 f32:1 bool:false u8:0"
            + " i64:250 i64:0 i64:0}",
        "send BATCH item:ITEM_AUDIO:0{i32:2 u8:6 i32:0}",
        "expect AUDIO_REPORT",
        "expect AUDIO_REPORT",
        "expect AUDIO_REPORT 20000");
    // PLAYING (2), then PAUSED (3) once the activity goes to the background.
    engine.await("^< AUDIO_REPORT\\(33\\) len=\\d+ hex=000000000000000200000000" + "02");
    engine.controller.pause().stop();
    engine.await("^< AUDIO_REPORT\\(33\\) len=\\d+ hex=000000000000000200000000" + "03");
  }

  @Test
  public void streamedTrackEndsWithItsViewWhileARecordingKeepsTheEngine() throws Exception {
    List<MediaPlayer> players = new ArrayList<>();
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    EngineHarness.pacedMicrophone();
    EngineHarness engine = EngineHarness.install(
        "expect ENVIRONMENT",
        "send RECORDING json:{\"type\":\"start\",\"id\":1,\"name\":\"kept.wav\"}",
        "expect RECORDING_REPORT 20000",
        "send BATCH item:ITEM_AUDIO:0{i32:2 u8:4 i32:0 bool:false str:\"asset:tone.wav\" f32:1 f32:1 bool:false u8:0"
            + " i64:250 i64:0 i64:0}",
        "send BATCH item:ITEM_AUDIO:0{i32:2 u8:6 i32:0}",
        "expect AUDIO_REPORT",
        "expect AUDIO_REPORT",
        "sleep 3000",
        "send RECORDING json:{\"type\":\"stop\",\"id\":1}",
        "expect RECORDING_REPORT",
        "sleep 100");
    engine.services = true;
    engine.launch();
    engine.await("^< AUDIO_REPORT\\(33\\) len=\\d+ hex=000000000000000200000000" + "02");
    engine.controller.pause().stop().destroy();
    // The view is gone: its track's player is released while the recording still runs.
    engine.until("the track's player released", () -> shadowOf(players.get(0)).getState() == ShadowMediaPlayer.State.END);
    assertFalse(engine.transcript().contains("\"type\":\"ended\""));
    engine.await("\"type\":\"ended\",\"id\":1,\"error\":\"\"");
  }

  @Test
  public void pcmStreamRepliesWithBufferSizesAndPullsAfterStart() throws Exception {
    EngineHarness engine = EngineHarness.start(
        "expect ENVIRONMENT",
        // PCM_OPEN: [i32 stream][i32 request][i32 sample rate][u8 channels][i64 latency hint ns]
        "send EXTENDED u8:EXT_AUDIO_OUTPUT u8:PCM_OPEN i32:1 i32:1 i32:48000 u8:2 i64:20000000",
        "expect AUDIO_OUTPUT_REPORT",
        // PCM_START: [i32 stream][i32 request][i32 generation]
        "send EXTENDED u8:EXT_AUDIO_OUTPUT u8:PCM_START i32:1 i32:2 i32:1",
        "expect AUDIO_OUTPUT_REPORT",
        "expect AUDIO_OUTPUT_REPORT");
    // PCM_REPLY: [u8 1][i32 stream][i32 request][str error][i32 buffer frames][i32 chunk frames]...
    Matcher open = engine.await("^< AUDIO_OUTPUT_REPORT\\(37\\) len=\\d+ hex=01" + "00000001" + "00000001" + "00000000"
        + "(\\w{8})(\\w{8})");
    // 20 ms at 48 kHz is 960 frames, played in chunks of half that.
    assertEquals(960, Integer.parseInt(open.group(1), 16));
    assertEquals(480, Integer.parseInt(open.group(2), 16));
    engine.await("^< AUDIO_OUTPUT_REPORT\\(37\\) len=\\d+ hex=01" + "00000001" + "00000002" + "00000000" + "000003c0");
    // PCM_PULL: [u8 2][i32 stream][i32 generation][i32 credits]...
    engine.await("^< AUDIO_OUTPUT_REPORT\\(37\\) len=\\d+ hex=02" + "00000001" + "00000001" + "000001e0");
  }
}
