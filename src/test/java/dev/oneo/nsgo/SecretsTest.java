/*
 * Checks the SECRET channel: a write, then reads of a stored and a missing entry, and a read
 * request cut short, each answered by a SECRET_REPLY keyed by its serial.
 */
package dev.oneo.nsgo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecretsTest {
  @Test
  public void secretWrittenThenReadAndMissingOneNotFound() throws Exception {
    EngineHarness engine = EngineHarness.start(
        "expect ENVIRONMENT",
        "send SECRET i32:1 u8:SECRET_WRITE str:\"mail\" str:\"ann\" str:\"hunter2\"",
        "expect SECRET_REPLY",
        "send SECRET i32:2 u8:SECRET_READ str:\"mail\" str:\"ann\" str:\"\"",
        "send SECRET i32:3 u8:SECRET_READ str:\"mail\" str:\"bob\" str:\"\"",
        "sleep 2000");
    // SECRET_REPLY: [i32 serial][str error][u8 found][i32 length][secret]
    engine.await("^< SECRET_REPLY\\(19\\) len=13 hex=00000001000000000000000000\\b");
    // The stored entry reads back with found 1 and length 7, then its seven bytes, 20 bytes in
    // all.
    engine.await("^< SECRET_REPLY\\(19\\) len=20 hex=0000000200000000010000000768756e74657232 \"hunter2\"$");
    // A missing entry gives the same 13-byte shape as the write, with found 0.
    engine.await("^< SECRET_REPLY\\(19\\) len=13 hex=00000003000000000000000000\\b");
  }

  @Test
  public void shortRequestIsAnsweredWithAnError() throws Exception {
    EngineHarness engine = EngineHarness.start("expect ENVIRONMENT", "send SECRET i32:4 u8:SECRET_READ str:\"mail\"", "sleep 2000");
    // SECRET_REPLY: [i32 serial][str error][u8 found][i32 length][secret]
    engine.await("^< SECRET_REPLY\\(19\\) len=\\d+ hex=00000004\\w+0000000000 \"EOFException: null\"$");
  }
}
