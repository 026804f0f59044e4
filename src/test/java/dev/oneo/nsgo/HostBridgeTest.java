package dev.oneo.nsgo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class HostBridgeTest {
  @Test
  public void engineCallsHostFunctions() throws Exception {
    EngineHarness engine = EngineHarness.start(
        "expect ENVIRONMENT",
        "send HOST_CALL u8:1 i32:7 str:\"greet\" str:\"{\\\"who\\\":\\\"Ann\\\"}\" u8:0",
        "expect HOST",
        "send HOST_CALL u8:1 i32:8 str:\"missing\" str:\"null\" u8:0",
        "expect HOST",
        "sleep 100");
    engine.view().handle("greet", (args, reply) -> reply.resolve("hi " + ((Map<?, ?>) args).get("who")));
    engine.await("^< START\\(1\\)");
    engine.await("^< ENVIRONMENT\\(5\\) len=\\d+ hex=00000000\\w* \"en-US\"");
    engine.await("^< HOST\\(10\\) len=\\d+ hex=0200000005\\w* \"greet\"");
    // HOST_REPLY: [u8 3][i32 token][u8 ok][str result or error]
    assertEquals("\"\"hi Ann\"\"", engine.await("^< HOST\\(10\\) len=\\d+ hex=030000000701\\w* (.*)").group(1));
    assertEquals("\"the host has no handler of missing\"",
        engine.await("^< HOST\\(10\\) len=\\d+ hex=030000000800\\w* (.*)").group(1));
  }

  @Test
  public void startTellsTheEngineWhatThisHostServes() throws Exception {
    ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false);
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
    EngineHarness engine = EngineHarness.start("expect ENVIRONMENT", "sleep 100");
    // No text-to-speech or recognition service, so no CAP_SPEECH, and never CAP_GPU: 0x03. The device
    // has picture-in-picture, the manifest the data sync service: every bit, 0xff. No haptic
    // patterns; discovery, fetches to files and the Play SDK's stand-in: 0xe0.
    engine.await("^< START\\(1\\) len=16 hex=00000000" + "00000003" + "000000ff" + "000000e0$");
  }

  @Test
  public void theAppsEventsAndTokensReachTheEngine() throws Exception {
    EngineHarness engine = EngineHarness.start("expect ENVIRONMENT", "expect HOST", "expect HOST", "sleep 100");
    engine.view().sendEvent("cart", Map.of("items", List.of(1, 2)));
    engine.view().setTokens(Map.of("accent", "#0a84ff"), null);
    // HOST_EVENT: [u8 1][str name][str JSON payload]; HOST_TOKENS: [u8 4][str light JSON][str dark JSON].
    engine.await("^< HOST\\(10\\) len=\\d+ hex=0100000004" + "63617274" + "\\w* \\{\"items\":\\[1,2]}$");
    engine.await("^< HOST\\(10\\) len=\\d+ hex=04\\w* \"\\{\"accent\":\"#0a84ff\"}\" \"null\"$");
  }
}
