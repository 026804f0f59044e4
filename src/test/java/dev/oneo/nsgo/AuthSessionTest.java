/*
 * Checks auth sessions against the activity. The first session's browser opens at its url, and a
 * view intent carrying the callback ends that session with the full url. A second session left
 * without a callback is cancelled when the activity resumes.
 */
package dev.oneo.nsgo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthSessionTest {
  private static String session(int id, String command, String url) {
    // Builds one ITEM_AUTH_SESSION item; the callback the engine reports, "dev.oneo.nsgo:/cb",
    // joins the item's first and third strings with a colon.
    return "item:ITEM_AUTH_SESSION:0{i32:" + id + " u8:" + command + " str:\"dev.oneo.nsgo\" str:\"\" str:\"/cb\" u8:0 str:\"" + url + "\"}";
  }

  @Test
  public void redirectEndsTheSessionWithItsUrlAndComingBackCancels() throws Exception {
    EngineHarness engine = EngineHarness.start(
        "expect ENVIRONMENT",
        "send BATCH " + session(7, "AUTH_START", "") + " " + session(7, "AUTH_OPEN", "https://example.com/login"),
        "expect EVENT",
        "expect EVENT 20000",
        "send BATCH " + session(8, "AUTH_START", "") + " " + session(8, "AUTH_OPEN", "https://example.com/login"),
        "sleep 20000");
    // EVENT_AUTH_SESSION (0x56): [i32 session][u8 AUTH_REDIRECT or AUTH_ENDED][str a][str b]
    engine.await("^< EVENT\\(3\\) len=\\d+ hex=0000000056000000070000000011\\w* \"dev.oneo.nsgo:/cb\"");
    Intent browser = shadowOf(engine.activity).getNextStartedActivity();
    assertEquals("https://example.com/login", browser.getDataString());
    // Returning through the callback scheme ends session 7 and reports the whole url, query
    // included.
    engine.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("dev.oneo.nsgo:/cb?code=1")));
    engine.await("^< EVENT\\(3\\) len=\\d+ hex=000000005600000007010000000000000018\\w* \"dev.oneo.nsgo:/cb\\?code=1\"");
    engine.await("^< EVENT\\(3\\) len=\\d+ hex=0000000056000000080000000011");
    // Session 8 never got its callback, so pausing and resuming the activity ends it as
    // "cancelled".
    engine.controller.pause().resume();
    engine.await("^< EVENT\\(3\\) len=\\d+ hex=0000000056000000080100000009\\w* \"cancelled\"");
  }
}
