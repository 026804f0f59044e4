package dev.oneo.nsgo;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
}
