/*
 * Exercises the Play Games sign-in state, leaderboard score submission, cloud storage, in-app
 * review and update check through EXTENDED and BATCH script messages, reading the JSON or binary
 * reports from the harness transcript. PlayGames.player and PlayGames.remote are static fields the
 * tests set mid-run to stand for a signed-in player and a remote saved value in conflict. signOut
 * clears both after each test so one test's state cannot reach the next. Each test starts its own
 * harness and waits for report lines by regular expression.
 */
package dev.oneo.nsgo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import com.google.android.gms.games.PlayGames;
import com.google.android.play.core.review.ReviewManager;

import java.util.regex.Matcher;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class PlayServicesTest {
  /**
   * Runs after every test; without it, a player or remote value set by one test would still be in
   * place for the next.
   */
  @After
  public void signOut() {
    PlayGames.player = null;
    PlayGames.remote = null;
  }

  @Test
  public void scoreIsRefusedUntilThePlayerSignsIn() throws Exception {
    // The first submit arrives before any player is set; the 1500 ms sleep leaves time for the
    // test to set one before the second submit.
    EngineHarness engine = EngineHarness.start(
        "expect ENVIRONMENT",
        "send EXTENDED u8:EXT_GAME_SERVICES json:{\"id\":1,\"op\":\"submitScore\",\"leaderboardId\":\"L\",\"score\":5}",
        "expect GAME_SERVICES_REPORT",
        "expect GAME_SERVICES_REPORT",
        "sleep 1500",
        "send EXTENDED u8:EXT_GAME_SERVICES json:{\"id\":2,\"op\":\"submitScore\",\"leaderboardId\":\"L\",\"score\":5}",
        "expect GAME_SERVICES_REPORT",
        "sleep 100");
    // The sign-in probe at start, then the refusal.
    engine.await("^< GAME_SERVICES_REPORT\\(31\\) .* \\{\"type\":\"state\",\"available\":false\\}$");
    // The pattern stops after the error field, so the refusal may carry further fields.
    engine.await("^< GAME_SERVICES_REPORT\\(31\\) .* \\{\"type\":\"result\",\"id\":1,\"error\":\"unauthenticated\"");
    // Setting the player while the script sleeps lets the second submit succeed, and its result
    // has no error field.
    PlayGames.player = "p1";
    engine.await("^< GAME_SERVICES_REPORT\\(31\\) .* \\{\"type\":\"result\",\"id\":2\\}$");
  }

  @Test
  public void cloudValueRoundTrips() throws Exception {
    // Signed in before start, so the state report says available is true.
    PlayGames.player = "p1";
    EngineHarness engine = EngineHarness.start(
        "expect ENVIRONMENT",
        "send EXTENDED u8:EXT_CLOUD_STORAGE json:{\"id\":1,\"op\":\"set\",\"key\":\"k\",\"data\":\"AQI=\"}",
        "expect CLOUD_STORAGE_REPORT",
        "send EXTENDED u8:EXT_CLOUD_STORAGE json:{\"id\":2,\"op\":\"get\",\"key\":\"k\"}",
        "expect CLOUD_STORAGE_REPORT",
        "expect CLOUD_STORAGE_REPORT",
        "sleep 100");
    // Three reports come back in order: the availability state, the set's reply, then the get's
    // reply carrying the same base64 data that was stored.
    engine.await("^< CLOUD_STORAGE_REPORT\\(32\\) .* \\{\"type\":\"state\",\"available\":true\\}$");
    engine.await("^< CLOUD_STORAGE_REPORT\\(32\\) .* \\{\"type\":\"reply\",\"id\":1\\}$");
    engine.await("^< CLOUD_STORAGE_REPORT\\(32\\) .* \\{\"type\":\"reply\",\"id\":2,\"data\":\"AQI=\"\\}$");
  }

  @Test
  public void cloudValuesInConflictAnswerTheConflictAndKeepTheirKeys() throws Exception {
    PlayGames.player = "p1";
    EngineHarness engine = EngineHarness.start(
        "expect ENVIRONMENT",
        "send EXTENDED u8:EXT_CLOUD_STORAGE json:{\"id\":1,\"op\":\"set\",\"key\":\"a\",\"data\":\"AQI=\"}",
        "sleep 1500",
        "send EXTENDED u8:EXT_CLOUD_STORAGE json:{\"id\":2,\"op\":\"get\",\"key\":\"a\"}",
        "send EXTENDED u8:EXT_CLOUD_STORAGE json:{\"id\":3,\"op\":\"keys\"}",
        "send EXTENDED u8:EXT_CLOUD_STORAGE json:{\"id\":4,\"op\":\"set\",\"key\":\"c\",\"data\":\"AQI=\"}",
        "sleep 1500",
        "send EXTENDED u8:EXT_CLOUD_STORAGE json:{\"id\":5,\"op\":\"keys\"}",
        "sleep 500");
    engine.await("\\{\"type\":\"reply\",\"id\":1\\}$");
    // From here a remote value exists, so the next three requests (ids 2 to 4) each meet a
    // conflict; the script's 1500 ms sleep leaves time for this assignment before id 2 is sent.
    PlayGames.remote = new byte[] {1};
    // Each answer is the conflict's push, then its error reply.
    for (int id = 2; id <= 4; id++) {
      // The conflict push and the error reply must sit on adjacent lines, so both are matched in
      // one pattern joined by a newline; "AQ==" is the base64 of the one-byte remote array {1}.
      engine.await("\\{\"type\":\"conflict\",\"conflictId\":\"\\w+\",.*\"remote\":\"AQ==\".*\\}\n"
          + "< CLOUD_STORAGE_REPORT\\(32\\) .* \\{\"type\":\"reply\",\"id\":" + id + ",\"error\":\"conflict\"");
    }
    // Clearing the remote before id 5 is sent lets that keys request succeed.
    PlayGames.remote = null;
    Matcher keys = engine.await("\\{\"type\":\"reply\",\"id\":5,\"keys\":(\\[.*\\])\\}$");
    // Key "a" was stored before the conflict began, while the set of "c" ran into a conflict and
    // left no key.
    assertTrue(keys.group(1), keys.group(1).contains("\"a\""));
    assertFalse(keys.group(1), keys.group(1).contains("\"c\""));
  }

  @Test
  public void cloudFilesAreListed() throws Exception {
    PlayGames.player = "p1";
    EngineHarness engine = EngineHarness.start(
        "expect ENVIRONMENT",
        "send EXTENDED u8:EXT_CLOUD_STORAGE json:{\"id\":1,\"op\":\"write_file\",\"name\":\"slot\",\"data\":\"AQI=\"}",
        "send EXTENDED u8:EXT_CLOUD_STORAGE json:{\"id\":2,\"op\":\"list_files\"}",
        "sleep 500");
    // Only the listing is awaited; the write's own reply is not checked.
    engine.await("\\{\"type\":\"reply\",\"id\":2,\"files\":\\[\"slot\"\\]\\}$");
  }

  @Test
  public void reviewFlowCompletes() throws Exception {
    // The store app, and the dialog activity the review library adds to the app's manifest.
    ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    packages.addPackage("com.android.vending");
    packages.addActivityIfNotPresent(new ComponentName(RuntimeEnvironment.getApplication(),
        "com.google.android.play.core.common.PlayCoreDialogWrapperActivity"));
    // The 1500 ms sleep comes before the review item, and the trailing 20 s sleep keeps the script
    // running while the flow is awaited.
    EngineHarness engine = EngineHarness.start("expect ENVIRONMENT", "sleep 1500", "send BATCH item:ITEM_REQUEST_REVIEW:0{}", "sleep 20000");
    // The flow launches only over a window in focus.
    engine.controller.windowFocusChanged(true);
    // Polls until ReviewManager.launched shows exactly one launch.
    engine.until("a review flow", () -> ReviewManager.launched == 1);
  }

  @Test
  public void updateCheckFindsNoUpdate() throws Exception {
    EngineHarness engine = EngineHarness.start(
        "expect ENVIRONMENT",
        "send EXTENDED u8:EXT_PLAY_UPDATE",
        "expect PLAY_UPDATE_REPLY",
        "sleep 100");
    // [u8 flow started 0][str message ""]
    engine.await("^< PLAY_UPDATE_REPLY\\(42\\) len=5 hex=0000000000$");
  }
}
